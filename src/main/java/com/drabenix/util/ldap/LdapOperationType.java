/*
 * Selects which single LDAP call LdapOperationRetryConnection runs and retries.
 */
package com.drabenix.util.ldap;

public enum LdapOperationType {
	Bind, GetEntryAllAttribute, GetEntryWithAttribute, Search, ModifySingleAttribute, ModifyMultipleAttributes, BindWithAdmin
}
