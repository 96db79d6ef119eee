package com.drabenix.util;

import gnu.getopt.Getopt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.UUID;

/**
 * Program for using this <code>Crypter</code> utility from the command line.
 * To perform the program execute the following command:
 * <p>
 * <code>java -jar crypter-<the version>.jar [args...]</code>
 * </p>
 * where the possible command line arguments include:
 * <ul>
 * <li>"-e" -- This is the value being encrypted. Must be enclosed in quotes.</li>
 * <li>"-k" -- This is the key that the encrypted value will be stored
 * against.</li>
 * <li>"-p" -- This is an optional argument for specifying a property file. The
 * key-encrypted value pair will be saved to the provided property file. If not
 * provided, the key-encrypted value pair is saved to the default property file
 * in the current directory.</li>
 * </ul>
 * Example:
 * <p>
 * <code>java -jar crypter-<the version>.jar -e "the value" -k my.secret.key -p my.properties</code>
 * <p>
 * <code>java -jar crypter-<the version>.jar -e "the value" -k my.secret.key</code>
 */
public final class CrypterCLI {
	/**
	 * These letters serve both as Getopt option characters and as switch case labels, so they must
	 * stay distinct.
	 */
	private static final char ENCRYPT_COMMAND = 'e';
	private static final char KEY_COMMAND = 'k';
	private static final char PROPERTY_FILE_COMMAND = 'p';
	/**
	 * The option string for 'e', 'k', and 'p', each taking an argument.
	 */
	private static final String COMMANDS = ENCRYPT_COMMAND + ":" + KEY_COMMAND
			+ ":" + PROPERTY_FILE_COMMAND + ":";

	/**
	 * The default properties file path and name to be used if no properties
	 * file is provided through the property file command.
	 */
	private static final String DEFAULT_PROPERTIES_FILE = "default.properties";

	/**
	 * The usage instructions of how to run this program.
	 */
	private static final String USAGE = "\r\n"
			+ "\r\n"
			+ "Usage: java -jar crypter-<version>.jar [args...]"
			+ "\r\n"
			+ "where args include:"
			+ "\r\n"
			+ "\t-e \"<the value to be encrypted in quotes>\""
			+ "\r\n"
			+ "\t-k <the encrypted value key>"
			+ "\r\n"
			+ "\t[-p <the property file to store the encrypted value>] (defaults to "
			+ DEFAULT_PROPERTIES_FILE + " in the current directory.)"
			+ "\r\n" + "Examples:" + "\r\n"
			+ "\tjava -jar crypter-<version>.jar -e \"value "
			+ "to be encrypted in quotes\" -k my.secret.key -p " + DEFAULT_PROPERTIES_FILE
			+ "\r\n" + "\tjava -jar crypter-<version>.jar -e "
			+ "\"value to be encrypted in quotes\" -k my.secret.key" + "\r\n";

	/**
	 * main never lets an Exception escape and never calls System.exit. Missing arguments and
	 * failures print a stack trace and usage to standard out, and the run still ends normally.
	 */
	public static void main(String... args) {
		try {
			if (args.length == 0) {
				throw new Exception(
						"This program has required arguments. Please follow usage.");
			}
			// Declare variables to get command-line arguments.
			String propertyFile = null;
			String key = null;
			String valueToEncrypt = null;

			// Parse the command-line options.
			Getopt opt = new Getopt(CrypterCLI.class.getSimpleName(), args,
					COMMANDS);
			int c;

			// Loop over the options.
			while ((c = opt.getopt()) != -1) {
				// Getopt reports an unknown option, or one missing its argument, as a character
				// that falls to default. Usage is printed and parsing continues.
				switch (c) {
				case ENCRYPT_COMMAND:
					// Get the value to encrypt.
					valueToEncrypt = opt.getOptarg();
					break;
				case KEY_COMMAND:
					// Get the key that the encrypted value will be saved
					// against.
					key = opt.getOptarg();
					break;
				case PROPERTY_FILE_COMMAND:
					// Get the name of the property file that the key-encrypted
					// value pair will be written out to.
					propertyFile = opt.getOptarg();
					break;
				default:
					printUsage();
				}
			}
			// Both -e and -k must be non-empty. -p may be absent, and then null is passed on. A
			// repeated option keeps its last value.
			if (isNotEmpty(valueToEncrypt) && isNotEmpty(key)) {
				logMessage("Encrypting value...");
				encrypt(valueToEncrypt, key, propertyFile);
				logMessage("Encrypted value.");
			} else {
				printUsage();
			}
		} catch (Exception e) {
			printUsage(e);
		}
	}

	/**
	 * Prints the program's usage instructions to standard out.
	 */
	private static void printUsage() {
		logMessage(USAGE);
	}

	/**
	 * Prints the stack trace of the given exception and the program's usage
	 * instructions to standard out.
	 */
	private static void printUsage(Exception e) {
		e.printStackTrace(System.out);
		logMessage(USAGE);
	}

