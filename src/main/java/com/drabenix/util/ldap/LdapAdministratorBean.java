/*
 * Carries a DN, an entry, a list of modifications, a search result entry and an LDAP result
 * between a caller and the retrying administrator connection, with no logic of its own. Every
 * field starts null. Each setter stores the reference it is given, and each getter returns that
 * same reference, so the modifications list is shared with whoever set it.
 */
package com.drabenix.util.ldap;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.List;

/**
 * Holds the inputs and the result of one operation run by
 * {@link LdapAdministratorRetryConnection}.
 */
public class LdapAdministratorBean {

	private String dn;
	private Entry entry;
	private List<Modification> modifications;
	private SearchResultEntry searchResultEntry;
	/**
	 * Stays null until a result is set, so a reader must check it before use.
	 */
	private LDAPResult ldapResult;

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public Entry getEntry() {
		return entry;
	}

	public void setEntry(Entry entry) {
		this.entry = entry;
	}

	public List<Modification> getModifications() {
		return modifications;
	}

	public void setModifications(List<Modification> modifications) {
		this.modifications = modifications;
	}

	public SearchResultEntry getSearchResultEntry() {
		return searchResultEntry;
	}

	public void setSearchResultEntry(SearchResultEntry searchResultEntry) {
		this.searchResultEntry = searchResultEntry;
	}

	public LDAPResult getLdapResult() {
		return ldapResult;
	}

	public void setLdapResult(LDAPResult ldapResult) {
		this.ldapResult = ldapResult;
	}
}
