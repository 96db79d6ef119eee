/*
 * Round-trips a value through Crypter with one key and expects
 * EncryptionOperationNotPossibleException when another key is used. Both encrypt and decrypt must
 * throw IllegalArgumentException when the text or the key is null or empty.
 */
package com.drabenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.Test;

public class CrypterTest {

	private final Crypter crypter = new Crypter();

	@Test
	public void decryptsWithTheKeyItWasEncryptedWith() {
		String encrypted = crypter.encrypt("s3cret value", "the key");
		assertEquals("s3cret value", crypter.decrypt(encrypted, "the key"));
		try {
			crypter.decrypt(encrypted, "another key");
			fail("another key decrypted the text");
		} catch (EncryptionOperationNotPossibleException expected) {
		}
	}

	@Test
	public void refusesNullOrEmptyTextOrKey() {
		// Every pair goes to both methods, so decrypt must refuse plain or empty input through the
		// argument check before any decryption is tried.
		String[][] arguments = { { "", "key" }, { "text", "" }, { null, "key" }, { "text", null } };
		for (String[] argument : arguments) {
			try {
				crypter.encrypt(argument[0], argument[1]);
				fail("encrypt accepted " + argument[0] + ", " + argument[1]);
			} catch (IllegalArgumentException expected) {
			}
			try {
				crypter.decrypt(argument[0], argument[1]);
				fail("decrypt accepted " + argument[0] + ", " + argument[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
