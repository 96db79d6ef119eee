/*
 * Checks LdapResult.convert. An LDAPException always sets result code Failure and maps its LDAP
 * code to a detail code as in the table, with OTHER falling to Unknown. An LDAPResult with SUCCESS
 * sets both codes to Success.
 */
package com.drabenix.util.ldap;

import static org.junit.Assert.assertEquals;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.ResultCode;

import org.junit.Test;

public class LdapResultTest {

	@Test
	public void mapsLdapResultCodesToDetailCodes() {
		Object[][] mappings = { { ResultCode.INVALID_CREDENTIALS, LdapResultCode.InvalidCredentials },
				{ ResultCode.CONSTRAINT_VIOLATION, LdapResultCode.ConstraintViolation },
				{ ResultCode.SERVER_DOWN, LdapResultCode.ServerUnavailable },
				{ ResultCode.REFERRAL, LdapResultCode.ServerUnavailable },
				{ ResultCode.BUSY, LdapResultCode.ServerBusy },
				{ ResultCode.TIME_LIMIT_EXCEEDED, LdapResultCode.OperationTimeout },
				{ ResultCode.TIMEOUT, LdapResultCode.OperationTimeout },
				{ ResultCode.ENTRY_ALREADY_EXISTS, LdapResultCode.AccountAlreadyExists },
				{ ResultCode.NO_RESULTS_RETURNED, LdapResultCode.NoResultsReturned },
				{ ResultCode.NO_SUCH_OBJECT, LdapResultCode.NoSuchObject },
				{ ResultCode.SIZE_LIMIT_EXCEEDED, LdapResultCode.SizeLimitExceeded },
				{ ResultCode.FILTER_ERROR, LdapResultCode.FilterError },
				{ ResultCode.OTHER, LdapResultCode.Unknown } };
		for (Object[] mapping : mappings) {
			LdapResult result = new LdapResult();
			result.convert(new LDAPException((ResultCode) mapping[0]));
			assertEquals(LdapResultCode.Failure, result.getResultCode());
			// The LDAP code's text is the failure message, so a failure names the row that broke.
			assertEquals(mapping[0].toString(), mapping[1], result.getDetailCode());
		}

		LdapResult result = new LdapResult();
		result.convert(new LDAPResult(1, ResultCode.SUCCESS));
		assertEquals(LdapResultCode.Success, result.getResultCode());
		assertEquals(LdapResultCode.Success, result.getDetailCode());

		// The same object is reused after a success, which shows that convert overwrites the
		// detail code. Passing true turns a constraint violation into AccountLocked instead of
		// ConstraintViolation.
		result.convert(new LDAPException(ResultCode.CONSTRAINT_VIOLATION), true);
		assertEquals(LdapResultCode.AccountLocked, result.getDetailCode());
	}
}
