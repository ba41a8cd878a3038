package cz.drabevex.libs.restlet.auth;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.restlet.CookieUtils;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.util.ValueUtil;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ClientInfo;
import org.restlet.security.Role;
import org.restlet.security.User;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User session. Mainly handles user roles and a secure exchange of user data
 * between client and server using cookies.
 */
public class Session
{
  private static final Logger log = LoggerFactory.getLogger(Session.class);

  public static final String SESSION_ATTR = "session";

  /** cookie to store the user id */
  public static final String UID_COOKIE = "UUID";

  /** cookie to store the user group membership in a semicolon seperated list */
  public static final String ROLES_COOKIE = "groupMembership";

  /** cookie to store the user credentials */
  public static final String CREDENTIALS_COOKIE = "Credentials";

  /** cookie for SCP authentication */
  public static final String SCP_COOKIE = "scp";

  /**
   * Cookie names used for clearing and expiring when no thread session exists. They are also the
   * starting set for each session's own cookie names.
   */
  private static final Set<String> EXPECTED_COOKIES = new HashSet<String>(4);

  /**
   * Session without user and roles, returned when there is no current session.
   * Rather than calling session methods on null, the code can call them on this constant.
   */
  private static final Session nullSession;

  /**
   * A session set here is returned to every later call on the same thread until expireSession
   * removes it.
   */
  private static final ThreadLocal<Session> current;

  static
  {
    EXPECTED_COOKIES.add(UID_COOKIE);
    EXPECTED_COOKIES.add(ROLES_COOKIE);
    EXPECTED_COOKIES.add(CREDENTIALS_COOKIE);
    EXPECTED_COOKIES.add(SCP_COOKIE);
    // nullSession must be built after EXPECTED_COOKIES is filled, because its cookies field copies
    // that set.
    nullSession = new Session();
    current = new ThreadLocal<Session>();
  }

  //=============================================
  // static methods
  //=============================================

  /**
   * Returns current session.
   *
   * When current session overriden, returns that one. Otherwise returns
   * the Session stored as attribute `session` of the current request.
   *
   * @return current session or {@code nullSession}.
   */
  public static Session getCurrent()
  {
    // Lookup order is: thread override, then the request attribute, then nullSession. This method
    // never returns null.
    Session session = current.get();
    if (session != null) return session;

    Request req = Request.getCurrent();
    if (req != null) {
      session = (Session) req.getAttributes().get(SESSION_ATTR);
    }
    if (session == null)
      session = nullSession;

    return session;
  }

  /**
   * Overrides current session thru which one user can slip in current thread.
   *
   * The primary usage is in java unit tests where there is no session prepared
   * and you want emulate a session for given `uid` and `roles`.
   *
   * This could be useful when own ACLRules rely on the session data.
   */
  public static void overrideSession(String uid, String... roles)
  {
    overrideSession(new Session(uid, roles));
  }

  /**
   * Overrides current session thru which one user can slip in current thread.
   *
   * The primary usage is in java unit tests where there is no session prepared
   * and you want emulate a session for given `uid` and `roles`.
   *
   * This could be useful when own ACLRules rely on the session data.
   */
  public static void overrideSession(String uid, Collection<String> roles)
  {
    overrideSession(new Session(uid, roles));
  }

  /**
   * Overrides current session thru which one user can slip in current thread.
   *
   * The primary usage is in java unit tests where there is no session prepared
   * and you want emulate a session for given `uid` and `roles`.
   *
   * This could be useful when own ACLRules rely on the session data.
   */
  public static void overrideSession(Session session)
  {
    // Also stores the session on the current request, if there is one, and may mark the client as
    // authenticated.
    populateSession(Request.getCurrent(), session);
  }

  /**
   * Creates a session from cookies in the `request`.
   * Stores it in the request as an attribute.
   *
   * @param ss {@link SessionSecurity}
   */
  public static Session createSession(Request request, SessionSecurity ss)
  {
    // Cookies that cannot be decoded give a null uid and no roles rather than an error.
    Session session = new Session(request, ss);
    populateSession(request, session);
    return session;
  }

  @Deprecated
  public static void initGroups(SessionSecurity ss, Collection<String> roles) throws GeneralSecurityException
  {
    try
    {
      // Writes only the roles cookie. The in-memory roles of the session stay unchanged.
      ss.setSecureCookie(Response.getCurrent(), ROLES_COOKIE, Multivalue.make(roles, ';'));
    }
    catch (GeneralSecurityException e)
    {
      if (log.isDebugEnabled())
          log.error("unable set encrypted roles cookie", e);
      throw e;
    }
  }

  @Deprecated
  public static void initUID(SessionSecurity ss, String uuid) throws GeneralSecurityException
  {
    try
    {
      // Writes only the uid cookie. The session object stays unchanged.
      ss.setSecureCookie(Response.getCurrent(), UID_COOKIE, uuid);
    }
    catch (GeneralSecurityException e)
    {
      if (log.isDebugEnabled())
          log.error("unable to encrypt user id cookie", e);
      throw e;
    }
  }

