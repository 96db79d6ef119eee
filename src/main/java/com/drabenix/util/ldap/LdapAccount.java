package com.drabenix.util.ldap;

import java.util.Map;

/**
 * An account read from the LDAP source: its uid, its 'distinguished name', its
 * attributes (key is the attribute name and value is the set of values for the
 * attribute) and the number of days until its password expires.
 */
public class LdapAccount {

	private String uid;
	private String dn;
	private Map<String, String[]> attributes;
	private int numberOfDaysToExpire;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public Map<String, String[]> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String[]> attributes) {
		this.attributes = attributes;
	}

	public int getNumberOfDaysToExpire() {
		return numberOfDaysToExpire;
	}

	public void setNumberOfDaysToExpire(int numberOfDaysToExpire) {
		this.numberOfDaysToExpire = numberOfDaysToExpire;
	}
}
