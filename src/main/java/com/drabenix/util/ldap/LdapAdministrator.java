package com.drabenix.util.ldap;

import java.util.Map;

/**
 * The purpose of this LDAP <code>Administrator</code> is to provide
 * administration functionallity for an LDAP source. The operations provided are
 * for basic CRUD operations.
 */
public interface LdapAdministrator {
	/**
	 * Creates the entry with the given <code>dn</code> and
	 * <code>attributes</code> in the LDAP source.
	 * 
	 * @param dn
	 *            The 'distinguished name' of the entry to be created.
	 * @param attributes
	 *            The entry's attributes (key is the attribute name and value is
	 *            the set of values for the attribute.)
	 * @throws IllegalArgumentException
	 *             The given parameters are <code>null</code> or empty.
	 * 
	 * @throws LdapAdministrationException
	 *             When attempting to perform an operation on the LDAP.
	 */
	void create(String dn, Map<String, String[]> attributes)
			throws LdapAdministrationException;

	/**
	 * Updates the entry with the given <code>dn</code> in the LDAP source with
	 * the given <code>attributes</code>.
	 * 
	 * @param dn
	 *            The 'distinguished name' of the entry to be updated.
	 * @param attributes
	 *            The entry's attributes (key is the attribute name and value is
	 *            the set of values for the attribute.)
	 * @throws IllegalArgumentException
	 *             The given parameters are <code>null</code> or empty.
	 * @throws LdapAdministrationException
	 *             When attempting to perform an operation on the LDAP.
	 */
	void update(String dn, Map<String, String[]> attributes)
			throws LdapAdministrationException;

	/**
	 * Updates the user entry with the given <code>dn</code> in the LDAP source
	 * with the given <code>attributes</code>.
	 * 
	 * @param dn
	 *            The 'distinguished name' of the user's entry to be updated.
	 * @param attributes
	 *            The user entry's attributes (key is the attribute name and
	 *            value is the set of values for the attribute.)
	 * @throws IllegalArgumentException
	 *             The given parameters are <code>null</code> or empty.
	 * @throws LdapAdministrationException
	 *             When attempting to perform an operation on the LDAP.
	 */
	public void updateUser(String dn, Map<String, String[]> attributes)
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
