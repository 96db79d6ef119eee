/*
 * Exercises LdapOperation end to end against the directory from TestDirectory, as library callers
 * do. All tests share one operation, built once after accounts are seeded in each password-policy
 * state. addPerson's third argument is the age of the password in hours; comparing it with
 * MAX_AGE_HOURS puts each account before, just past or well past expiry. Outcomes are read through
 * LdapResult's result code, detail code and predicates, and directory state is read straight from
 * SERVER.
 */
package com.drabenix.util.ldap;

import static com.drabenix.util.ldap.TestDirectory.PEOPLE;
import static com.drabenix.util.ldap.TestDirectory.POLICY;
import static com.drabenix.util.ldap.TestDirectory.SERVER;
import static com.drabenix.util.ldap.TestDirectory.addPerson;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The account operations through LdapOperationFactory.create(), as a caller of the library uses it.
 */
public class LdapOperationTest {
	/** The default policy's pwdMaxAge, 3650 days, in hours. */
	private static final long MAX_AGE_HOURS = 3650 * 24;

	private static LdapOperation operation;

	@BeforeClass
	public static void createOperation() throws Exception {
		TestDirectory.start();
		// Changed 3650 days minus 132 hours ago, so 5 days 12 hours remain; this is reported as 5
		// days to expiry, so the half day is dropped.
		addPerson("expiring", "pw", MAX_AGE_HOURS - 5 * 24 - 12);
		// One day past the maximum age with no grace logins recorded, so login still succeeds as a
		// grace login.
		addPerson("grace", "pw", MAX_AGE_HOURS + 24);
		// Also a day past the maximum age, but with two grace uses already recorded, which the
		// test expects to end in PasswordExpired.
		addPerson("expired", "pw", MAX_AGE_HOURS + 24, "pwdGraceUseTime: " + TestDirectory.generalizedTime(2),
				"pwdGraceUseTime: " + TestDirectory.generalizedTime(1));
		// pwdReset TRUE lets the bind succeed but marks the result PasswordResetRequired.
		addPerson("mustreset", "pw", 0, "pwdReset: TRUE");
		addPerson("locked", "pw", 0, "pwdAccountLockedTime: " + TestDirectory.generalizedTime(1));
		// Built last, so every seeded account exists before any test uses the shared instance.
		operation = LdapOperationFactory.create();
	}

	@Test
	public void factoryBindsAsAdminAndGetsAnAccountById() {
		// Takes only a uid and needs no user password, yet must return the DN and the attributes.
		LdapResult result = operation.getAccountById("jdoe");
		assertEquals(LdapResultCode.Success, result.getResultCode());
		assertEquals("uid=jdoe," + PEOPLE, result.getAccount().getDn());
		assertArrayEquals(new String[] { "jdoe@example.com" }, result.getAccount().getAttributes().get("mail"));
	}

	@Test
	public void authenticateBindsAsTheUserAndReturnsTheAccount() {
		LdapResult result = operation.authenticate("jdoe", "jdoe-secret");
		assertTrue(result.isSuccess());
		assertEquals("uid=jdoe," + PEOPLE, result.getAccount().getDn());

		// A list of attribute names limits the returned map to exactly those keys.
		result = operation.authenticate("jdoe", "jdoe-secret", Arrays.asList("mail"));
		assertEquals(Collections.singleton("mail"), result.getAccount().getAttributes().keySet());
	}

	@Test
	public void wrongOrUnknownCredentialsAreInvalidCredentials() {
		assertTrue(operation.authenticate("jdoe", "wrong").isCredentialsViolation());
		// An unknown uid gives the same credentials violation as a wrong password, so callers
		// cannot tell the two apart.
		assertTrue(operation.authenticate("nobody", "jdoe-secret").isCredentialsViolation());
		assertTrue(operation.authenticateWithStatus("jdoe", "wrong", null).isCredentialsViolation());
	}

	@Test
	public void anEmptyUidOrPasswordIsRefusedByName() {
		try {
			operation.authenticate("", "");
			fail("empty uid and password were accepted");
		} catch (IllegalArgumentException e) {
			// With both arguments empty, one message names both, uid first, joined by \r\n.
			assertEquals("Argument [uid] is not permitted to be empty.\r\n"
					+ "Argument [password] is not permitted to be empty.", e.getMessage());
		}
	}

	@Test
	public void authenticateAndGetAttributesReportsEachPasswordPolicyState() {
		LdapResult result = operation.authenticateAndGetAttributes("expiring", "pw", null);
		assertTrue(result.isSuccess());
		assertEquals(LdapResultCode.PasswordExpiring, result.getDetailCode());
		assertEquals(5, result.getAccount().getNumberOfDaysToExpire());

		result = operation.authenticateAndGetAttributes("grace", "pw", null);
		assertTrue(result.isSuccess());
		assertEquals(LdapResultCode.GraceLogin, result.getDetailCode());

		assertTrue(operation.authenticateAndGetAttributes("expired", "pw", null).isPasswordExpired());

		result = operation.authenticateAndGetAttributes("mustreset", "pw", null);
		assertTrue(result.isSuccess());
		assertEquals(LdapResultCode.PasswordResetRequired, result.getDetailCode());
		assertEquals("uid=mustreset," + PEOPLE, result.getAccount().getDn());

		// A locked account with a wrong password reports the lock, not invalid credentials.
		assertTrue(operation.authenticateAndGetAttributes("locked", "wrong", null).isAccountLocked());

		result = operation.authenticateAndGetAttributes("jdoe", "jdoe-secret", null);
		// An account in no special state has Success as its detail code too.
		assertEquals(LdapResultCode.Success, result.getDetailCode());
	}

