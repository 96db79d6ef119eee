package com.drabenix.util.ldap;

import com.drabenix.util.Crypter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * The purpose of the <code>LdapAdministratorFactory</code> is provide a
 * consistent means of creation of <code>LdapAdministrator</code> objects.
 */
public class LdapAdministratorFactory {

	private static final Logger LOGGER = Logger
			.getLogger(LdapAdministratorFactory.class);
	/**
	 * The key of the LDAP source location.
	 */
	public static final String HOST_KEY = "ldap.connection.host";
	/**
	 * The key of the LDAP source port.
	 */
	public static final String PORT_KEY = "ldap.connection.port";
	/**
	 * The key of the LDAP source connection timeout.
	 */
	public static final String CONNECTION_TIMEOUT_KEY = "ldap.connection.timeout";
	/**
	 * The key of the LDAP source response timeout.
	 */
	public static final String RESPONSE_TIMEOUT_KEY = "ldap.response.timeout";
	/**
	 * The key of the LDAP source's administrator's 'distinquished name'.
	 */
	public static final String ADMIN_DN_KEY = "ldap.admin.dn";
	/**
	 * The key of the LDAP source's administrator's encrypted password.
	 */
	public static final String ADMIN_PASSWORD_KEY = "ldap.admin.password";
	/**
	 * The key of the LDAP source's administrator's UUID used to decrypt the
	 * encrypted password.
	 */
	public static final String ADMIN_PASSWORD_UUID_KEY = "ldap.admin.password.uuid";

	/**
	 * The default connection timeout.
	 */
	public static final long DEFAULT_CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(15);
	/**
	 * The default response timeout.
	 */
	public static final long DEFAULT_RESPONSE_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
	private static final String PROPERTY_HAS_INVALID_VALUE = "Property [{0}] has an invalid value.";
	private static final String PROPERTY_REQUIRED = "Property [{0}] is required to be set.";
	private static final String TIMEOUT_NOT_SET_USING_DEFAULT_VALUE = "{0} timeout not set, using default value [{1} ms].";
	private static final String UNABLE_TO_CREATE_INSTANCE = "Unable to create an instance of LdapAdministrator.";
	private static final String UNABLE_TO_ESTABLISH_CONNECTION = "Unable to establish a connection to [{0}:{1}].";

	//number of retry if ldap failed connection
	public static final String NUMBER_OF_RETRY = "ldap.numberofretry";
	//time interval between each retry
	public static final String TIME_INTERVAL_BETWEEN_RETRY = "ldap.timeintervalbetweenretry";
	// default  0
	public static final long DEFAULT_TIME_INTERVAL_BETWEEN_RETRY = TimeUnit.SECONDS.toMillis(0);


