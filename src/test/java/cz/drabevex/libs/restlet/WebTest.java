/*
 * Starts a Restlet web application on a local port, backed by an in-memory LDAP directory, and
 * drives it with a real HTTP client. It tests login, session cookies, access rules, FreeMarker
 * pages, resources and cache headers. Requests go through SessionFilter, CookieAuthenticator and
 * ACLFilter to a Router for /res, /go, /reg and /assets, which sends all other paths to a
 * FreemarkerDirectory. Static fields record LDAP connects, logins and the last request's group
 * attribute. Browser keeps one cookie store per user and does not follow redirects.
 */
package cz.drabevex.libs.restlet;

import static cz.drabevex.libs.stubs.LDAPDirectory.ADMIN_DN;
import static cz.drabevex.libs.stubs.LDAPDirectory.ADMIN_PASSWORD;
import static cz.drabevex.libs.stubs.LDAPDirectory.GROUPS_DN;
import static cz.drabevex.libs.stubs.LDAPDirectory.PEOPLE_DN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import cz.drabevex.libs.ldap.DefaultLDAPConnectionProvider;
import cz.drabevex.libs.ldap.LDAPConnectionProvider;
import cz.drabevex.libs.restlet.auth.ACLFilter;
import cz.drabevex.libs.restlet.auth.ACLRule;
import cz.drabevex.libs.restlet.auth.AllowURLACLRule;
import cz.drabevex.libs.restlet.auth.CompositeURLMatcher;
import cz.drabevex.libs.restlet.auth.CookieAuthenticator;
import cz.drabevex.libs.restlet.auth.DenyURLACLRule;
import cz.drabevex.libs.restlet.auth.DenyUnauthenticatedACLRule;
import cz.drabevex.libs.restlet.auth.EqualsURLMatcher;
import cz.drabevex.libs.restlet.auth.FixedURLLoginRedirector;
import cz.drabevex.libs.restlet.auth.GroupACLRule;
import cz.drabevex.libs.restlet.auth.GroupMemberLoginRedirector;
import cz.drabevex.libs.restlet.auth.LDAPGroup;
import cz.drabevex.libs.restlet.auth.LDAPGroupVerifierImpl;
import cz.drabevex.libs.restlet.auth.LDAPVerifier;
import cz.drabevex.libs.restlet.auth.LoginRedirectorList;
import cz.drabevex.libs.restlet.auth.OrURLMatcher;
import cz.drabevex.libs.restlet.auth.RedirectResource;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.restlet.auth.SessionFilter;
import cz.drabevex.libs.restlet.auth.TargetURLLoginRedirecor;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.libs.restlet.auth.UserRoleACLRule;
import cz.drabevex.libs.restlet.filter.JSONResourceCacheFilter;
import cz.drabevex.libs.stubs.LDAPDirectory;

import freemarker.template.Configuration;
import freemarker.template.SimpleHash;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.Role;

public class WebTest {
	/**
	 * The constant names are the same strings as the group names given to LDAPGroup below. The
	 * group ACL rule and the login redirector use them.
	 */
	enum Group { admins, users }

	static InMemoryDirectoryServer directory;
	static Component component;
	static String base;
	/**
	 * Incremented on every LDAP connect the application makes, so a test can show that an empty
	 * password never reaches the directory.
	 */
	static final AtomicInteger ldapConnects = new AtomicInteger();
	/**
	 * Paths of the requests that completed a login, filled by the login listener.
	 */
	static final List<String> loggedIn = new ArrayList<>();
	/**
	 * The group attribute left on the most recent request once the whole chain has run.
	 */
	static final AtomicReference<Object> groupsAttribute = new AtomicReference<>();

	@TempDir
	static Path tmp;

	static class WebApp extends Application {
		final int ldapPort;

		WebApp(int ldapPort) {
			this.ldapPort = ldapPort;
		}

