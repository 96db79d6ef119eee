/*
 * Checks the message that checkNotNullOrEmpty builds: every failing argument is reported in name
 * order on its own line, and a mismatch between the count of names and the count of values is
 * refused.
 */
package com.drabenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ArgumentValidatorTest {

	@Test
	public void namesEveryFailingArgumentInOneMessage() {
		try {
			ArgumentValidator.checkNotNullOrEmpty(new String[] { "uid", "ok", "password" }, null, "x", "");
			fail("null and empty arguments were accepted");
		} catch (IllegalArgumentException e) {
			// ok is absent because its value x passes; uid fails on null and password fails on
			// empty, and the two lines are joined by \r\n.
			assertEquals("Argument [uid] is not permitted to be null.\r\n"
					+ "Argument [password] is not permitted to be empty.", e.getMessage());
		}
		ArgumentValidator.checkNotNullOrEmpty("uid", "jdoe");
	}

	@Test
	public void refusesACountOfNamesThatDoesNotMatchTheValues() {
		try {
			ArgumentValidator.checkNotNullOrEmpty(new String[] { "uid", "password" }, "jdoe");
			fail("mismatched names and values were accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("Number of argument names does not match number of arguments.", e.getMessage());
		}
	}
}