	/**
	 * Creates and returns an instance of <code>LdapAdministrator</code> using
	 * System properties defined in the System properties. These system
	 * properties includes the following:
	 * <ul>
	 * <li>ldap.connection.host</li>
	 * <li>ldap.connection.port</li>
	 * <li>ldap.connection.timeout (optional, defaults to 15,000 ms)</li>
	 * <li>ldap.response.timeout (optional, defaults to 30,000 ms)</li>
	 * <li>ldap.admin.dn</li>
	 * <li>ldap.admin.password</li>
	 * <li>ldap.admin.password.uuid</li>
	 * </ul>
	 * The password should be stored encrypted using <code>Crypter</code>.
	 * 
	 * @return A new instance of <code>LdapAdministrator</code> using the above
	 *         described system properties.
	 */
	public static LdapAdministrator create() throws LdapCreateAdministratorException {
		// number of retry
		final String numberOfRetryProperty = System.getProperty(NUMBER_OF_RETRY);
		// If the property is absent or not a number, the count stays 0, which means a single
		// connection try with no retry.
		int numberOfRetry = 0;
		try {
			// Integer.valueOf(null) throws NumberFormatException, so an unset property takes the
			// same path as a non-numeric one.
			numberOfRetry = Integer.valueOf(numberOfRetryProperty);
		} catch (NumberFormatException nfe) {
			LOGGER.debug("Number Of Retry is not set default will be 0.");
		}
		// interval between retry
		final String timeIntervalBetweenRetryProperty = System.getProperty(TIME_INTERVAL_BETWEEN_RETRY);
		Long timeIntervalBetweenRetry;
		try {
			// The interval is in milliseconds. Unset or non-numeric values give 0, so retries
			// follow at once.
			timeIntervalBetweenRetry = Long.valueOf(timeIntervalBetweenRetryProperty);
		} catch (NumberFormatException nfe) {
			timeIntervalBetweenRetry = DEFAULT_TIME_INTERVAL_BETWEEN_RETRY;
			LOGGER.debug("Time Interval Between Retry is not set default will " + DEFAULT_TIME_INTERVAL_BETWEEN_RETRY);
		}

		// Get the LDAP connection parameters.
		final String host = System.getProperty(HOST_KEY);
		// Required properties are checked in turn before any connection attempt, and the first
		// blank one ends the call.
		if (StringUtils.isBlank(host)) {
			throw new LdapCreateAdministratorException(MessageFormat
					.format(PROPERTY_REQUIRED, HOST_KEY));
		}
		final String portProperty = System.getProperty(PORT_KEY);
		if (StringUtils.isBlank(portProperty)) {
			throw new LdapCreateAdministratorException(MessageFormat.format(
					PROPERTY_REQUIRED, PORT_KEY));
		}
		Integer port;
		try {
			// A port that is not an integer stops creation, unlike the timeouts, which fall back
			// to defaults.
			port = Integer.valueOf(portProperty);
		} catch (NumberFormatException nfe) {
			throw new LdapCreateAdministratorException(MessageFormat.format(
					PROPERTY_HAS_INVALID_VALUE, PORT_KEY));
		}
		final String connectionTimeoutProperty = System
				.getProperty(CONNECTION_TIMEOUT_KEY);
		Long connectionTimeout;
		try {
			// As with the retry count, both an unset and a non-numeric timeout fall back to the
			// default: 15000 ms here and 30000 ms for responses.
			connectionTimeout = Long.valueOf(connectionTimeoutProperty);
		} catch (NumberFormatException nfe) {
			connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
			LOGGER.debug(MessageFormat.format(
					TIMEOUT_NOT_SET_USING_DEFAULT_VALUE, "Connection",
					DEFAULT_CONNECTION_TIMEOUT));
		}
		final String responseTimeoutProperty = System
				.getProperty(RESPONSE_TIMEOUT_KEY);
		Long responseTimeout;
		try {
			responseTimeout = Long.valueOf(responseTimeoutProperty);
		} catch (NumberFormatException nfe) {
			responseTimeout = DEFAULT_RESPONSE_TIMEOUT;
			LOGGER.debug(MessageFormat.format(
					TIMEOUT_NOT_SET_USING_DEFAULT_VALUE, "Response",
					DEFAULT_RESPONSE_TIMEOUT));
		}

		// Get the LDAP admin user parameters
		final String adminDn = System.getProperty(ADMIN_DN_KEY);
		if (StringUtils.isBlank(adminDn)) {
			throw new LdapCreateAdministratorException(MessageFormat.format(
					PROPERTY_REQUIRED, ADMIN_DN_KEY));
		}
		final String adminEncryptedPassword = System
				.getProperty(ADMIN_PASSWORD_KEY);
		if (StringUtils.isBlank(adminEncryptedPassword)) {
			throw new LdapCreateAdministratorException(MessageFormat.format(
					PROPERTY_REQUIRED, ADMIN_PASSWORD_KEY));
		}
		final String adminEncryptedPasswordUuid = System
				.getProperty(ADMIN_PASSWORD_UUID_KEY);
		if (StringUtils.isBlank(adminEncryptedPasswordUuid)) {
			throw new LdapCreateAdministratorException(MessageFormat.format(
					PROPERTY_REQUIRED, ADMIN_PASSWORD_UUID_KEY));
		}

		// Configure the LDAP connection options.
		final LDAPConnectionOptions options = new LDAPConnectionOptions();
		// Timeouts are narrowed to int, so configured values must fit in an int to keep their
		// meaning.
		options.setConnectTimeoutMillis(connectionTimeout.intValue());
		options.setResponseTimeoutMillis(responseTimeout.intValue());
		// Referrals returned by the server are followed rather than handed back to the caller.
		options.setFollowReferrals(true);

		Crypter crypter = new Crypter();
		// The UUID property is the decryption key. This matches the layout CrypterCLI writes: the
		// encrypted value under a key and its password under key + ".uuid".
		String adminPassword = crypter.decrypt(adminEncryptedPassword,
				adminEncryptedPasswordUuid);
		int connectionAttempt = LdapAdministratorRetryConnection.STARTING_LDAP_CONNECTION_ATTEMPT;
		try {
			// Attempt numbering starts at 0. The same retry settings are also handed to the
			// administrator.
			LDAPConnection connection = getConnection(connectionAttempt, options, host, port, adminDn, adminPassword, numberOfRetry, timeIntervalBetweenRetry);
			return create(connection, numberOfRetry, timeIntervalBetweenRetry);
		} finally {
			LOGGER.trace("exiting.");
		}

	}

