package com.drabenix.util.ldap;

import com.drabenix.util.Crypter;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Creates and returns an instance of {@link LdapOperationImpl}.
 *
 * @see #create()
 */
public final class LdapOperationFactory {

	private static final Logger LOGGER = Logger.getLogger( LdapOperationFactory.class );

	public static final String HOST_KEY = "ldap.connection.host";
	public static final String PORT_KEY = "ldap.connection.port";
	public static final String CONNECTION_TIMEOUT_KEY = "ldap.connection.timeout";
	public static final String RESPONSE_TIMEOUT_KEY = "ldap.response.timeout";
	public static final String ADMIN_DN_KEY = "ldap.admin.dn";
	public static final String ADMIN_PASSWORD_KEY = "ldap.admin.password";
	public static final String ADMIN_PASSWORD_UUID_KEY = "ldap.admin.password.uuid";

	public static final long DEFAULT_CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis( 15L );
	public static final long DEFAULT_RESPONSE_TIMEOUT = TimeUnit.SECONDS.toMillis( 30L );

	public static final String PROPERTY_HAS_INVALID_VALUE =
			"Property [{0}] has an invalid value.";

	public static final String PROPERTY_REQUIRED =
			"Property [{0}] is required to be set.";

	public static final String TIMEOUT_NOT_SET_USING_DEFAULT_VALUE =
			"{0} timeout not set, using default value [{1} ms].";

	private static final String UNABLE_TO_CREATE_INSTANCE =
			"Unable to create an instance of LdapAdministrator.";

	private static final String UNABLE_TO_ESTABLISH_CONNECTION =
			"Unable to establish a connection to [{0}:{1}].";

	public static final String NUMBER_OF_RETRY = "ldap.numberofretry";
	public static final String TIME_INTERVAL_BETWEEN_RETRY = "ldap.timeintervalbetweenretry";

	/**
	 * Default time interval before retry [NUMBER_OF_RETRY].
	 */
	public static final long DEFAULT_TIME_INTERVAL_BETWEEN_RETRY = TimeUnit.SECONDS.toMillis( 0L );

	/**
	 * Create a new instance of {@link com.drabenix.util.ldap.LdapOperation}.
	 *
	 * @return the instance created
	 * @throws LdapCreateOperationException if the instance cannot be created
	 */
	public static LdapOperation create() throws LdapCreateOperationException {
		LOGGER.trace( "entering..." );

		final LdapEnvironmentConfig ldapEnvironmentConfig = LdapEnvironmentConfig.getInstance();
		// retry connection
		final int numberOfRetry = ldapEnvironmentConfig.getNumberOfRetry();
		final Long timeIntervalBetweenRetry = ldapEnvironmentConfig.getTimeIntervalBetweenRetry();

		final String host = ldapEnvironmentConfig.getHost();
		final Integer port = ldapEnvironmentConfig.getPort();
		final Long connectionTimeout = ldapEnvironmentConfig.getConnectionTimeout();
		final Long responseTimeout = ldapEnvironmentConfig.getResponseTimeout();
		final String adminDn = ldapEnvironmentConfig.getAdminDn();
		final String adminEncryptedPassword = ldapEnvironmentConfig.getAdminPassword();
		final String adminEncryptedPasswordUuid = ldapEnvironmentConfig.getAdminPasswordUuid();

		// The password is decrypted once here. The same value is used for the initial connection
		// and for the bind request handed to LdapOperationImpl.
		final String adminPassword = getDecryptedPassword( adminEncryptedPassword, adminEncryptedPasswordUuid );

		final BindRequest adminBindRequest = new SimpleBindRequest( adminDn, adminPassword );

		final LDAPConnectionOptions options = new LDAPConnectionOptions();

		// Timeouts are narrowed from long to int milliseconds. The defaults of 15000 and 30000 fit
		// easily.
		options.setConnectTimeoutMillis( connectionTimeout.intValue() );
		options.setResponseTimeoutMillis( responseTimeout.intValue() );
		// Referrals returned by the server are followed automatically for operations on this
		// connection.
		options.setFollowReferrals( true );

		// first time connection
		int connectionAttempt = LdapOperationRetryConnection.STARTING_LDAP_CONNECTION_ATTEMPT;
		try {
			// Attempt counting starts at 0, so with numberOfRetry N this tries up to N + 1 times.
			// For example, N = 2 gives attempts 0, 1 and 2 before giving up.
			final LDAPConnection connection = getConnection(connectionAttempt, options, host, port, adminDn,
					adminPassword, numberOfRetry, timeIntervalBetweenRetry);

			return new LdapOperationImpl( connection, adminBindRequest, numberOfRetry, timeIntervalBetweenRetry );
		}  finally {
			LOGGER.trace( "exiting." );
		}
	}

