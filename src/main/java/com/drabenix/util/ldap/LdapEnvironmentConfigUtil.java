/*
 * Resolves LDAP connection, search and retry settings, taking each value from the given Properties
 * unless that object is empty, in which case every getter reads JVM system properties instead. The
 * choice is made per call for the whole object, so a non-empty environment that lacks a key yields
 * nothing for it rather than falling through to the system property. Required text settings throw
 * LdapCreateOperationException when null, empty or whitespace, while numeric tuning values that
 * are missing or unparsable fall back to defaults and log at debug level. A null environment fails
 * with NullPointerException at isEmpty.
 */
package com.drabenix.util.ldap;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class LdapEnvironmentConfigUtil {
	private static final Logger LOGGER = Logger.getLogger(LdapEnvironmentConfigUtil.class);
	public static final String PASSWORD_POLICY = "ldap.passwordPolicy";

	public static final String SEARCH_DN_KEY = "ldap.search.dn";
	public static final String MAX_SEARCH_RESULTS_KEY = "ldap.maxSearchResults";
	/**
	 * Used by getMaxSearchResults when the key is missing or not an integer.
	 */
	public static final int DEFAULT_MAX_SEARCH_RESULTS = 300;

	private LdapEnvironmentConfigUtil() {
	}

	public static String getDefaultPasswordPolicy(Properties environment) {
		String defaultPasswordPolicy;

		// An empty environment means nothing was supplied, so the system property is read; no
		// blank check follows, and a missing key returns null to the caller.
		if (environment.isEmpty()) {
			defaultPasswordPolicy = System.getProperty(PASSWORD_POLICY);
		} else {
			defaultPasswordPolicy = environment.getProperty(PASSWORD_POLICY);
		}

		return defaultPasswordPolicy;
	}

	public static String getSearchDn(Properties environment) throws LdapCreateOperationException {
		String searchDn = null;
		if (environment.isEmpty()) {
			searchDn = System.getProperty(SEARCH_DN_KEY);
		} else {
			searchDn = environment.getProperty(SEARCH_DN_KEY);
		}
		// Null, empty or whitespace-only values all count as missing; unlike the other required
		// keys, this one is reported as an LDAPException with INVALID_DN_SYNTAX wrapped in the
		// operation exception rather than a formatted message.
		if (StringUtils.isBlank(searchDn)) {
			throw new LdapCreateOperationException(new LDAPException(ResultCode.INVALID_DN_SYNTAX));
		}

		return searchDn;
	}

	public static int getMaxSearchResults(Properties environment) {
		int maxSearchResults;
		String maxResultsProperty = null;
		if (environment.isEmpty()) {
			maxResultsProperty = System.getProperty(MAX_SEARCH_RESULTS_KEY);
		} else {
			maxResultsProperty = environment.getProperty(MAX_SEARCH_RESULTS_KEY);
		}
		try {
			// A missing key passes null here, which Integer.valueOf rejects with
			// NumberFormatException, so absent and malformed values both take the default;
			// surrounding spaces also fail, so " 50" gives 300. Negative or zero values are
			// returned as parsed.
			maxSearchResults = Integer.valueOf(maxResultsProperty);
		} catch (NumberFormatException nfe) {
			maxSearchResults = DEFAULT_MAX_SEARCH_RESULTS;
			LOGGER.debug("maxSearchResults not set, using default value " + DEFAULT_MAX_SEARCH_RESULTS);
		}

		return maxSearchResults;
	}

	/**
	 * Reads the "ldap.numberofretry" property. If it is missing or not a
	 * number, the default value "0" is used for Number Of Retry.
	 */
	public static int getNumberOfRetry(Properties environment) {

		String numberOfRetryProperty = null;
		// Set before parsing so the catch leaves it at 0, meaning no retry: with 0 the retry loops
		// stop after the first failure.
		int numberOfRetry = 0;
		if (environment.isEmpty()) {
			numberOfRetryProperty = System.getProperty(LdapOperationFactory.NUMBER_OF_RETRY);
		} else {
			numberOfRetryProperty = environment.getProperty(LdapOperationFactory.NUMBER_OF_RETRY);
		}
		try {
			numberOfRetry = Integer.valueOf(numberOfRetryProperty);
		} catch (NumberFormatException nfe) {
			// The message prints the preset 0, since the failed assignment left it unchanged.
			LOGGER.debug("Number Of Retry is not set default will be " + numberOfRetry + ".");
		}

		return numberOfRetry;
	}

	/**
	 * Reads the "ldap.timeintervalbetweenretry" property. If it is missing or
	 * not a number, {@link LdapOperationFactory#DEFAULT_TIME_INTERVAL_BETWEEN_RETRY}
	 * is used. <br>
	 * <br>
	 * sets the time interval between two attempts of retries. The value is in
	 * milli second
	 */
	public static Long getTimeIntervalBetweenRetry(Properties environment) {

		String timeIntervalBetweenRetryProperty = null;
		Long timeIntervalBetweenRetry;
		if (environment.isEmpty()) {
			timeIntervalBetweenRetryProperty = System.getProperty(LdapOperationFactory.TIME_INTERVAL_BETWEEN_RETRY);
		} else {
			timeIntervalBetweenRetryProperty = environment.getProperty(LdapOperationFactory.TIME_INTERVAL_BETWEEN_RETRY);
		}
		try {
			timeIntervalBetweenRetry = Long.valueOf(timeIntervalBetweenRetryProperty);
		} catch (NumberFormatException nfe) {
			// The default interval is 0 ms, so retries run back to back when this key is absent.
			timeIntervalBetweenRetry = LdapOperationFactory.DEFAULT_TIME_INTERVAL_BETWEEN_RETRY;
			LOGGER.debug("Time Interval Between Retry is not set default will " + LdapOperationFactory.DEFAULT_TIME_INTERVAL_BETWEEN_RETRY);
		}

		return timeIntervalBetweenRetry;
	}

	public static String getHost(Properties environment) throws LdapCreateOperationException {
		String host;
		if (environment.isEmpty()) {
			host = System.getProperty(LdapOperationFactory.HOST_KEY);
		} else {
			host = environment.getProperty(LdapOperationFactory.HOST_KEY);
		}

		// Blank includes whitespace-only; the message names the key, e.g. "Property
		// [ldap.connection.host] is required to be set."
		if (StringUtils.isBlank(host)) {
			throw new LdapCreateOperationException(MessageFormat.format(LdapOperationFactory.PROPERTY_REQUIRED, LdapOperationFactory.HOST_KEY));
		}

		return host;
	}

	public static Integer getPort(Properties environment) throws LdapCreateOperationException {
		String portProperty;
		if (environment.isEmpty()) {
			portProperty = System.getProperty(LdapOperationFactory.PORT_KEY);
		} else {
			portProperty = environment.getProperty(LdapOperationFactory.PORT_KEY);
		}

		if (StringUtils.isBlank(portProperty)) {
			throw new LdapCreateOperationException(MessageFormat.format(LdapOperationFactory.PROPERTY_REQUIRED, LdapOperationFactory.PORT_KEY));
		}

		// Blank and malformed ports give different messages: an unset port reports the key as
		// required, while "389x" passes the blank check and fails here with the invalid-value
		// message. The range is not checked, so 0 or 70000 are returned.
		try {
			return Integer.valueOf(portProperty);
		} catch (final NumberFormatException nfe) {
			throw new LdapCreateOperationException(MessageFormat.format(LdapOperationFactory.PROPERTY_HAS_INVALID_VALUE, LdapOperationFactory.PORT_KEY));
		}
	}

	public static Long getConnectionTimeout(Properties environment) {
		Long connectionTimeout;
		String connectionTimeoutProperty;
		if (environment.isEmpty()) {
			connectionTimeoutProperty = System.getProperty(LdapOperationFactory.CONNECTION_TIMEOUT_KEY);
		} else {
			connectionTimeoutProperty = environment.getProperty(LdapOperationFactory.CONNECTION_TIMEOUT_KEY);
		}
		try {
			// Values are in milliseconds; a missing or unparsable key gives 15000 ms here, and the
			// response timeout below gives 30000 ms the same way.
			connectionTimeout = Long.valueOf(connectionTimeoutProperty);
		} catch (final NumberFormatException nfe) {
			connectionTimeout = LdapOperationFactory.DEFAULT_CONNECTION_TIMEOUT;
			LOGGER.debug(MessageFormat.format(LdapOperationFactory.TIMEOUT_NOT_SET_USING_DEFAULT_VALUE, "Connection", LdapOperationFactory.DEFAULT_CONNECTION_TIMEOUT));
		}

		return connectionTimeout;
	}

	public static Long getResponseTimeout(Properties environment) {
		String responseTimeoutProperty;
		Long responseTimeout;
		if (environment.isEmpty()) {
			responseTimeoutProperty = System.getProperty(LdapOperationFactory.RESPONSE_TIMEOUT_KEY);
		} else {
			responseTimeoutProperty = environment.getProperty(LdapOperationFactory.RESPONSE_TIMEOUT_KEY);
		}
		try {
			responseTimeout = Long.valueOf(responseTimeoutProperty);
		} catch (final NumberFormatException nfe) {
			responseTimeout = LdapOperationFactory.DEFAULT_RESPONSE_TIMEOUT;
			LOGGER.debug(MessageFormat.format(LdapOperationFactory.TIMEOUT_NOT_SET_USING_DEFAULT_VALUE, "Response", LdapOperationFactory.DEFAULT_RESPONSE_TIMEOUT));
		}

		return responseTimeout;
	}

	public static String getAdminDn(Properties environment) throws LdapCreateOperationException {
		String adminDn;
		if (environment.isEmpty()) {
			adminDn = System.getProperty(LdapOperationFactory.ADMIN_DN_KEY);
		} else {
			adminDn = environment.getProperty(LdapOperationFactory.ADMIN_DN_KEY);
		}

		// Same blank rule as the host; the DN's syntax is not checked here.
		if (StringUtils.isBlank(adminDn)) {
			throw new LdapCreateOperationException(MessageFormat.format(LdapOperationFactory.PROPERTY_REQUIRED, LdapOperationFactory.ADMIN_DN_KEY));
		}

		return adminDn;
	}

	public static String getAdminPassword(Properties environment) throws LdapCreateOperationException {
		String adminPassword;
		if (environment.isEmpty()) {
			adminPassword = System.getProperty(LdapOperationFactory.ADMIN_PASSWORD_KEY);
		} else {
			adminPassword = environment.getProperty(LdapOperationFactory.ADMIN_PASSWORD_KEY);
		}

		// No decryption happens here: the value is returned as stored, and getAdminPasswordUuid
		// checks its own key the same way.
		if (StringUtils.isBlank(adminPassword)) {
			throw new LdapCreateOperationException(
					MessageFormat.format(LdapOperationFactory.PROPERTY_REQUIRED, LdapOperationFactory.ADMIN_PASSWORD_KEY));
		}

		return adminPassword;
	}

	public static String getAdminPasswordUuid(Properties environment) throws LdapCreateOperationException {
		String adminPasswordUuid;
		if (environment.isEmpty()) {
			adminPasswordUuid = System.getProperty(LdapOperationFactory.ADMIN_PASSWORD_UUID_KEY);
		} else {
			adminPasswordUuid = environment.getProperty(LdapOperationFactory.ADMIN_PASSWORD_UUID_KEY);
		}

		if (StringUtils.isBlank(adminPasswordUuid)) {
			throw new LdapCreateOperationException(
					MessageFormat.format(LdapOperationFactory.PROPERTY_REQUIRED, LdapOperationFactory.ADMIN_PASSWORD_UUID_KEY));
		}

		return adminPasswordUuid;
	}

}
