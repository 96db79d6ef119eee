/*
 * Holds one attribute key and value for an LDAP search, plus a flag saying whether to match by
 * equality. The no-argument and two-argument constructors set that flag to true.
 */
package com.drabenix.util.ldap;

/**
 * Represents the search criteria for performing an LDAP search.
 * 
 */
public class LdapSearchCriteria {

  private String criteriaKey;

  private String criteriaValue;

  private transient boolean isEqualSearch;

  public LdapSearchCriteria() {
    //by default do 'equal' searches'
    isEqualSearch = true;
  }

  public LdapSearchCriteria(final String criteriaKey, final String criteriaValue) {
    this.criteriaKey = criteriaKey;
    this.criteriaValue = criteriaValue;
    //by default do 'equal' searches'
    isEqualSearch = true;
  }

  /**
   * This is the only constructor that lets a caller ask for a non-equality search, by passing
   * false.
   */
  public LdapSearchCriteria(final String criteriaKey, final String criteriaValue, final boolean isEqualSearch) {
    this.criteriaKey = criteriaKey;
    this.criteriaValue = criteriaValue;
    this.isEqualSearch = isEqualSearch;
  }

  public String getCriteriaKey() {
    return criteriaKey;
  }

  public void setCriteriaKey(final String criteriaKey) {
    this.criteriaKey = criteriaKey;
  }

  public String getCriteriaValue() {
    return criteriaValue;
  }

  public void setCriteriaValue(final String criteriaValue) {
    this.criteriaValue = criteriaValue;
  }

  public boolean isEqualitySearch() {
    return isEqualSearch;
  }
  
  public void setEqualitySearch(boolean isEqualSearch) {
    this.isEqualSearch = isEqualSearch;
  }

}
