/*
 * Runs a Restlet web app whose requests pass through a fixed chain built in createInboundRoot: a
 * session filter, a cookie authenticator that checks logins against LDAP, an ACL filter and a
 * Freemarker template directory. main calls loadConfig before the app exists, so createInboundRoot
 * can read the ldap keys that loadConfig declares. One SessionSecurity instance is shared by the
 * session filter, the LDAP verifier, the group verifier and the authenticator's cookie key.
 */
package cz.drabevex.libs.example;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.freemarker.TemplateService;
import cz.drabevex.libs.ldap.DefaultLDAPConnectionProvider;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.restlet.FreemarkerDirectory;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.restlet.auth.ACLFilter;
import cz.drabevex.libs.restlet.auth.ACLRule;
import cz.drabevex.libs.restlet.auth.AllowURLACLRule;
import cz.drabevex.libs.restlet.auth.CookieAuthenticator;
import cz.drabevex.libs.restlet.auth.EqualsURLMatcher;
import cz.drabevex.libs.restlet.auth.LDAPGroup;
import cz.drabevex.libs.restlet.auth.LDAPGroupVerifierImpl;
import cz.drabevex.libs.restlet.auth.LDAPVerifier;
import cz.drabevex.libs.restlet.auth.LoginRedirectorList;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.restlet.auth.SessionFilter;
import cz.drabevex.libs.restlet.auth.TargetURLLoginRedirecor;
import cz.drabevex.libs.restlet.auth.URLMatcher;
import cz.drabevex.libs.restlet.auth.UserRoleACLRule;

import freemarker.template.SimpleHash;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Restlet;
import org.restlet.data.Protocol;
import org.restlet.security.Role;

/**
 * Example web application: the calling program's part around the library. It reads its settings
 * from example/example.properties, logs users in against the LDAP directory and serves the pages
 * in example/templates on http://127.0.0.1:8182/home.page; only members of "admins" may open
 * /admin.page.
 */
public class ExampleApp extends Application {
	private final Config config;

	public ExampleApp(Config config) {
		this.config = config;
	}

	/**
	 * Declares the ldap section before loading, giving host, port and SSL preset values and
	 * marking the other keys required. allowedGroups is split on ';', so "cn=a;cn=b" yields two
	 * group DNs. A file that fails to load or validate stops startup with an exception.
	 */
	static Config loadConfig(String fileName) throws Exception {
		Config config = new Config();
		ConfigSection ldap = config.newSection("ldap");
		ldap.add("ldapHost", "127.0.0.1");
		ldap.add("ldapPort", 10389);
		ldap.add("ldapSSL", false);
		ldap.add("adminDN").setRequired();
		ldap.add("adminPassword").setSecret().setRequired();
		ldap.add("searchBase").setRequired();
		ldap.add("allowedGroups").setMultivalue().setSeparator(';').setRequired();
		if (!config.load(fileName) || !config.validate()) {
			throw new IllegalStateException("Invalid configuration file " + fileName);
		}
		return config;
	}

	@Override
	public Restlet createInboundRoot() {
		SessionSecurity ss = new SessionSecurity();
		DefaultLDAPConnectionProvider ldap = new DefaultLDAPConnectionProvider(config.get("ldapHost"), config.getInt("ldapPort"),
				config.getBoolean("ldapSSL"), config.get("adminDN"), config.get("adminPassword"));
		List<String> groupDNs = config.getValues("allowedGroups");
		// Builds one LDAPGroup per configured DN, each named by LDAP.parseUsernameFromDN applied
		// to that same DN.
		LDAPGroup[] groups = new LDAPGroup[groupDNs.size()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new LDAPGroup(groupDNs.get(i), LDAP.parseUsernameFromDN(groupDNs.get(i)));
		}
		LDAPVerifier verifier = new LDAPVerifier(ss, ldap);
		verifier.setSearchBase(config.get("searchBase"));
		verifier.setUidAttribute("uid");
		verifier.setLdapGroupVerifier(new LDAPGroupVerifierImpl(ss, groups));

		// The same matcher is passed to the authenticator and to the first ACL rule, so both treat
		// the login and denied pages alike.
		URLMatcher publicPages = new EqualsURLMatcher("/static/login.page", "/static/denied.page");
		CookieAuthenticator auth = new CookieAuthenticator(getContext(), "example", ss.getSecretKey(), publicPages);
		auth.setVerifier(verifier);
		// After login, the target-URL redirector handles any target except /logout, and /home.page
		// is the fallback path.
		auth.setLoginRedirector(new LoginRedirectorList().add(new TargetURLLoginRedirecor().except(new EqualsURLMatcher("/logout"))).setDefaultPath("/home.page"));
		// UserRoleACLRule reads the request's client roles: fill them from the session.
		auth.setEnroler(clientInfo -> {
			for (String role : Session.getCurrent().getRoles()) {
				clientInfo.getRoles().add(Role.get(this, role));
			}
		});

		// Public pages are allowed first; /admin.page then needs the admins role, which only the
		// enroler above puts on the request.
		List<ACLRule> rules = Arrays.asList(new AllowURLACLRule(publicPages),
				new UserRoleACLRule(new EqualsURLMatcher("/admin.page"), "admins"));
		ACLFilter acl = new ACLFilter(getContext(), "static/denied.page", rules);

		// createInboundRoot declares no checked exceptions, so a template setup failure is
		// rethrown unchecked.
		FreemarkerDirectory pages;
		try {
			pages = new FreemarkerDirectory(getContext(), new File("example/templates").toURI().toString(), new LocaleProvider(Locale.ENGLISH),
					TemplateService.createFreemarkerConfig("example/templates"), new SimpleHash());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		// The session filter runs first because the enroler calls Session.getCurrent() during
		// authentication, and the ACL filter runs after authentication because it needs the roles.
		SessionFilter sessionFilter = new SessionFilter(getContext(), ss);
		sessionFilter.setNext(auth);
		auth.setNext(acl);
		acl.setNext(pages);
		return sessionFilter;
	}

	public static void main(String[] args) throws Exception {
		// An optional first argument replaces the default properties path.
		Config config = loadConfig(args.length > 0 ? args[0] : "example/example.properties");
		Component component = new Component();
		component.getServers().add(Protocol.HTTP, "127.0.0.1", 8182);
		// The FILE client lets the directory read templates through the file: URI built in
		// createInboundRoot.
		component.getClients().add(Protocol.FILE);
		component.getDefaultHost().attachDefault(new ExampleApp(config));
		component.start();
		System.out.println("Example application on http://127.0.0.1:8182/home.page");
	}
}
