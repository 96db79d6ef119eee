package com.drabenix.util.ldap;

import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Wraps single LDAP calls so that server errors are retried on the same connection. Each public
 * method builds a fresh bean, runs one operation type through performLdapOperation and reads the
 * result back from the bean.
 */
public class LdapOperationRetryConnection {
	private static final Logger LOGGER = Logger.getLogger( LdapOperationRetryConnection.class );

	public static final int STARTING_LDAP_CONNECTION_ATTEMPT = 0;

	public BindResult authenticateBind(LDAPConnection connection, final String dn, final String password, int numberOfRetry,
			long timeIntervalBetweenRetry) throws LDAPException {
		final LdapOperationBean ldapOperationBean = new LdapOperationBean();
		ldapOperationBean.setDn(dn);
		ldapOperationBean.setPassword(password);
		performLdapOperation(STARTING_LDAP_CONNECTION_ATTEMPT, connection, ldapOperationBean, numberOfRetry,
				timeIntervalBetweenRetry, LdapOperationType.Bind);
		return ldapOperationBean.getBindResult();
	}

	public SearchResultEntry getEntry(LDAPConnection connection, final String dn, final List<String> attributesToReturn,
			int numberOfRetry, long timeIntervalBetweenRetry) throws LDAPException {
		final LdapOperationBean ldapOperationBean = new LdapOperationBean();
		ldapOperationBean.setDn(dn);

		// A null or empty list fetches the entry with all attributes.
		if (attributesToReturn != null && !attributesToReturn.isEmpty()) {
			ldapOperationBean.setAttributesToReturn(attributesToReturn);
			performLdapOperation(STARTING_LDAP_CONNECTION_ATTEMPT, connection, ldapOperationBean, numberOfRetry,
					timeIntervalBetweenRetry, LdapOperationType.GetEntryWithAttribute);

		} else {
			performLdapOperation(STARTING_LDAP_CONNECTION_ATTEMPT, connection, ldapOperationBean, numberOfRetry,
					timeIntervalBetweenRetry, LdapOperationType.GetEntryAllAttribute);
		}
		return ldapOperationBean.getSearchResultEntry();
	}

	public BindResult bindWithAdminAccount(LDAPConnection connection, BindRequest adminBindRequest, int numberOfRetry,
			long timeIntervalBetweenRetry) throws LDAPException {
		final LdapOperationBean ldapOperationBean = new LdapOperationBean();
		ldapOperationBean.setBindRequest(adminBindRequest);
		performLdapOperation(STARTING_LDAP_CONNECTION_ATTEMPT, connection, ldapOperationBean, numberOfRetry,
				timeIntervalBetweenRetry, LdapOperationType.BindWithAdmin);
		return ldapOperationBean.getBindResult();
	}

	/**
	 * Runs the given search request, retrying on server errors.
	 *
	 * @param connection
	 * @param searchRequest
	 * @param numberOfRetry
	 * @param timeIntervalBetweenRetry
	 * @return
	 * @throws LDAPException
	 */
	public SearchResult getSearchResult(LDAPConnection connection, final SearchRequest searchRequest,
			int numberOfRetry, long timeIntervalBetweenRetry) throws LDAPException {
		final LdapOperationBean ldapOperationBean = new LdapOperationBean();
		ldapOperationBean.setSearchRequest(searchRequest);
		performLdapOperation(STARTING_LDAP_CONNECTION_ATTEMPT, connection, ldapOperationBean, numberOfRetry,
				timeIntervalBetweenRetry, LdapOperationType.Search);
		return ldapOperationBean.getSearchResult();
	}

	public LDAPResult modify(LDAPConnection connection, final String dn, final List<Modification> modifications,
			int numberOfRetry, long timeIntervalBetweenRetry) throws LDAPException {
		final LdapOperationBean ldapOperationBean = new LdapOperationBean();
		ldapOperationBean.setDn(dn);
		ldapOperationBean.setModifications(modifications);
		performLdapOperation(STARTING_LDAP_CONNECTION_ATTEMPT, connection, ldapOperationBean, numberOfRetry,
				timeIntervalBetweenRetry, LdapOperationType.ModifyMultipleAttributes);
		return ldapOperationBean.getLdapResult();
	}

