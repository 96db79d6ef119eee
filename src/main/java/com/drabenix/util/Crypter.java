package com.drabenix.util;

import org.jasypt.util.text.BasicTextEncryptor;

/**
 * A simple utility that wraps <code>org.jasypt.util.text.BasicTextEncryptor</code> such
 * that it is simpler to use and to enable later modifications if necessary.
 */
public class Crypter {
	
	/**
	 * Encrypts a string using the password provided.
	 * @param stringToEncrypt the string to encrypt
	 * @param key the key to encrypt the string with.
	 * @return the string resulting from encrypting with the password provided.
	 */
	public String encrypt(String stringToEncrypt, String key) {
		// A null or empty text or key fails here with IllegalArgumentException before any
		// encryptor is built.
		checkArgument(stringToEncrypt, key);
		
		// A new encryptor is built on every call, so Crypter holds no key or state between calls.
		BasicTextEncryptor encryptor = new BasicTextEncryptor();
		encryptor.setPassword(key);
		return encryptor.encrypt(stringToEncrypt);
	}
	
	/**
	 * Decrypts a string using the password provided.
	 * @param stringToDecrypt the string to decrypt
	 * @param key the key to decrypt the string with.
	 * @return the string resulting from decrypting with the password provided.
	 */
	public String decrypt(String stringToDecrypt, String key) {
		checkArgument(stringToDecrypt, key);
		
		BasicTextEncryptor encryptor = new BasicTextEncryptor();
		encryptor.setPassword(key);
		// Only the key that encrypt was given for this text recovers it.
		return encryptor.decrypt(stringToDecrypt);
	}
	
	/**
	 * Check that each string argument is populated.
	 * @param	args one or more arguments to check
	 */
	private void checkArgument(String... args) {
		// The first null or empty argument stops the call. Later ones are not examined.
		for(String arg : args) {
			if(arg == null || arg.length() == 0) {
				throw new IllegalArgumentException("Argument must not be null or empty.");
			}			
		}
	}
}