	/**
	 * Obtains a connection, retrying after a pause while
	 * <code>connectionAttempt</code> is below <code>numberOfRetry</code>.
	 */
	private static LDAPConnection getConnection(int connectionAttempt, LDAPConnectionOptions options, String host,
	                                            Integer port, String adminDn, String adminPassword,
	                                            int numberOfRetry,
	                                            long timeIntervalBetweenRetry) throws LdapCreateAdministratorException {
		try {
			return getLdapConnection(options, host, port, adminDn, adminPassword);
		} catch (Exception e) {
			// A retry follows whenever the attempt number is below numberOfRetry, so n allows up
			// to n + 1 tries in total. For example, n = 2 makes tries 0, 1 and 2. Each retry
			// adds one level of recursion.
			if (connectionAttempt < numberOfRetry) {
				try {
					TimeKeeper timeKeeper = new TimeKeeper();
					timeKeeper.sleepAtLeast(timeIntervalBetweenRetry);
				} catch (InterruptedException ie) {
					LOGGER.trace("Interrupted Exception; Nothing to do");
					Thread.currentThread().interrupt();
				}
				int connectionCount = connectionAttempt+1;
				return getConnection(connectionCount, options, host, port, adminDn, adminPassword,
				                     numberOfRetry, timeIntervalBetweenRetry);
			} else {
				// Only the last failure is kept as the cause. Earlier failures are discarded.
				throw new LdapCreateAdministratorException(UNABLE_TO_CREATE_INSTANCE, e);
			}
		}
	}

	/**
	 * Opens a single LDAP connection bound as the given administrator.
	 *
	 * @throws com.unboundid.ldap.sdk.LDAPException
	 *             The connection or bind failed.
	 * @throws LdapCreateAdministratorException
	 *             The connection is not established.
	 */
	private static LDAPConnection getLdapConnection(LDAPConnectionOptions options,
	                                                String host, Integer port, String adminDn, String adminPassword)
			throws LDAPException, LdapCreateAdministratorException {
		// This constructor connects and binds as adminDn in one step. A refused connection or a
		// rejected bind throws LDAPException.
		LDAPConnection connection = new LDAPConnection(options,
		                                               host,
		                                               port,
		                                               adminDn,
		                                               adminPassword);

		if(!connection.isConnected()) {
			throw new LdapCreateAdministratorException(MessageFormat.format(
					UNABLE_TO_ESTABLISH_CONNECTION, host, port));
		}
		return connection;

	}

	/**
	 * Creates and returns an instance of <code>LDAPAdministrator</code> using
	 * the given <code>LDAPInterface</code>.
	 * 
	 * @param ldapInterface
	 *            The <code>LDAPInterface</code> to use for carrying out
	 *            operations.
	 * @return A new instance of <code>LDAPAdministrator</code> using the given
	 *         <code>LDAPInterface</code>.
	 */
	public static LdapAdministrator create(LDAPConnection ldapInterface, Integer numberOfRetry, long timeIntervalBetweenRetry) {
		// The connection is handed to the returned administrator and is not closed here.
		return new LdapAdministratorImpl(ldapInterface, numberOfRetry, timeIntervalBetweenRetry);
	}
}
