/*
 * Checks where settings are read from and how each LdapEnvironmentConfigUtil getter handles a
 * missing or bad key. Most tests pass a Properties object directly as the file's content. System
 * properties are set and cleared inside try/finally so that a value cannot leak into later tests.
 * The class expects -Dldap.config to name a file that sets the people DN, a search limit of 5 and
 * the default policy.
 */
package com.drabenix.util.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings, from the file named by -Dldap.config, the classpath or the System
 * properties.
 */
public class LdapEnvironmentConfigTest {

	@BeforeClass
	public static void startDirectory() {
		TestDirectory.start();
	}

	@Test
	public void readsTheFileNamedByLdapConfig() throws Exception {
		// The search DN must not be a System property here, so the asserted values can only have
		// come from the file.
		assertEquals(null, System.getProperty(LdapEnvironmentConfigUtil.SEARCH_DN_KEY));
		LdapEnvironmentConfig config = LdapEnvironmentConfig.getInstance();
		assertEquals(TestDirectory.PEOPLE, config.getSearchDn());
		assertEquals(5, config.getMaxSearchResults());
		assertEquals(TestDirectory.POLICY, config.getDefaultPasswordPolicy());
	}

	@Test
	public void withoutLdapConfigReadsTheFileOnTheClasspath() {
		// Assumes ldap.config is set when the test runs; the value clearProperty returns is put
		// back in finally.
		String configPath = System.clearProperty("ldap.config");
		try {
			assertEquals("ou=classpath,dc=example,dc=com",
					new LdapPropertyFileLoader().load().getProperty(LdapEnvironmentConfigUtil.SEARCH_DN_KEY));
		} finally {
			System.setProperty("ldap.config", configPath);
		}
	}

	@Test
	public void aFileWithEntriesBeatsTheSystemPropertiesAndAnEmptyOneFallsBackToThem() throws Exception {
		Properties file = new Properties();
		file.setProperty(LdapEnvironmentConfigUtil.SEARCH_DN_KEY, "ou=file");
		System.setProperty(LdapEnvironmentConfigUtil.SEARCH_DN_KEY, "ou=system");
		try {
			assertEquals("ou=file", LdapEnvironmentConfigUtil.getSearchDn(file));
			// An empty Properties counts as no file, so the System property is used instead.
			assertEquals("ou=system", LdapEnvironmentConfigUtil.getSearchDn(new Properties()));
		} finally {
			System.clearProperty(LdapEnvironmentConfigUtil.SEARCH_DN_KEY);
		}
	}

	@Test
	public void requiredKeysAreReportedByName() {
		Properties file = new Properties();
		file.setProperty("unrelated", "value");
		String[] keys = { LdapOperationFactory.HOST_KEY, LdapOperationFactory.PORT_KEY,
				LdapOperationFactory.ADMIN_DN_KEY, LdapOperationFactory.ADMIN_PASSWORD_KEY,
				LdapOperationFactory.ADMIN_PASSWORD_UUID_KEY };
		// The switch calls one getter per index in the order of keys, so each expected message
		// matches keys[i]. Index 4 falls to the default branch, which reads the admin password
		// uuid.
		for (int i = 0; i < keys.length; i++) {
			try {
				switch (i) {
				case 0: LdapEnvironmentConfigUtil.getHost(file); break;
				case 1: LdapEnvironmentConfigUtil.getPort(file); break;
				case 2: LdapEnvironmentConfigUtil.getAdminDn(file); break;
				case 3: LdapEnvironmentConfigUtil.getAdminPassword(file); break;
				default: LdapEnvironmentConfigUtil.getAdminPasswordUuid(file);
				}
				fail(keys[i] + " was not required");
			} catch (LdapCreateOperationException e) {
				assertEquals("Property [" + keys[i] + "] is required to be set.", e.getMessage());
			}
		}
		// A missing search DN is reported differently from the keys above: the exception wraps an
		// LDAPException with INVALID_DN_SYNTAX instead of naming the key.
		try {
			LdapEnvironmentConfigUtil.getSearchDn(file);
			fail(LdapEnvironmentConfigUtil.SEARCH_DN_KEY + " was not required");
		} catch (LdapCreateOperationException e) {
			assertEquals(ResultCode.INVALID_DN_SYNTAX, ((LDAPException) e.getCause()).getResultCode());
		}
		// A port that is set but is not a number gives a separate invalid-value message.
		file.setProperty(LdapOperationFactory.PORT_KEY, "not-a-port");
		try {
			LdapEnvironmentConfigUtil.getPort(file);
			fail("an invalid port was accepted");
		} catch (LdapCreateOperationException e) {
			assertEquals("Property [" + LdapOperationFactory.PORT_KEY + "] has an invalid value.", e.getMessage());
		}
	}

	@Test
	public void timeoutsRetriesAndTheSearchLimitFallBackToTheirDefaults() {
		Properties file = new Properties();
		file.setProperty("unrelated", "value");
		// Unlike the required keys, these keys are optional. When absent they give a connection
		// timeout of 15000, a response timeout of 30000, no retries, no wait between retries and a
		// search limit of 300.
		assertEquals(Long.valueOf(15000), LdapEnvironmentConfigUtil.getConnectionTimeout(file));
		assertEquals(Long.valueOf(30000), LdapEnvironmentConfigUtil.getResponseTimeout(file));
		assertEquals(0, LdapEnvironmentConfigUtil.getNumberOfRetry(file));
		assertEquals(Long.valueOf(0), LdapEnvironmentConfigUtil.getTimeIntervalBetweenRetry(file));
		assertEquals(300, LdapEnvironmentConfigUtil.getMaxSearchResults(file));
	}
}