	/**
	 * <p>
	 * Encrypts the value given. A random <code>java.util.UUID</code> is created
	 * as the password for performing the encryption. The encrypted value is
	 * saved to the given property file using the given key twice. The first will
	 * be the encrypted value itself. The second is the key with the ".uuid"
	 * appended. This '.uuid' key-value entry stores the password used to perform
	 * the encryption. Therefore, if someone wished to decrypt the encrypted value
	 * stored in the key-value entry with the key <code>foo.baz</code> from the
	 * property file <code>foo.properties</code>, values with keys
	 * <code>foo.baz</code> and <code>foo.baz.uuid</code> are both obtained. The
	 * UUID value obtained from the <code>foo.baz.uuid</code> entry is then used
	 * to decrypt the <code>foo.baz</code> entry.
	 * </p>
	 * <p>
	 * If a null property file is given, then a default properties named
	 * {@link CrypterCLI#DEFAULT_PROPERTIES_FILE} is searched for in the current
	 * directory. If that default property file is not found in the current
	 * directory, a default properties file is created in the current directory
	 * and used to store the key-value entry.
	 * </p>
	 * 
	 * @param valueToEncrypt
	 *            The value to encrypt.
	 * @param key
	 *            The key to store the value by, after encrypting it.
	 * @param propertyFile
	 *            The property file to write the key-encrypted value pair to.
	 * @throws Exception
	 *             Error encountered with loading or writing to file, or
	 *             encrypting value.
	 */
	private static void encrypt(String valueToEncrypt, String key,
			String propertyFile) throws Exception {
		// Each run draws a fresh random UUID as the password. Re-encrypting under the same key
		// overwrites both the value and its ".uuid" entry.
		String uuid = UUID.randomUUID().toString();
		Crypter crypt = new Crypter();
		String encryptedValue = crypt.encrypt(valueToEncrypt, uuid);
		String propertyFilePath = propertyFile;
		Properties properties = new Properties();
		if (CrypterCLI.isNotEmpty(propertyFilePath)) {
			File propertiesFile = new File(propertyFilePath);
			// A missing file is created first so the FileInputStream below can open it. Parent
			// directories are not created.
			if (!propertiesFile.exists()) {
				boolean created = propertiesFile.createNewFile();
				logMessage(
						"\tProperty file [{0}] was not found. Created [{0}] in the current directory.",
						propertyFilePath, created);
			}
		} else {
			logMessage("\tNo property file specified.");
			propertyFilePath = DEFAULT_PROPERTIES_FILE;
			File defaultPropertiesFile = new File(propertyFilePath);
			if (defaultPropertiesFile.exists()) {
				logMessage("\t\tLoaded [{0}] from the current directory.",
						propertyFilePath);
			} else {
				boolean created = defaultPropertiesFile.createNewFile();
				logMessage("\t\tCreated [{0}] in the current directory.",
						propertyFilePath, created);
			}
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			logMessage("\tLoading properties file [{0}]...", propertyFilePath);
			fis = new FileInputStream(propertyFilePath);
			// Existing entries are loaded first so they survive. The whole file is then rewritten
			// with every entry.
			properties.load(fis);
			logMessage("\tLoaded properties file [{0}].", propertyFilePath);
			logMessage("\tSetting key [{0}] value...", key);
			properties.setProperty(key, encryptedValue);
			logMessage("\tSet key [{0}] value.", key);
			// The ".uuid" suffix is the lookup rule for readers. LdapAdministratorFactory reads
			// ldap.admin.password together with ldap.admin.password.uuid this way.
			properties.setProperty(key + ".uuid", uuid);
			logMessage("\tWriting out properties file [{0}]...",
					propertyFilePath);
			fos = new FileOutputStream(propertyFilePath);
			// With a null comment, store writes only its timestamp header. Comments and entry
			// order from the loaded file are not kept.
			properties.store(fos, null);
			logMessage("\tWrote out properties file [{0}].", propertyFilePath);
		} finally {
			// Each stream is closed in its own try, so a failure closing the input still lets the
			// output be closed.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ioe) {
				logMessage(ioe.getMessage());
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ioe) {
				logMessage(ioe.getMessage());
			}
		}
	}

	/**
	 * Logs the given messages to standard out.
	 * 
	 * @param message
	 *            The message to log.
	 * @param args
	 *            Optional arguments to inject into the message.
	 */
	private static void logMessage(String message, Object... args) {
		// Every message goes through MessageFormat, even when there are no args. A single quote,
		// for example in "can't" or in a logged exception message, is taken as quoting and
		// dropped. Extra args beyond the placeholders are ignored.
		System.out.println(MessageFormat.format(message, args));
	}

	/**
	 * Hidden constructor.
	 */
	private CrypterCLI() {
	}

	/**
	 * Unlike ArgumentValidator, this treats a whitespace-only value as not empty.
	 */
	private static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}
}