		@Override
		public Restlet createInboundRoot() {
			Context context = getContext();
			SessionSecurity ss = new SessionSecurity();
			// The subclass only counts connects before delegating to the normal connect.
			LDAPConnectionProvider ldap = new DefaultLDAPConnectionProvider("127.0.0.1", ldapPort, false, ADMIN_DN, ADMIN_PASSWORD) {
				@Override
				public LDAPConnection connect() throws LDAPException {
					ldapConnects.incrementAndGet();
					return super.connect();
				}
			};
			LDAPVerifier verifier = new LDAPVerifier(ss, ldap);
			verifier.setSearchBase(PEOPLE_DN);
			verifier.setUidAttribute("uid");
			// Users are looked up under the people base by uid. The group verifier maps the two
			// group DNs to the names admins and users.
			verifier.setLdapGroupVerifier(new LDAPGroupVerifierImpl(ss, new LDAPGroup("cn=admins," + GROUPS_DN, "admins"),
					new LDAPGroup("cn=users," + GROUPS_DN, "users")));

			// The same matcher goes to the authenticator and to the first ACL rule, so these paths
			// answer without a session.
			URLMatcher publicUrls = new EqualsURLMatcher("/static/login.page", "/static/style.css", "/assets/style.css", "/public.page", "/go",
					"/res/report", "/res/download", "/res/file", "/res/json");
			CookieAuthenticator auth = new CookieAuthenticator(context, "test", "0123456789abcdef".getBytes(StandardCharsets.US_ASCII), publicUrls);
			auth.setVerifier(verifier);
			// Relative URLs: the tests see them resolved as base/static/login.page, with ?failed
			// after a refused login.
			auth.setLoginURL("static/login.page");
			auth.setLoginFailedURL("static/login.page?failed");
			// Copies the current session's roles into Restlet roles, so role-based rules can see
			// them.
			auth.setEnroler(clientInfo -> {
				for (String role : Session.getCurrent().getRoles()) {
					clientInfo.getRoles().add(Role.get(this, role));
				}
			});
			auth.addLoginListener((request, response) -> loggedIn.add(request.getResourceRef().getPath()));
			// Redirectors are tried in order. First comes the targetURL parameter unless it names
			// the login page, then members of admins go to /admin.page, and everyone else lands on
			// /home.page.
			auth.setLoginRedirector(new LoginRedirectorList()
					.add(new TargetURLLoginRedirecor().except(new EqualsURLMatcher("/static/login.page")))
					.add(new GroupMemberLoginRedirector<Group>().addRule(new GroupMemberLoginRedirector.RedirectRule<>(Group.admins, "/admin.page")))
					.setDefaultPath("/home.page"));

			// Rules are listed in the order they are checked. Public paths are allowed,
			// /secret.page is refused even to admins, /admin.page needs the admins role and
			// /group.page needs the admins group. Last comes a rule for unauthenticated requests
			// with an exception matcher. There the composite part matches /reg/extra.page and
			// /reg/home.page, but not /reg/hidden.page.
			List<ACLRule> rules = Arrays.asList(
					new AllowURLACLRule(publicUrls),
					new DenyURLACLRule(new EqualsURLMatcher("/secret.page")),
					new UserRoleACLRule(new EqualsURLMatcher("/admin.page"), "admins"),
					new GroupACLRule<>(new EqualsURLMatcher("/group.page"), Group.admins),
					new DenyUnauthenticatedACLRule().except(new OrURLMatcher(new EqualsURLMatcher("/home.page", "/missing.page"),
							new CompositeURLMatcher(new EqualsURLMatcher("/reg/hidden.page"), new EqualsURLMatcher("/reg/extra.page", "/reg/hidden.page", "/reg/home.page")))));
			// Denied requests are sent to the login page with the requested path in targetURL.
			ACLFilter acl = new ACLFilter(context, "static/login.page", rules);

			Configuration freemarker;
			try {
				// createFreemarkerConfig declares a checked exception. It is rethrown unchecked
				// because createInboundRoot cannot throw it.
				freemarker = cz.drabevex.libs.freemarker.TemplateService.createFreemarkerConfig("src/test/resources/web");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			String webRoot = new File("src/test/resources/web").toURI().toString();
			LocaleProvider locales = new LocaleProvider(Locale.ENGLISH);
			SimpleHash data = new SimpleHash();
			// Both directories share the locale provider, the template config and the data hash. A
			// provider registered for a path adds its model entries only when that page renders.
			FreemarkerDirectory pages = new FreemarkerDirectory(context, webRoot, locales, freemarker, data);
			pages.register("/home.page", (request, response, model) -> model.put("extra", "from provider"));
			// With the extra true argument this directory serves only registered pages. The tests
			// expect /reg/extra.page to render and /reg/home.page to give 404.
			FreemarkerDirectory registered = new FreemarkerDirectory(context, webRoot, locales, freemarker, data, true);
			registered.register("/extra.page", (request, response, model) -> model.put("name", "registered"));

			FreemarkerResource report = new FreemarkerResource("report.ftl", MediaType.TEXT_PLAIN, locales, freemarker, data)
					.register((request, response, model) -> model.put("name", "jdoe"));
			// Puts an ETag value into the request attributes before the report renders; the test
			// expects it back as the weak ETag W/"v42".
			Filter etag = new Filter(context, report) {
				@Override
				protected int beforeHandle(Request request, Response response) {
					request.getAttributes().put("http-ETag", "v42");
					return CONTINUE;
				}
			};
			Restlet json = new Restlet(context) {
				@Override
				public void handle(Request request, Response response) {
					// A query string removes the media type, so a test can check that the JSON
					// cache filter still answers 200 for an untyped entity.
					response.setEntity("{\"ok\":true}", request.getResourceRef().hasQuery() ? null : MediaType.APPLICATION_JSON);
				}
			};
			StaticContentFilter staticFilter = new StaticContentFilter();
			// The Directory serves files under static/ for the /assets route, behind
			// StaticContentFilter, which the tests expect to add a one-year max-age.
			staticFilter.setNext(new org.restlet.resource.Directory(context, webRoot + "static/"));

			Router router = new Router(context);
			router.attach("/res/report", etag);
			// Uses the same template as /res/report, but as a download named report.txt. No
			// provider sets name here, and the test sees the anon text instead.
			router.attach("/res/download", new cz.drabevex.libs.freemarker.FreemarkerResource("report.ftl", "report.txt", MediaType.TEXT_PLAIN, freemarker, data));
			router.attach("/res/file", new FileResource(tmp.resolve("data.csv").toString(), "data.csv", MediaType.TEXT_CSV));
			// The instance initializer block sets the next Restlet on the anonymous filter
			// subclass.
			router.attach("/res/json", new JSONResourceCacheFilter(context) {{ setNext(json); }});
			// /go redirects to /home.page, whoever asks.
			router.attach("/go", new RedirectResource(new FixedURLLoginRedirector("/home.page")));
			router.attach("/reg", registered);
			router.attach("/assets", staticFilter);
			router.attachDefault(pages);

			// The session filter runs first, then authentication, then the access rules, then
			// routing. afterHandle on the outer filter records the group attribute after all of
			// them have run.
			SessionFilter sessionFilter = new SessionFilter(context, ss);
			sessionFilter.setNext(auth);
			auth.setNext(acl);
			acl.setNext(router);
			return new Filter(context, sessionFilter) {
				@Override
				protected void afterHandle(Request request, Response response) {
					groupsAttribute.set(request.getAttributes().get(LDAPGroupVerifierImpl.REQ_GROUP_ATTRIBUTE));
				}
			};
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Written before the server starts, so /res/file has content from the first request.
		Files.writeString(tmp.resolve("data.csv"), "a;b\n1;2\n");
		directory = LDAPDirectory.start(LDAPDirectory.config(0));
		// An extra user added only here. The tests expect its login to fail even with the right
		// password.
		directory.add("dn: uid=guest," + PEOPLE_DN, "objectClass: inetOrgPerson", "uid: guest", "cn: Guest", "sn: Guest", "userPassword: guest-password");
		int port;
		// Finds a free port by briefly binding it, because the Restlet server is given a concrete
		// port number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		component = new Component();
		component.getServers().add(Protocol.HTTP, "127.0.0.1", port);
		// The FILE client lets the Directory read from the local file system through the file: URI
		// of webRoot.
		component.getClients().add(Protocol.FILE);
		component.getDefaultHost().attachDefault(new WebApp(directory.getListenPort()));
		component.start();
		base = "http://127.0.0.1:" + port;
	}

	@AfterAll
	static void stop() throws Exception {
		component.stop();
		directory.shutDown(true);
	}

	static class Browser {
		final CookieManager cookies = new CookieManager();
		/**
		 * Redirects are not followed, so each test can assert the 303 and its Location itself.
		 */
		final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build();

		HttpResponse<String> get(String path) throws Exception {
			return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
		}

		HttpResponse<String> login(String query, String user, String password, String... extra) throws Exception {
			// Only the password is URL-encoded; the extra fields are appended exactly as given.
			StringBuilder form = new StringBuilder("login=" + user + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
			for (String field : extra) {
				form.append('&').append(field);
			}
			return client.send(HttpRequest.newBuilder(URI.create(base + "/login" + query))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
		}

		void setCookie(String name, String value) {
			HttpCookie cookie = new HttpCookie(name, value);
			// Version 0 with path / makes a plain cookie that goes with every request to the
			// server.
			cookie.setVersion(0);
			cookie.setPath("/");
			cookies.getCookieStore().add(URI.create(base), cookie);
		}

		String cookie(String name) {
			return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).map(HttpCookie::getValue)
					.findFirst().orElse(null);
		}
	}

	static String location(HttpResponse<String> response) {
		return response.headers().firstValue("Location").orElse("");
	}

	@Test
	void sessionCookiesCarryUidAndRoles() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> login = browser.login("", "jdoe", "jdoe-password");
		// A successful login answers 303 and sets the uid and roles cookies; the uid cookie must
		// not contain the user name in clear.
		assertEquals(303, login.statusCode());
		String uid = browser.cookie(Session.UID_COOKIE);
		assertTrue(uid != null && !uid.contains("jdoe"), uid);
		assertTrue(browser.cookie(Session.ROLES_COOKIE) != null);

		// The session's full DN and its two roles reach the home template, and admin:true
		// role:true shows both membership checks passing.
		String home = browser.get("/home.page").body();
		assertTrue(home.contains("Hello uid=jdoe,ou=people,dc=example,dc=com, you have 2 roles"), home);
		assertTrue(home.contains("admin:true role:true"), home);

		// Copying only the uid cookie into a new browser is enough to be recognized on a public
		// page.
		Browser copy = new Browser();
		copy.setCookie(Session.UID_COOKIE, uid);
		String copied = copy.get("/public.page").body();
		assertTrue(copied.contains("uid:uid=jdoe,"), uid + " " + copied);
		Browser forged = new Browser();
		// Cutting four characters off the cookie makes it unreadable. The page still answers 200
		// and treats the request as anonymous.
		forged.setCookie(Session.UID_COOKIE, uid.substring(0, uid.length() - 4));
		HttpResponse<String> page = forged.get("/public.page");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("uid:none"), page.body());

		// Logout redirects to the login page and expires the uid cookie with an empty value and an
		// Expires attribute. Afterwards the home page redirects again.
		HttpResponse<String> logout = browser.get("/logout");
		assertTrue(location(logout).contains("/static/login.page"), location(logout));
		List<String> expired = logout.headers().allValues("Set-Cookie");
		assertTrue(expired.stream().anyMatch(c -> c.startsWith(Session.UID_COOKIE + "=;") && c.contains("Expires=")), expired.toString());
		assertEquals(303, browser.get("/home.page").statusCode());
	}