	public LDAPResult modify(LDAPConnection connection, final String dn, final Modification modification,
			int numberOfRetry, long timeIntervalBetweenRetry) throws LDAPException {
		final LdapOperationBean ldapOperationBean = new LdapOperationBean();
		ldapOperationBean.setDn(dn);
		ldapOperationBean.setModification(modification);
		performLdapOperation(STARTING_LDAP_CONNECTION_ATTEMPT, connection, ldapOperationBean, numberOfRetry,
				timeIntervalBetweenRetry, LdapOperationType.ModifySingleAttribute);
		return ldapOperationBean.getLdapResult();
	}

	/**
	 * Retries the operation the specified number of times with the specified interval in between retries.
	 * A retry means that if a Server error occurs when performing the ldap operation,
	 * then performLdapOperation will be called again.
	 */
	private void performLdapOperation( int connectionAttempt, LDAPConnection connection, final LdapOperationBean ldapOperationBean,
			int numberOfRetry, long timeIntervalBetweenRetry, LdapOperationType operationType) throws LDAPException {
		try {
			performOperation(ldapOperationBean, operationType, connection);
		} catch (LDAPException e) {
			// The test is connectionAttempt < numberOfRetry, as in the factory's connection loop.
			// With numberOfRetry 2, attempts 0 to 2 run, three calls in all; with 0 there is no
			// retry. Errors that isServerError rejects are rethrown at once, with no pause.
			if (LdapAdministratorRetryConnection.isServerError(e) && connectionAttempt < numberOfRetry) {
				// pause for the time interval
				try {
					// An interrupt ends the pause early, and the retry still goes ahead with the
					// interrupt kept for the caller to see.
					final TimeKeeper timeKeeper = new TimeKeeper();
					timeKeeper.sleepAtLeast(timeIntervalBetweenRetry);
				} catch (InterruptedException ie) {
					LOGGER.trace("Interrupted Exception; Nothing to do");
					Thread.currentThread().interrupt();
				}

				// retry the operation
				final int connectionCount = connectionAttempt + 1;
				// A failed attempt stores nothing, so the bean only receives the result of the
				// attempt that succeeds. The recursion adds one stack frame per attempt.
				performLdapOperation(connectionCount, connection,
						ldapOperationBean, numberOfRetry, timeIntervalBetweenRetry, operationType);
			} else {
				// The exception from the final attempt propagates unchanged.
				throw e;
			}
		}
	}

	/**
	 * Performs a single LDAP operation of the given type and stores its result in the bean.
	 *
	 * @param ldapOperationBean
	 * @param operationType
	 * @param connection
	 * @throws LDAPException
	 */
	private void performOperation(final LdapOperationBean ldapOperationBean, LdapOperationType operationType,
			LDAPConnection connection) throws LDAPException {
		// Exactly one result field of the bean is written per operation type, so each public
		// method must read the matching getter.
		switch (operationType) {
		case Bind:
			ldapOperationBean
					.setBindResult(connection.bind(ldapOperationBean.getDn(),
							ldapOperationBean.getPassword()));
			break;
		case GetEntryAllAttribute:
			ldapOperationBean.setSearchResultEntry(connection.getEntry(ldapOperationBean
					.getDn()));
			break;
		case GetEntryWithAttribute:
			ldapOperationBean.setSearchResultEntry(connection.getEntry(ldapOperationBean
					.getDn(), ldapOperationBean.getAttributesToReturn()
					.toArray(new String[ldapOperationBean.getAttributesToReturn().size()])));
			break;
		case Search:
			ldapOperationBean.setSearchResult(connection.search(ldapOperationBean
					.getSearchRequest()));
			break;
		case ModifySingleAttribute:
			ldapOperationBean.setLdapResult(connection.modify(ldapOperationBean
					.getDn(), ldapOperationBean.getModification()));
			break;
		case ModifyMultipleAttributes:
			ldapOperationBean.setLdapResult(connection.modify(ldapOperationBean
					.getDn(), ldapOperationBean.getModifications()));
			break;
		case BindWithAdmin:
			ldapOperationBean.setBindResult(connection.bind(ldapOperationBean
					.getBindRequest()));
			break;
		// An unmatched type stores nothing and throws nothing, so the caller gets whatever the
		// fresh bean's getter holds.
		default:
			LOGGER.trace("Invalid Operation");
		}
	}
}
