/*
 * Sets TestDirectory.answer to make the server reply with a chosen result code, and counts binds
 * and searches through BINDS and SEARCHES. Each counter is reset to zero just before the call it
 * measures. answer goes back to null after every test so later tests get normal replies.
 */
package com.drabenix.util.ldap;

import static com.drabenix.util.ldap.TestDirectory.BINDS;
import static com.drabenix.util.ldap.TestDirectory.PEOPLE;
import static com.drabenix.util.ldap.TestDirectory.SEARCHES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.unboundid.ldap.sdk.ResultCode;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With ldap.numberofretry=1, a server error is tried twice at the server, and any other
 * error once.
 */
public class RetryTest {

	private final List<LdapSearchCriteria> jdoe = Collections.singletonList(new LdapSearchCriteria("uid", "jdoe"));

	@BeforeClass
	public static void startDirectory() {
		TestDirectory.start();
	}

	@After
	public void answerNormally() {
		TestDirectory.answer = null;
	}

	@Test
	public void connectionsAreTriedOnceMoreWhenTheServerIsBusy() throws Exception {
		TestDirectory.answer = ResultCode.BUSY;
		BINDS.set(0);
		try {
			LdapOperationFactory.create();
			fail("a busy server gave a connection");
		} catch (LdapCreateOperationException expected) {
		}
		// Two binds, the first try and one retry, and then the factory throws
		// LdapCreateOperationException.
		assertEquals(2, BINDS.get());

		BINDS.set(0);
		try {
			LdapAdministratorFactory.create();
			fail("a busy server gave a connection");
		} catch (LdapCreateAdministratorException expected) {
		}
		assertEquals(2, BINDS.get());
	}

	@Test
	public void operationsAreTriedOnceMoreOnAServerErrorOnly() throws Exception {
		// Both are created before the server turns busy, since creating them binds.
		LdapOperation operation = LdapOperationFactory.create();
		LdapAdministrator administrator = LdapAdministratorFactory.create();

		TestDirectory.answer = ResultCode.BUSY;
		SEARCHES.set(0);
		// A busy search does not throw: after two searches the operation returns ServerBusy.
		assertEquals(LdapResultCode.ServerBusy, operation.searchAccounts(true, jdoe).getDetailCode());
		assertEquals(2, SEARCHES.get());

		SEARCHES.set(0);
		try {
			administrator.delete("uid=jdoe," + PEOPLE, "mail");
			fail("a busy server deleted attributes");
		} catch (LdapAdministrationException expected) {
		}
		// Deleting attributes also searches, and that busy search is retried once before
		// LdapAdministrationException is thrown.
		assertEquals(2, SEARCHES.get());

		TestDirectory.answer = ResultCode.UNWILLING_TO_PERFORM;
		SEARCHES.set(0);
		assertEquals(LdapResultCode.Failure, operation.searchAccounts(true, jdoe).getResultCode());
		// UNWILLING_TO_PERFORM is not retried: one search, and result code Failure.
		assertEquals(1, SEARCHES.get());
	}
}