	@Test
	public void aPolicyWithoutMaxAgeOrAPasswordNeverChangedDoesNotExpire() throws Exception {
		// A policy with pwdMaxAge 0 sets no maximum age, so no expiry detail appears even though
		// pwdExpireWarning is set.
		SERVER.add("dn: cn=noexpiry,ou=policies,dc=example,dc=com", "objectClass: pwdPolicy", "cn: noexpiry",
				"pwdMaxAge: 0", "pwdExpireWarning: 604800");
		String dn = addPerson("ageless", "pw", 0);
		SERVER.modify("dn: " + dn, "changetype: modify", "replace: pwdPolicySubentry",
				"pwdPolicySubentry: cn=noexpiry,ou=policies,dc=example,dc=com");
		LdapResult result = operation.authenticateAndGetAttributes("ageless", "pw", null);
		assertTrue(result.isSuccess());
		assertEquals(LdapResultCode.Success, result.getDetailCode());

		dn = addPerson("neverchanged", "pw", 0);
		// Without pwdChangedTime the account must still log in as plain Success, and a wrong
		// password must still fail.
		SERVER.modify("dn: " + dn, "changetype: modify", "delete: pwdChangedTime");
		result = operation.authenticateAndGetAttributes("neverchanged", "pw", null);
		assertTrue(result.isSuccess());
		assertEquals(LdapResultCode.Success, result.getDetailCode());
		assertTrue(operation.authenticateAndGetAttributes("neverchanged", "wrong", null).isCredentialsViolation());
	}

	@Test
	public void authenticateWithStatusFailsAnAccountThatIsNotActive() {
		assertTrue(operation.authenticateWithStatus("jdoe", "jdoe-secret", null).isSuccess());
		// bjones has the right password but is not active, and authenticateWithStatus fails it for
		// that.
		assertTrue(operation.authenticateWithStatus("bjones", "bjones-secret", null).isAccountInactive());
	}

	@Test
	public void changePasswordChecksTheCurrentOneAndSetsTheNewOne() throws Exception {
		addPerson("changer", "old-pw", 0);
		// A wrong current password must refuse the change; the later logins show that only the
		// call with the right password set new-pw.
		assertTrue(operation.changePassword("changer", "wrong", "new-pw").isCredentialsViolation());
		assertTrue(operation.changePassword("changer", "old-pw", "new-pw").isSuccess());
		assertTrue(operation.authenticate("changer", "new-pw").isSuccess());
		assertTrue(operation.authenticate("changer", "old-pw").isCredentialsViolation());
	}

	@Test
	public void changePasswordWithAuthenticateChecksPolicyAndStatusFirst() throws Exception {
		addPerson("inactivechanger", "old-pw", 0);
		// active is set to FALSE directly on the server, so the status check must refuse the
		// change before the password is touched.
		SERVER.modify("dn: uid=inactivechanger," + PEOPLE, "changetype: modify", "replace: active", "active: FALSE");
		assertTrue(operation.changePasswordWithAuthenticate("inactivechanger", "old-pw", "new-pw").isAccountInactive());

		addPerson("activechanger", "old-pw", 0);
		assertTrue(operation.changePasswordWithAuthenticate("activechanger", "old-pw", "new-pw").isSuccess());
		assertTrue(operation.authenticate("activechanger", "new-pw").isSuccess());
	}

	@Test
	public void createAccountAddsTheDefaultPolicyAndRefusesAnExistingDn() throws Exception {
		String dn = "uid=created," + PEOPLE;
		Map<String, String[]> attributes = new HashMap<>();
		attributes.put("uid", new String[] { "created" });
		attributes.put("userPassword", new String[] { "pw" });
		assertTrue(operation.createAccount(dn, attributes).isSuccess());
		// The default policy DN from the config file is added as pwdPolicySubentry even though the
		// caller did not pass it.
		assertEquals(POLICY, SERVER.getEntry(dn).getAttributeValue("pwdPolicySubentry"));

		// Creating the same DN again gives a result with detail AccountAlreadyExists, not an
		// exception.
		assertEquals(LdapResultCode.AccountAlreadyExists, operation.createAccount(dn, attributes).getDetailCode());
	}

