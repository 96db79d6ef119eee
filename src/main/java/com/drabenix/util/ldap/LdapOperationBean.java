/*
 * Groups all the inputs and outputs of one account operation in a single object that can be handed
 * to the retrying connection and read back afterwards: DN and password, bind request and result,
 * attributes to return, search request, result and entry, one or several modifications, and a
 * plain LDAP result. The bean sets nothing itself. Every field starts null and holds exactly the
 * reference passed to its setter, and getters return that reference, so the lists are shared with
 * the caller rather than held apart.
 */
package com.drabenix.util.ldap;

import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.List;

/**
 * Holds the inputs and the result of one operation run by
 * {@link LdapOperationRetryConnection}.
 */
public class LdapOperationBean {

	private String dn;
	private String password;
	private BindRequest bindRequest;
	private BindResult bindResult;
	/**
	 * Both null and an empty list can be stored here, and the bean does not tell them apart; what
	 * each one means is left to the code that reads it.
	 */
	private List<String> attributesToReturn;
	private SearchRequest searchRequest;
	private SearchResult searchResult;
	private SearchResultEntry searchResultEntry;
	/**
	 * A single modification and a list of modifications are separate fields. Setting one leaves
	 * the other as it was, so a reader must know which one the operation filled in.
	 */
	private Modification modification;
	private List<Modification> modifications;
	private LDAPResult ldapResult;

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public BindRequest getBindRequest() {
		return bindRequest;
	}

	public void setBindRequest(BindRequest bindRequest) {
		this.bindRequest = bindRequest;
	}

	public BindResult getBindResult() {
		return bindResult;
	}

	public void setBindResult(BindResult bindResult) {
		this.bindResult = bindResult;
	}

	public List<String> getAttributesToReturn() {
		return attributesToReturn;
	}

	public void setAttributesToReturn(List<String> attributesToReturn) {
		this.attributesToReturn = attributesToReturn;
	}

	public SearchRequest getSearchRequest() {
		return searchRequest;
	}

	public void setSearchRequest(SearchRequest searchRequest) {
		this.searchRequest = searchRequest;
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	public void setSearchResult(SearchResult searchResult) {
		this.searchResult = searchResult;
	}

	public SearchResultEntry getSearchResultEntry() {
		return searchResultEntry;
	}

	public void setSearchResultEntry(SearchResultEntry searchResultEntry) {
		this.searchResultEntry = searchResultEntry;
	}

	public Modification getModification() {
		return modification;
	}

	public void setModification(Modification modification) {
		this.modification = modification;
	}

	public List<Modification> getModifications() {
		return modifications;
	}

	public void setModifications(List<Modification> modifications) {
		this.modifications = modifications;
	}

	public LDAPResult getLdapResult() {
		return ldapResult;
	}

	public void setLdapResult(LDAPResult ldapResult) {
		this.ldapResult = ldapResult;
	}
}