	@Test
	void loginRedirectsAndRefusals() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> protectedPage = browser.get("/home.page?a=1&b=2");
		assertEquals(303, protectedPage.statusCode());
		// The original path and its query are percent-encoded into targetURL.
		assertEquals(base + "/static/login.page?targetURL=%2Fhome.page%3Fa%3D1%26b%3D2", location(protectedPage));
		HttpResponse<String> loginPage = browser.get("/static/login.page?targetURL=/home.page");
		assertEquals(200, loginPage.statusCode());
		assertTrue(loginPage.body().contains("<h1>Sign in</h1>") && loginPage.body().contains("target:home.page"), loginPage.body());

		loggedIn.clear();
		// A failed login keeps extra form fields, and the hash as a fragment, in the redirect, but
		// never the password. No login listener is called.
		HttpResponse<String> wrong = browser.login("?targetURL=/home.page&hash=top", "jdoe", "bad", "remember=yes");
		assertTrue(location(wrong).startsWith(base + "/static/login.page?failed&"), location(wrong));
		assertTrue(location(wrong).contains("remember=yes") && !location(wrong).contains("bad") && location(wrong).endsWith("#top"), location(wrong));
		assertTrue(loggedIn.isEmpty());

		int connects = ldapConnects.get();
		// An empty password is refused without any new LDAP connection.
		assertTrue(location(browser.login("", "jdoe", "")).contains("failed"));
		assertEquals(connects, ldapConnects.get());
		assertTrue(location(browser.login("", "guest", "guest-password")).contains("failed"));