	/**
	 * Try to connect to the LDAP server, repeat the process and number of retry
	 * and pause for the time interval between retry until successful. If it is
	 * failed, throw {@link LdapCreateOperationException}.
	 *
	 * @param connectionAttempt Number of attempts to get a connection to the LDAP server
	 * @param options
	 * @param host
	 * @param port
	 * @param adminDn
	 * @param adminPassword
	 * @param numberOfRetry
	 * @param timeIntervalBetweenRetry
	 * @return
	 * @throws LdapCreateOperationException
	 */
	private static LDAPConnection getConnection(int connectionAttempt,
			final LDAPConnectionOptions options, final String host, final Integer port,
			final String adminDn, final String adminPassword,
			int numberOfRetry, long timeIntervalBetweenRetry)
			throws LdapCreateOperationException {
		try {
			return getLdapConnection(options, host, port, adminDn, adminPassword);
		} catch (final Exception e) {
			// Any exception triggers a retry, including a connection that was created but is not
			// connected. Each retry recurses, so the stack grows by one frame per attempt.
			if (connectionAttempt < numberOfRetry) {
				// pause for the time interval
				try {
					// With the default interval of 0 ms the retry follows immediately. An
					// interrupt ends the pause early, and the retry still goes ahead with the
					// interrupt kept for the caller to see.
					Thread.sleep(timeIntervalBetweenRetry);
				} catch (InterruptedException ie) {
					LOGGER.trace("Interrupted Exception; Nothing to do");
					Thread.currentThread().interrupt();
				}

				// retry to connect to the LDAP Server
				final int connectionCount = connectionAttempt + 1;
				return getConnection(connectionCount, options, host, port, adminDn,
						adminPassword, numberOfRetry, timeIntervalBetweenRetry);
			} else {
				// Only the last attempt's exception is kept as the cause. Earlier failures are
				// dropped.
				throw new LdapCreateOperationException(UNABLE_TO_CREATE_INSTANCE, e);
			}
		}
	}

	/**
	 * Generate the LDAP connection
	 *
	 * @param options Options for LDAP connection
	 * @param host Host
	 * @param port Port
	 * @param adminDn Admin DN
	 * @param adminPassword Admin Password
	 * @return ldap connection
	 * @throws LDAPException
	 * @throws LdapCreateOperationException
	 */
	private static LDAPConnection getLdapConnection(final LDAPConnectionOptions options,
			final String host, final Integer port, final String adminDn, final String adminPassword)
			throws LDAPException, LdapCreateOperationException {

		// This constructor both connects and binds as the admin DN. Wrong credentials therefore
		// fail here and are retried like network errors.
		final LDAPConnection connection = new LDAPConnection( options, host, port, adminDn, adminPassword );

		if( !connection.isConnected() ) {
			throw new LdapCreateOperationException( MessageFormat.format( UNABLE_TO_ESTABLISH_CONNECTION, host, port ) );
		}

		return connection;
	}

	private static String getDecryptedPassword( final String adminEncryptedPassword, final String adminEncryptedPasswordUuid ) {
		return new Crypter().decrypt( adminEncryptedPassword, adminEncryptedPasswordUuid );
	}

	private LdapOperationFactory() {
	}

}