  /**
   * Removes session cookies from `cookies`.
   */
  @Deprecated
  public static void destroyLoggingInSession(Series<?> cookies)
  {
    clearSessionCookies(cookies);
  }

  /**
   * Tells the browser to remove the session cookies from `response`
   * and removes the current thread session.
   */
  @Deprecated
  public static void destroyLogoutSession(Response response)
  {
    expireSession(response);
  }

  /**
   * Removes all session cookies from the request.
   */
  public static void clearSessionCookies(Request request)
  {
    // remove all your cookies from request
    clearSessionCookies(request.getCookies());
  }

  /**
   * Removes all session cookies from the cookies.
   */
  public static void clearSessionCookies(Series<?> cookies)
  {
    // Names come from the thread session if there is one, so extra cookies that session set are
    // cleared as well.
    for(String cookieName : getCookieNames()) {
      cookies.removeAll(cookieName);
    }
  }

  /**
   * Tells the browser to remove the session data.
   *
   * Removes the current thread session.
   */
  public static void expireSession(Response response)
  {
    for(String cookieName : getCookieNames())
      CookieUtils.expireCookie(response, cookieName);

    // Only the thread override is dropped. A session stored as a request attribute stays there.
    current.remove();
  }

  private static Set<String> getCookieNames()
  {
    Set<String> cookies;
    Session session = current.get();
    if (session != null)
      cookies = session.cookies;
    else
      cookies = EXPECTED_COOKIES;

    return cookies;
  }

  /**
   * Creates a Session from cookies in the `request`.
   */
  private Session(Request request, SessionSecurity ss)
  {
    this.ss = ss;
    uid = getSecureCookie(request, UID_COOKIE);
    // The roles cookie holds names separated by ';', as written by setSecureCookie with a
    // collection.
    roles = new HashSet<String>(getSecureCookieAsList(request, ROLES_COOKIE));
  }

  /**
   * Constructs a null session.
   */
  private Session()
  {
    // With no SessionSecurity, the cookie writes in the delegated constructor do nothing.
    this(null, null, Collections.<String>emptySet());
  }

  private Session(String uid, String... roles)
  {
    // Without SessionSecurity no cookies are written, so override sessions exist only in memory.
    this(null, uid, roles);
  }

  private Session(String uid, Collection<String> roles)
  {
    this(null, uid, roles);
  }

  /**
   * With ss set, the cookies go to Response.getCurrent(), so this must run while a response is
   * current.
   */
  private Session(SessionSecurity ss, String uid, String... roles)
  {
    this.ss = ss;
    this.uid = uid;
    this.roles = new HashSet<String>(roles.length);
    Collections.addAll(this.roles, roles);

    // store the user ID and roles in cookies.
    setSecureCookie(UID_COOKIE, getUid());
    setSecureCookie(ROLES_COOKIE, getRoles());
  }

  private Session(SessionSecurity ss, String uid, Collection<String> roles)
  {
    this.ss = ss;
    this.uid = uid;
    this.roles = new HashSet<String>(roles);

    // store the user ID and roles in cookies.
    setSecureCookie(UID_COOKIE, getUid());
    setSecureCookie(ROLES_COOKIE, getRoles());
  }

  private final SessionSecurity ss;
  private final String uid;
  private final Set<String> roles;
  /**
   * Names of cookies this session may have set. The set starts with the expected names and grows
   * with each setSecureCookie.
   */
  private final Set<String> cookies = new HashSet<String>(EXPECTED_COOKIES);

  public final String getSecureCookie(Request request, String cookieName)
  {
    // Without SessionSecurity, or when decoding fails, the cookie reads as null.
    if (ss != null) {
      try {
        return ss.getSecureCookie(request, cookieName);
      }
      catch (GeneralSecurityException ex) {
        log.debug("unable to decode '"+cookieName+"' cookie", ex);
      }
    }
    return null;
  }

  public final List<String> getSecureCookieAsList(Request request, String cookieName)
  {
    return Multivalue.parse(getSecureCookie(request, cookieName), ';');
  }

  /**
   * Stores encrypted `value` into the Resposne cookie named by `cookieName`.
   *
   * The cookie is stored into the Response of the current restlet Context.
   *
   * @see SessionSecurity
   * @see Session
   * @see CookieUtils
   */
  public final void setSecureCookie(String cookieName, String value)
  {
    setSecureCookie(Response.getCurrent(), cookieName, value);
  }