		HttpResponse<String> good = browser.login("?targetURL=/public.page&hash=top", "jdoe", "jdoe-password");
		// targetURL and hash send the user back to the requested page with the fragment. The
		// listener sees the /login path exactly once.
		assertEquals(base + "/public.page#top", location(good));
		assertEquals(Arrays.asList("/login"), loggedIn);
		assertEquals(200, browser.get("/home.page").statusCode());
	}

	@Test
	void loginRedirectorsChooseTarget() throws Exception {
		// jdoe is in admins and goes to /admin.page. asmith gets /home.page, also when targetURL
		// is the login page itself or a protocol-relative or absolute URL on another host.
		assertEquals(base + "/admin.page", location(new Browser().login("", "jdoe", "jdoe-password")));
		assertEquals(base + "/home.page", location(new Browser().login("", "asmith", "asmith-password")));
		assertEquals(base + "/home.page", location(new Browser().login("?targetURL=/static/login.page", "asmith", "asmith-password")));
		assertEquals(base + "/home.page", location(new Browser().login("?targetURL=%2F%2Fevil.example%2Fx", "asmith", "asmith-password")));
		assertEquals(base + "/home.page", location(new Browser().login("?targetURL=http%3A%2F%2Fevil.example", "asmith", "asmith-password")));
		// /go redirects without any login.
		assertEquals(base + "/home.page", location(new Browser().get("/go")));
	}

