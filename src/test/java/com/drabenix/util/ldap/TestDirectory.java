package com.drabenix.util.ldap;

import com.drabenix.util.CrypterCLI;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.StaticUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one in-process in-memory directory server of the test run, on a loopback port chosen at
 * start, with stubs/directory.ldif loaded and its schema off. Its settings file is written as a
 * user would, with CrypterCLI adding the encrypted admin password, and named by -Dldap.config;
 * LdapAdministratorFactory's settings are copied into the System properties. Every bind and
 * search is counted and, while {@link #answer} is set, answered with that result code.
 */
final class TestDirectory {
	static final String PEOPLE = "ou=people,dc=example,dc=com";
	static final String POLICY = "cn=default,ou=policies,dc=example,dc=com";
	static final InMemoryDirectoryServer SERVER;
	static final AtomicInteger BINDS = new AtomicInteger();
	static final AtomicInteger SEARCHES = new AtomicInteger();
	static volatile ResultCode answer;

	static {
		try {
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
			config.setSchema(null);
			config.setListenerConfigs(
					InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
			config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
				@Override
				public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
					intercept(BINDS);
				}

				@Override
				public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
					intercept(SEARCHES);
				}
			});
			SERVER = new InMemoryDirectoryServer(config);
			SERVER.importFromLDIF(true, "stubs/directory.ldif");
			SERVER.startListening();

			Properties settings = new Properties();
			settings.setProperty("ldap.connection.host", InetAddress.getLoopbackAddress().getHostAddress());
			settings.setProperty("ldap.connection.port", String.valueOf(SERVER.getListenPort()));
			settings.setProperty("ldap.search.dn", PEOPLE);
			settings.setProperty("ldap.admin.dn", "cn=admin,dc=example,dc=com");
			settings.setProperty("ldap.passwordPolicy", POLICY);
			settings.setProperty("ldap.numberofretry", "1");
			settings.setProperty("ldap.maxSearchResults", "5");
			File file = new File("target/test-ldap-config.properties");
			try (OutputStream out = new FileOutputStream(file)) {
				settings.store(out, null);
			}
			CrypterCLI.main("-e", "admin-secret", "-k", "ldap.admin.password", "-p", file.getPath());
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
			System.setProperty("ldap.config", file.getPath());
			for (String key : new String[] { "ldap.connection.host", "ldap.connection.port", "ldap.admin.dn",
					"ldap.admin.password", "ldap.admin.password.uuid", "ldap.numberofretry" }) {
				System.setProperty(key, settings.getProperty(key));
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Starts the server and writes the settings, once for the whole test run. */
	static void start() {
		// The static initializer above does the work when this class is first used.
	}

	private static void intercept(AtomicInteger counter) throws LDAPException {
		counter.incrementAndGet();
		ResultCode code = answer;
		if (code != null) {
			throw new LDAPException(code);
		}
	}

	/** Adds a person under ou=people with the default policy, its password changed hours ago. */
	static String addPerson(String uid, String password, long hoursAgo, String... attributes)
			throws Exception {
		String dn = "uid=" + uid + "," + PEOPLE;
		String[] ldif = { "dn: " + dn, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "sn: " + uid,
				"userPassword: " + password, "active: TRUE", "pwdPolicySubentry: " + POLICY,
				"pwdChangedTime: " + generalizedTime(hoursAgo) };
		String[] all = new String[ldif.length + attributes.length];
		System.arraycopy(ldif, 0, all, 0, ldif.length);
		System.arraycopy(attributes, 0, all, ldif.length, attributes.length);
		SERVER.add(all);
		return dn;
	}

	/** The time the given number of hours ago, as LDAP generalized time. */
	static String generalizedTime(long hoursAgo) {
		return StaticUtils.encodeGeneralizedTime(System.currentTimeMillis() - hoursAgo * 3600000L);
	}

	private TestDirectory() {
	}
}
