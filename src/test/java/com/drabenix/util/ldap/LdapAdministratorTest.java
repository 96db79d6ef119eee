/*
 * Drives LdapAdministrator against the directory started by TestDirectory and checks each change
 * by reading the entry straight from SERVER rather than through the library. One administrator is
 * built for the whole class after the directory starts. Each test works on a uid of its own, so no
 * test depends on entries that another one changes.
 */
package com.drabenix.util.ldap;

import static com.drabenix.util.ldap.TestDirectory.PEOPLE;
import static com.drabenix.util.ldap.TestDirectory.SERVER;
import static com.drabenix.util.ldap.TestDirectory.addPerson;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The administration operations through LdapAdministratorFactory.create(), which reads the System
 * properties.
 */
public class LdapAdministratorTest {

	private static LdapAdministrator administrator;

	@BeforeClass
	public static void createAdministrator() throws Exception {
		// The directory must be running first, since the factory connects while it builds the
		// administrator.
		TestDirectory.start();
		administrator = LdapAdministratorFactory.create();
	}

	@Test
	public void createAddsAnEntryAndUpdatesAnExistingOne() throws Exception {
		String dn = "uid=admincreated," + PEOPLE;
		administrator.create(dn, attributes("objectClass", "inetOrgPerson", "cn", "First"));
		assertEquals("First", SERVER.getEntry(dn).getAttributeValue("cn"));

		// A second create on an existing DN must overwrite cn rather than fail, and objectClass
		// need not be passed again.
		administrator.create(dn, attributes("cn", "Second"));
		assertEquals("Second", SERVER.getEntry(dn).getAttributeValue("cn"));
	}

	@Test
	public void updateReplacesAddsAndDeletesAttributes() throws Exception {
		String dn = addPerson("adminupdated", "pw", 0, "mail: old@example.com");
		Map<String, String[]> attributes = attributes("cn", "Replaced", "title", "Added");
		// An empty value array removes the attribute, so mail is deleted while cn is replaced and
		// title added in the same call.
		attributes.put("mail", new String[0]);
		administrator.update(dn, attributes);

		Entry entry = SERVER.getEntry(dn);
		assertEquals("Replaced", entry.getAttributeValue("cn"));
		assertEquals("Added", entry.getAttributeValue("title"));
		assertFalse(entry.hasAttribute("mail"));
	}

	@Test
	public void updateUserUpdatesAnExistingEntryOnly() throws Exception {
		String dn = addPerson("adminuserupdated", "pw", 0);
		Map<String, String[]> attributes = attributes("mail", "new@example.com");
		attributes.put("title", new String[0]);
		administrator.updateUser(dn, attributes);
		assertEquals("new@example.com", SERVER.getEntry(dn).getAttributeValue("mail"));

		try {
			// A missing DN is reported as LdapAdministrationException wrapping the LDAPException,
			// whose code is NO_SUCH_OBJECT; updateUser does not create the entry.
			administrator.updateUser("uid=missing," + PEOPLE, attributes);
			fail("a missing entry was updated");
		} catch (LdapAdministrationException e) {
			assertEquals(ResultCode.NO_SUCH_OBJECT, e.getLDAPException().getResultCode());
		}
	}

	@Test
	public void deleteRemovesAnEntryAndAnEntryAlreadyGoneIsNoError() throws Exception {
		String dn = addPerson("admindeleted", "pw", 0);
		administrator.delete(dn);
		assertNull(SERVER.getEntry(dn));
		// Deleting the same DN a second time must return without throwing.
		administrator.delete(dn);
	}

	@Test
	public void deleteAttributesRemovesOnlyThoseAttributes() throws Exception {
		String dn = addPerson("adminattributesdeleted", "pw", 0, "mail: m@example.com", "title: t");
		// description is not on the entry: there is nothing of it to delete.
		administrator.delete(dn, "mail", "description", "title");
		Entry entry = SERVER.getEntry(dn);
		assertFalse(entry.hasAttribute("mail"));
		assertFalse(entry.hasAttribute("title"));
		// cn, which addPerson sets to the uid, must survive the attribute delete.
		assertArrayEquals(new String[] { "adminattributesdeleted" }, entry.getAttributeValues("cn"));
	}

	/**
	 * Builds an ordered map from alternating names and values, with one value per name: (cn,
	 * First, title, T) gives {cn=[First], title=[T]}. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private static Map<String, String[]> attributes(String... namesAndValues) {
		Map<String, String[]> attributes = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			attributes.put(namesAndValues[i], new String[] { namesAndValues[i + 1] });
		}
		return attributes;
	}
}