	@Test
	void accessRulesDecideInOrder() throws Exception {
		Browser admin = new Browser();
		admin.login("", "jdoe", "jdoe-password");
		Browser user = new Browser();
		user.login("", "asmith", "asmith-password");

		assertEquals(200, admin.get("/admin.page").statusCode());
		user.login("", "jdoe", "bad");
		// The failed login request leaves no group attribute behind.
		assertNull(groupsAttribute.get());
		// asmith lacks the admins role, so /admin.page redirects to login with the path in
		// targetURL.
		HttpResponse<String> denied = user.get("/admin.page");
		assertEquals(base + "/static/login.page?targetURL=/admin.page", location(denied));
		// The deny rule applies even to an admin.
		assertEquals(base + "/static/login.page?targetURL=/secret.page", location(admin.get("/secret.page")));
		// jdoe passes the group rule but no template exists, so the answer is 404; asmith is
		// stopped by the rule with 303.
		assertEquals(404, admin.get("/group.page").statusCode());
		assertEquals(303, user.get("/group.page").statusCode());
		// An unknown page for a logged-in user gives 404, not a redirect.
		assertEquals(404, user.get("/public2.page").statusCode());
		assertEquals(200, user.get("/reg/extra.page").statusCode());
	}

	@Test
	void pagesRenderWithMessagesAndLocale() throws Exception {
		Browser browser = new Browser();
		browser.login("", "asmith", "asmith-password");
		String home = browser.get("/home.page").body();
		// The page shows the English bundle's non-ASCII heading and translated messages, and the
		// provider for /home.page adds extra.
		assertTrue(home.contains("<h1>Žluťoučký kůň</h1>") && home.contains("message:Sign in"), home);
		assertTrue(home.contains("admin:false role:true locale:en") && home.contains("extra:from provider"), home);

		// locale=cs switches the texts and stores the choice in the x-app-locale cookie. The next
		// request without the parameter keeps using it.
		HttpResponse<String> czech = browser.get("/home.page?locale=cs");
		assertTrue(czech.body().contains("<h1>Česká aplikace</h1>") && czech.body().contains("Ahoj"), czech.body());
		assertTrue(czech.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("x-app-locale=cs")));
		assertTrue(browser.get("/home.page").body().contains("Česká aplikace"));