	@Test
	public void updateAccountUpdatesAnExistingAccountOnly() throws Exception {
		String dn = addPerson("updated", "pw", 0);
		Map<String, String[]> attributes = new HashMap<>();
		attributes.put("mail", new String[] { "updated@example.com" });
		assertTrue(operation.updateAccount(dn, attributes).isSuccess());
		assertEquals("updated@example.com", SERVER.getEntry(dn).getAttributeValue("mail"));

		// A missing DN reports NoSuchObject instead of being created.
		assertEquals(LdapResultCode.NoSuchObject,
				operation.updateAccount("uid=missing," + PEOPLE, attributes).getDetailCode());
	}

	@Test
	public void createdAndUpdatedAccountsLeaveTheOperationUsableAfterACollection() throws Exception {
		// A new operation rather than the shared one, so only this instance goes through the
		// collection below.
		LdapOperation ownOperation = LdapOperationFactory.create();
		String dn = "uid=collected," + PEOPLE;
		Map<String, String[]> attributes = new HashMap<>();
		attributes.put("objectClass", new String[] { "inetOrgPerson" });
		attributes.put("uid", new String[] { "collected" });
		attributes.put("userPassword", new String[] { "pw" });
		attributes.put("pwdChangedTime", new String[] { TestDirectory.generalizedTime(0) });
		assertTrue(ownOperation.createAccount(dn, attributes).isSuccess());
		attributes.clear();
		attributes.put("mail", new String[] { "collected@example.com" });
		assertTrue(ownOperation.updateAccount(dn, attributes).isSuccess());

		// Garbage collection and finalization are requested between the writes and the reads; the
		// same instance must still authenticate and read afterwards.
		System.gc();
		System.runFinalization();

		assertTrue(ownOperation.authenticateAndGetAttributes("collected", "pw", null).isSuccess());
		assertTrue(ownOperation.getAccountById("collected").isSuccess());
	}

	@Test
	public void searchAccountsMatchesAllOrAnyCriteriaWithinTheSearchLimit() {
		LdapSearchCriteria jdoe = new LdapSearchCriteria("uid", "jdoe");
		LdapSearchCriteria smithPrefix = new LdapSearchCriteria("sn", "Smi", false);
		// With false any criterion may match: jdoe by uid, plus every sn starting with Smi, which
		// the results show the false flag matches as a prefix.
		assertEquals(Arrays.asList("asmith", "jdoe"),
				uids(operation.searchAccounts(false, Arrays.asList(jdoe, smithPrefix))));
		assertEquals(Arrays.asList("jdoe"),
				uids(operation.searchAccounts(true, Arrays.asList(jdoe, new LdapSearchCriteria("sn", "D", false)))));

		// Requiring all criteria, jdoe and the Smi prefix match nobody, and an empty search is
		// reported as NoResultsReturned.
		LdapResult result = operation.searchAccounts(true, Arrays.asList(jdoe, smithPrefix));
		assertEquals(LdapResultCode.NoResultsReturned, result.getDetailCode());

		// More people than ldap.maxSearchResults (5) match.
		result = operation.searchAccounts(true, Arrays.asList(new LdapSearchCriteria("objectClass", "inetOrgPerson")));
		// Going over the limit does not throw; it shows up as SizeLimitExceeded in the detail
		// code.
		assertEquals(LdapResultCode.SizeLimitExceeded, result.getDetailCode());
	}

	@Test
	public void resetPasswordMakesTheUserChangeIt() throws Exception {
		addPerson("reset", "old-pw", 0);
		assertTrue(operation.resetPassword("reset", "new-pw").isSuccess());
		LdapResult result = operation.authenticateAndGetAttributes("reset", "new-pw", null);
		// After resetPassword the new password logs in, but the result asks for a change.
		assertEquals(LdapResultCode.PasswordResetRequired, result.getDetailCode());
	}

	@Test
	public void resetForgottenPasswordDoesNotMakeTheUserChangeIt() throws Exception {
		String dn = addPerson("forgot", "old-pw", 0);
		assertTrue(operation.resetForgottenPassword("forgot", "new-pw").isSuccess());
		LdapResult result = operation.authenticateAndGetAttributes("forgot", "new-pw", null);
		assertEquals(LdapResultCode.Success, result.getDetailCode());
		// resetForgottenPassword must leave no pwdReset attribute on the entry.
		assertFalse(SERVER.getEntry(dn).hasAttribute("pwdReset"));
	}

	@Test
	public void getUserWithSystemAccountReadsTheUserAsTheAdmin() throws Exception {
		// Only uid and cn are requested; getUid must still be filled, besides the attribute map.
		LdapAccount account = operation.getUserWithSystemAccount("jdoe", Arrays.asList("uid", "cn"));
		assertEquals("jdoe", account.getUid());
		assertArrayEquals(new String[] { "John Doe" }, account.getAttributes().get("cn"));
	}

	/**
	 * Fails unless the search succeeded, then sorts the uids so that comparisons do not depend on
	 * the order the server returns.
	 */
	private static List<String> uids(LdapResult result) {
		assertTrue(result.isSuccess());
		List<String> uids = new ArrayList<>();
		for (LdapAccount account : result.getSearchResultAccounts()) {
			uids.add(account.getUid());
		}
		Collections.sort(uids);
		return uids;
	}
}
