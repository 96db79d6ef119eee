package com.drabenix.util.ldap;

import com.unboundid.ldap.sdk.LDAPException;

import java.util.List;
import java.util.Map;

/**
 * Apart from getUserWithSystemAccount, which throws LDAPException, no method declares a checked
 * exception, so an LDAPException cannot escape as such. Outcomes are carried by the returned
 * LdapResult.
 */
public interface LdapOperation {

	LdapResult authenticate( String username, final String password );

	LdapResult authenticate( String username, final String password, final List<String> attributesToReturn );

	LdapResult authenticateAndGetAttributes( String username, final String password, final List<String> attributesToReturn );

	LdapResult authenticateWithStatus( String username, final String password, final List<String> attributesToReturn );

	LdapResult changePassword( String username, String oldPassword, String newPassword );

	LdapResult changePasswordWithAuthenticate( String username, String oldPassword, final String newPassword );

	LdapResult getAccountById( String accountId );

	LdapResult createAccount( String dn, Map<String, String[]> attributeValues );

	LdapResult updateAccount( String dn, Map<String, String[]> attributeValues );

	/**
	 * Searches for accounts that match the given criteria.
	 *
	 * @param isAndSearch if true, only include accounts that match ALL of the criteria; if false, include ANY
	 * @param criteria specification of the criteria to be matched
	 * @param attributesToReturn names of attributes to return on the resulting query; if no values are specified, all attributes will be returned
	 * @return a result indicating whether the operation was a success and the result set
	 */
	LdapResult searchAccounts( boolean isAndSearch, final List<LdapSearchCriteria> criteria, final String... attributesToReturn );

	LdapResult resetPassword( String username, String password );

	LdapResult resetForgottenPassword( String username, String password );

	LdapAccount getUserWithSystemAccount( String username, final List<String> attributesToReturn ) throws LDAPException;

}
