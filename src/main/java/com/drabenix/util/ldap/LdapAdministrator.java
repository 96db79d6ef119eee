package com.drabenix.util.ldap;

import java.util.Map;

/**
 * The purpose of this LDAP <code>Administrator</code> is to provide
 * administration functionallity for an LDAP source. The operations provided are
 * for basic CRUD operations.
 */
public interface LdapAdministrator {
	/**
	 * Creates the given <code>entries</code> in the LDAP source. The
	 * <code>entries</code> have the <code>baseDN</code> set as the base location
	 * in the directory where the <code>entries</code> will be added.
	 * <code>entries</code> is a map of the objects to be created keyed by their
	 * <code>dn</code>.
	 * 
	 * @param baseDn
	 *            The location of the directory to set as the parent of each
	 *            <code>dn</code>.
	 * @param entries
	 *            The entries to be created in the directory. Key is the
	 *            'distinhuished name' of the entry and the value is the set of
	 *            the entry's attributes (key is the attribute name and value is
	 *            the set of values for the attribute.)
	 * @throws IllegalArgumentException
	 *             The given parameters are <code>null</code> or empty.
	 * 
	 * @throws LdapAdministrationException
	 *             When attempting to perform an operation on the LDAP.
	 */
	void create(String baseDn, Map<String, String[]> entries)
			throws LdapAdministrationException;

	/**
	 * Updates the given <code>entries</code> in the LDAP source. The
	 * <code>entries</code> have the <code>baseDN</code> set as the base location
	 * in the directory where the <code>entries</code> will be replaced.
	 * <code>entries</code> is a map of the objects to be updated keyed by their
	 * <code>dn</code>.
	 * 
	 * @param baseDn
	 *            The location of the directory to set as the parent of each
	 *            <code>dn</code>.
	 * @param entries
	 *            The entries to be updated in the directory. Key is the
	 *            'distinhuished name' of the entry and the value is the set of
	 *            the entry's attributes (key is the attribute name and value is
	 *            the set of values for the attribute.)
	 * @throws IllegalArgumentException
	 *             The given parameters are <code>null</code> or empty.
	 * @throws LdapAdministrationException
	 *             When attempting to perform an operation on the LDAP.
	 */
	void update(String baseDn, Map<String, String[]> entries)
			throws LdapAdministrationException;

	/**
	 * Updates the given <code>user</code> entries in the LDAP source. The
	 * <code>users</code> have the <code>baseDN</code> set as the base location
	 * in the directory where the <code>users</code> will be replaced.
	 * <code>users</code> is a map of the objects to be updated keyed by their
	 * <code>dn</code>.
	 * 
	 * @param baseDn
	 *            The location of the directory to set as the parent of each
	 *            <code>dn</code>.
	 * @param users
	 *            The user entries to be updated in the directory. Key is the
	 *            'distinhuished name' of the user's entry and the value is the
	 *            set of the user entry's attributes (key is the attribute name
	 *            and value is the set of values for the attribute.)
	 * @throws IllegalArgumentException
	 *             The given parameters are <code>null</code> or empty.
	 * @throws LdapAdministrationException
	 *             When attempting to perform an operation on the LDAP.
	 */
	public void updateUser(String baseDn, Map<String, String[]> users)
			throws LdapAdministrationException;

	/**
	 * Deletes the entry specified by the given <code>distinguishedName</code>
	 * from the LDAP source.
	 * 
	 * @param distinguishedName
	 *            The 'distinguished name' of the entry to delete from the LDAP
	 *            source.
	 * @throws IllegalArgumentException
	 *             The given parameters are <code>null</code> or empty.
	 * @throws LdapAdministrationException
	 *             When attempting to perform an operation on the LDAP.
	 */
	void delete(String distinguishedName) throws LdapAdministrationException;

	/**
	 * Deletes the given <code>attributes</code> from the entry specified by the
	 * given <code>distinguishedName</code> from the LDAP source.
	 * 
	 * @param distinguishedName
	 *            The 'distinguished name' of the entry having the
	 *            <code>attributes</code> to delete from the LDAP source.
	 * @param attributes
	 *            The attributes to delete from the entry.
	 * @throws IllegalArgumentException
	 *             The given parameters are <code>null</code> or empty.
	 * @throws LdapAdministrationException
	 *             When attempting to perform an operation on the LDAP.
	 */
	void delete(String distinguishedName, String... attributes)
			throws LdapAdministrationException;
}