		assertEquals(404, browser.get("/missing.page").statusCode());
		assertTrue(browser.get("/public.page").body().contains("public /public.ftl"));
		assertEquals("body { color: red; }\n", browser.get("/static/style.css").body());
		assertTrue(browser.get("/reg/extra.page").body().contains("extra registered /extra.ftl"));
		// The directory that serves only registered pages refuses /reg/home.page, although
		// /home.page renders from the default directory.
		assertEquals(404, browser.get("/reg/home.page").statusCode());
	}

	@Test
	void resourcesServeTemplatesAndFiles() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> report = browser.get("/res/report");
		// The provider sets name and the template prints it; the ETag set in the filter comes back
		// weak.
		assertEquals("report for jdoe (report.ftl)\n", report.body());
		assertEquals("W/\"v42\"", report.headers().firstValue("ETag").orElse(""));

		HttpResponse<String> download = browser.get("/res/download");
		assertTrue(download.body().startsWith("report for anon"));
		// Content-Disposition carries the download file name.
		assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("filename=report.txt"));

		HttpResponse<String> file = browser.get("/res/file");
		assertEquals("a;b\n1;2\n", file.body());
		assertTrue(file.headers().firstValue("Content-Disposition").orElse("").contains("data.csv"));
		// FileResource serves the CSV with the Cache-Control header set to no-cache.
		assertEquals("no-cache", file.headers().firstValue("Cache-Control").orElse(""));
	}

	@Test
	void cacheFiltersSetHeaders() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> css = browser.get("/assets/style.css");
		assertEquals("body { color: red; }\n", css.body());
		// 31536000 seconds is 365 days.
		assertEquals("max-age=31536000", css.headers().firstValue("Cache-Control").orElse(""));
		HttpResponse<String> json = browser.get("/res/json");
		assertEquals("{\"ok\":true}", json.body());
		assertEquals("no-cache", json.headers().firstValue("Cache-Control").orElse(""));
		// Without a media type the JSON filter still lets the response through.
		assertEquals(200, browser.get("/res/json?untyped").statusCode());
	}

	@Test
	void urlMatchersAndRequestAttributes() {
		assertEquals("x", RequestUtils.getStringAttribute(new Request(), "missing", "x"));
		assertEquals("/", CookieUtils.cookieSettings(new Response(new Request()), "c").getFirst("c").getPath());
		// initRoles does not give the current session the role, so hasRole stays false.
		Session.initRoles(List.of("admins"));
		assertFalse(Session.getCurrent().hasRole("admins"));
		EqualsURLMatcher a = new EqualsURLMatcher("/a", "/b");
		assertTrue(a.match("/a") && !a.match("/c"));
		assertTrue(new EqualsURLMatcher("/a").negate().match("/c"));
		// An OrURLMatcher with no members matches nothing.
		assertFalse(new OrURLMatcher().match("/a"));
		assertTrue(new OrURLMatcher(new EqualsURLMatcher("/x"), a).match("/b"));
		// The composite matches what the second matcher accepts, minus what the first accepts: /a
		// matches, /b is excluded and /c is in neither.
		CompositeURLMatcher composite = new CompositeURLMatcher(new EqualsURLMatcher("/b"), a);
		assertTrue(composite.match("/a") && !composite.match("/b") && !composite.match("/c"));
	}
}
