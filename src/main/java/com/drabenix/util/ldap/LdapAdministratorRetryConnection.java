/*
 * Runs one LDAP lookup, add, modify or delete on a given connection and repeats it when the
 * failure code points to a server or connection problem. Each public method stores its inputs in a
 * new LdapAdministratorBean, passes it to performLdapOperation with attempt 0, and reads the
 * outcome back from the same bean. performLdapOperation calls itself once per retry, pausing
 * through TimeKeeper first. It rethrows the last LDAPException when the retries run out or when
 * the code is not retryable.
 */
package com.drabenix.util.ldap;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.List;

import org.apache.log4j.Logger;

public class LdapAdministratorRetryConnection {

    private static final Logger LOGGER = Logger.getLogger(LdapAdministratorRetryConnection.class);
    /**
     * The attempt counter each public method starts from; a retry is allowed while the counter is
     * below numberOfRetry.
     */
    public static final int STARTING_LDAP_CONNECTION_ATTEMPT = 0;
    
    public SearchResultEntry getEntry(LDAPConnection connection, String dn, 
    		int numberOfRetry, long timeIntervalBetweenRetry) 
    		throws LDAPException {
       LdapAdministratorBean ldapAdministratorBean = new LdapAdministratorBean();
       ldapAdministratorBean.setDn(dn);
       performLdapOperation(STARTING_LDAP_CONNECTION_ATTEMPT, connection, ldapAdministratorBean, 
    		   numberOfRetry, timeIntervalBetweenRetry, OperationType.GetEntryAllAttribute);
       // connection.getEntry returns null when no entry exists, and that null reaches callers as
       // the not-found signal.
       return ldapAdministratorBean.getSearchResultEntry();
    }

    public LDAPResult delete(LDAPConnection connection, String dn, int numberOfRetry, long timeIntervalBetweenRetry) 
    		throws LDAPException{
       LdapAdministratorBean ldapAdministratorBean = new LdapAdministratorBean();
       ldapAdministratorBean.setDn(dn);
       performLdapOperation(STARTING_LDAP_CONNECTION_ATTEMPT, connection, ldapAdministratorBean, numberOfRetry,
    		   timeIntervalBetweenRetry, OperationType.Delete);
       // The result is read only after performLdapOperation returns normally, so it belongs to the
       // attempt that succeeded.
       return ldapAdministratorBean.getLdapResult();
    }

    public LDAPResult addEntry(LDAPConnection connection, Entry entry, int numberOfRetry, 
    		long timeIntervalBetweenRetry) throws LDAPException {
       LdapAdministratorBean ldapAdministratorBean = new LdapAdministratorBean();
       ldapAdministratorBean.setEntry(entry);
       performLdapOperation(STARTING_LDAP_CONNECTION_ATTEMPT, connection, ldapAdministratorBean, numberOfRetry, 
    		   timeIntervalBetweenRetry, OperationType.AddEntry);
       return ldapAdministratorBean.getLdapResult();
    }

    public LDAPResult modify(LDAPConnection connection, String dn, List<Modification> modifications, 
    		int numberOfRetry, long timeIntervalBetweenRetry) throws LDAPException {
       LdapAdministratorBean ldapAdministratorBean = new LdapAdministratorBean();
       ldapAdministratorBean.setDn(dn);
       ldapAdministratorBean.setModifications(modifications);
       performLdapOperation(STARTING_LDAP_CONNECTION_ATTEMPT, connection, ldapAdministratorBean, numberOfRetry, 
    		   timeIntervalBetweenRetry, OperationType.ModifyMultipleAttributes);
       return ldapAdministratorBean.getLdapResult();
    }

    /*
     * Perform LDAP Operation. If the ldap call failed with a server error
     * it is retried after the given time interval, up to the given
     * number of times.
     */
    private void performLdapOperation(int connectionAttempt, LDAPConnection connection, 
    		LdapAdministratorBean ldapAdministratorBean, int numberOfRetry,
    		long timeIntervalBetweenRetry, OperationType operationType) throws LDAPException {
    	try {
    		performOperation(ldapAdministratorBean, operationType, connection);
    	} catch (LDAPException  e) {
    		// With numberOfRetry 2, attempts 0, 1 and 2 can run, with two pauses between them; if
    		// attempt 2 fails with BUSY, 2 < 2 is false and the exception propagates. A count of 0
    		// or below allows one attempt, and a code outside isServerError is never retried.
    		if(isServerError(e) && connectionAttempt < numberOfRetry) {
    			try {
    				TimeKeeper timeKeeper = new TimeKeeper(); 
    				timeKeeper.sleepAtLeast(timeIntervalBetweenRetry);
    			} catch (InterruptedException ie) {
    				// The retry goes ahead straight away; the interrupt is kept for the caller to see.
    				LOGGER.trace("Interrupted Exception; Nothing to do");
    				Thread.currentThread().interrupt();
    			}
    			// Each retry adds one stack frame, so the depth of the recursion equals the number
    			// of retries.
    			int connectionCount = connectionAttempt + 1;
    			performLdapOperation(connectionCount, connection, ldapAdministratorBean,
    					numberOfRetry, timeIntervalBetweenRetry, operationType);
    		} else {
    			throw e;
    		}
    	}
    }

    /*
     * Generic call for different ldap operation
     */
    private void performOperation(LdapAdministratorBean ldapAdministratorBean,  
    		OperationType operationType, LDAPConnection connection) throws LDAPException {
    	// Each branch reads its inputs from the bean and writes its output back into it, which is
    	// how results come back through the recursive retries.
    	switch(operationType) {
		case GetEntryAllAttribute:
			ldapAdministratorBean.setSearchResultEntry(connection.getEntry(ldapAdministratorBean.getDn()));
			break;
		case ModifyMultipleAttributes:
			ldapAdministratorBean.setLdapResult(connection.modify(ldapAdministratorBean.getDn(),
					ldapAdministratorBean.getModifications()));
			break;
		case Delete:
			ldapAdministratorBean.setLdapResult(connection.delete(ldapAdministratorBean.getDn()));
			break;
		case AddEntry:
			ldapAdministratorBean.setLdapResult(connection.add(ldapAdministratorBean.getEntry()));
			break;
		default:
			LOGGER.trace("Invalid Operation");
			break;
    	}
    }

    /**
     * To know whether the exception is due to a server error
     * @param ldape
     * @return if the value is true the operation should be retried.
     */
    public static boolean isServerError(LDAPException ldape) {
        final ResultCode result = ldape.getResultCode();
        // Only these six codes count as retryable; any other code, such as NO_SUCH_OBJECT or a
        // constraint violation, fails on the first attempt.
        if ((ResultCode.SERVER_DOWN == result) || (ResultCode.BUSY == result) || 
        		(ResultCode.TIME_LIMIT_EXCEEDED == result) || (ResultCode.TIMEOUT == result) || 
        		(ResultCode.UNAVAILABLE == result) || (ResultCode.CONNECT_ERROR == result)) {
            return true;
        }
        return false;
	}
}
