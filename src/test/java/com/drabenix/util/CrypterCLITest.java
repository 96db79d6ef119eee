/*
 * Each test starts a separate Java process with the test classpath and CrypterCLI as main class,
 * in the temporary folder, so the default output file lands there. It then checks the written
 * properties by decrypting them with a new Crypter. The helper fails the test on any non-zero
 * exit, so even usage errors must exit 0.
 */
package com.drabenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CrypterCLI as its users do, in a JVM of its own started in a temporary working directory.
 */
public class CrypterCLITest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void encryptsIntoTheGivenFileCreatingItAndKeepingItsEntries() throws Exception {
		File file = new File(folder.getRoot(), "x.properties");
		// Two runs into the same file: the second must keep the first key's entry.
		run(folder.getRoot(), "-e", "first value", "-k", "other", "-p", file.getPath());
		run(folder.getRoot(), "-e", "s3cret value", "-k", "db.password", "-p", file.getPath());

		Properties properties = load(file);
		Crypter crypter = new Crypter();
		// Each key is stored beside a key.uuid entry, and that entry's value is the key passed to
		// decrypt.
		assertEquals("first value", crypter.decrypt(properties.getProperty("other"), properties.getProperty("other.uuid")));
		assertEquals("s3cret value",
				crypter.decrypt(properties.getProperty("db.password"), properties.getProperty("db.password.uuid")));
	}

	@Test
	public void withoutPropertyFileWritesDefaultPropertiesInTheWorkingDirectory() throws Exception {
		// Without -p the CLI writes default.properties into the child's working directory, which
		// is the temporary folder.
		run(folder.getRoot(), "-e", "s3cret value", "-k", "db.password");

		Properties properties = load(new File(folder.getRoot(), "default.properties"));
		assertEquals("s3cret value",
				new Crypter().decrypt(properties.getProperty("db.password"), properties.getProperty("db.password.uuid")));
	}

	@Test
	public void missingOrEmptyArgumentsPrintTheUsageAndWriteNothing() throws Exception {
		// The cases are no arguments, no -k, and an empty -k value. Each must print the usage and
		// leave the folder empty, and the folder is checked again after every case.
		for (String[] args : new String[][] { {}, { "-e", "s3cret value" }, { "-e", "s3cret value", "-k", "" } }) {
			assertTrue(run(folder.getRoot(), args).contains("Usage: java -jar crypter-<version>.jar"));
			assertArrayEquals(new String[0], folder.getRoot().list());
		}
	}

	/**
	 * Runs the same Java installation with this JVM's classpath and merges stderr into stdout, so
	 * the returned text holds both.
	 */
	private static String run(File workingDirectory, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				CrypterCLI.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(workingDirectory).redirectErrorStream(true).start();
		// Reads all the output before waitFor, so a child that fills the pipe cannot hang. On a
		// non-zero exit the output becomes the assertion message.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