  /**
   * Stores encrypted `value` into a response cookie named by `cookieName`.
   *
   * @see SessionSecurity
   * @see Session
   * @see CookieUtils
   */
  public final void setSecureCookie(Response response, String cookieName, String value)
  {
    if (ss != null) {
      try
      {
        ss.setSecureCookie(response, cookieName, value);

        // synchronize session local cookies
        Request request = response.getRequest();
        // Copies the new cookie into the request cookies, so later reads within the same request
        // see the new value.
        request.getCookies().add(CookieUtils.cookieSetting(request, response, cookieName));
        cookies.add(cookieName);
      }
      catch (GeneralSecurityException e)
      {
        if (log.isDebugEnabled())
          log.error("unable set encrypted '"+cookieName+"' cookie", e);
        else
          log.error("unable set encrypted '"+cookieName+"' cookie: " + e.getMessage());
  
        // The failure is rethrown unchecked, so constructors and initRoles stop instead of going
        // on without the cookie.
        throw new RuntimeException(e.getMessage(), e);
      }
    }
  }

  /**
   * Stores encrypted `value` into the response into a cookie name given by `cookieName`.
   *
   * Use when the `value` is a collection of Strings.
   *
   * The cookie is stored into the Response of the current restlet Context.
   *
   * @see SessionSecurity
   * @see Session
   * @see CookieUtils
   */
  public final void setSecureCookie(String cookieName, Collection<String> value)
  {
    setSecureCookie(Response.getCurrent(), cookieName, value);
  }

  /**
   * Stores encrypted `value` into the response into a cookie name given by `cookieName`.
   *
   * Use when the `value` is a collection of Strings.
   *
   * @see SessionSecurity
   * @see Session
   * @see CookieUtils
   */
  public final void setSecureCookie(Response response, String cookieName, Collection<String> value)
  {
    setSecureCookie(response, cookieName, Multivalue.make(value, ';'));
  }


  public final String getUid()
  {
    return uid;
  }

  public final Collection<String> getRoles()
  {
    // Read-only view of the roles. addRole and addRoles change them in memory only and do not
    // rewrite the roles cookie.
    return Collections.unmodifiableSet(roles);
  }

  public Session addRole(String role)
  {
    // The shared null session stays without roles.
    if (this != nullSession)
      roles.add(role);
    return this;
  }

  public Session addRoles(Collection<String> roleNames)
  {
    if (this != nullSession)
      roles.addAll(roleNames);
    return this;
  }

  public boolean hasRole(String roleName)
  {
    return roles.contains(roleName);
  }

  /**
   * @deprecated use {@link #getRoles()}
   */
  @Deprecated
  public Collection<String> getGroupMembershipCookieCookie()
  {
    // Returns the live set, so changes made through it affect the session.
    return roles;
  }

  /**
   * @deprecated use {@link #hasRole(String)}
   */
  @Deprecated
  public boolean isMemberOf(String group)
  {
    return roles.contains(group);
  }

  /** initializes roles and rewrites cookie by new value.
   * @param roles
   */
  public static void initRoles(Collection<String> roles)
  {
    // Roles are added to the existing ones and the cookie is rewritten with the merged set. The
    // client roles, however, are replaced by only the given roles.
    final Session session = getCurrent();
    session
      .addRoles(roles)
      .setSecureCookie(ROLES_COOKIE, session.getRoles())
      ;
    initClientRoles(Request.getCurrent(), roles);
  }

  /**
   * Initilizes session by given uid and overrides existing roles.
   * @param uid - is stored into the user id cookie.
   */
  public static void initSession(String uid)
  {
    final Session currentSession = getCurrent();
    // The varargs constructor gets no roles, so the new session has none and the roles cookie is
    // rewritten from the empty set.
    final Session session = new Session(currentSession.ss, uid);
    populateSession(Request.getCurrent(), session);
  }

  /**
   * Initializes session by given uid and roles.
   * @param uid - is stored into the user id cookie.
   * @param roles
   */
  public static void initSession(String uid, Collection<String> roles)
  {
    final Session currentSession = getCurrent();
    final Session session = new Session(currentSession.ss, uid, roles);
    final Request request = Request.getCurrent();
    // Client roles are filled before the session is published.
    initClientRoles(request, roles);
    populateSession(request, session);
  }

  private static void initClientRoles(Request request, Collection<String> roles)
  {
    // fill roles when request is available
    if (request != null && request.getClientInfo() != null)
    {
      List<Role> clientRoles = request.getClientInfo().getRoles();
      // Existing client roles are discarded.
      clientRoles.clear();
      for (String roleName : roles)
      {
        // Each role is created without an application.
        Role role = Role.get(null, roleName);
        clientRoles.add(role);
      }
    }
  }

  private static void populateSession(Request request, Session session)
  {
    // The thread override is set even without a request, which is how tests get a session.
    current.set(session);
    if (request != null) {
      request.getAttributes().put(SESSION_ATTR, session);
      ClientInfo clientInfo = request.getClientInfo();
      // A client that is already authenticated keeps its user. A blank uid sets nothing.
      if (
        clientInfo != null &&
        ValueUtil.isNotBlank(session.getUid()) &&
        !clientInfo.isAuthenticated())
      {
        // Push the user id to the clientInfo for code which takes user identity from there.
        clientInfo.setAuthenticated(true);
        clientInfo.setUser(new User(session.getUid()));
      }
    }
  }
}
