package com.drabenix.util;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;

/**
 * The purpose of <code>ArgumentValidator</code> is to provide static methods
 * for validating arguments.
 */
public final class ArgumentValidator {
	/**
	 * Used for seperating the messages of the thrown
	 * <code>IllegalArgumentException</code>.
	 */
	private static final String NEW_LINE = "\r\n";

	/**
	 * The exception message for <code>null</code> or empty argument name
	 * parameter.
	 */
	private static final String ARGUMENT_NAME_NULL_OR_EMPTY_NOT_PERMITTED = "Argument name is not permitted to be null or empty.";
	/**
	 * The exception message for <code>null</code> or empty argument names
	 * parameter.
	 */
	private static final String ARGUMENT_NAMES_NULL_OR_EMPTY_NOT_PERMITTED = "Argument names are not permitted to be null or empty.";
	/**
	 * The exception message for <code>null</code> or empty arguments parameter.
	 */
	private static final String ARGUMENTS_NULL_OR_EMPTY_NOT_PERMITTED = "Arguments are not permitted to be null or empty.";
	/**
	 * The exception message for when number of argument names does not match
	 * number of arguments.
	 */
	private static final String NUMBER_OF_ARGUMENT_NAMES_DONT_MATCH = "Number of argument names does not match number of arguments.";
	/**
	 * The exception message format for a <code>null</code> argument.
	 */
	private static final String NULL_NOT_PERMITTED = "Argument [{0}] is not permitted to be null.";
	/**
	 * The exception message format for an empty argument.
	 */
	private static final String EMPTY_NOT_PERMITTED = "Argument [{0}] is not permitted to be empty.";

	/**
	 * Validates the given <code>argument</code> is not <code>null</code> or
	 * empty. Otherwise thrown an exception having the given
	 * <code>argumentName</code> in the message.
	 * 
	 * @param argumentName
	 *            The name of the argument being checked.
	 * @param argument
	 *            The argument being checked.
	 * @throws IllegalArgumentException
	 *             If the given <code>argument</code> is <code>null</code>.
	 */
	public static void checkNotNullOrEmpty(String argumentName, String argument) {
		// isBlank also rejects a whitespace-only name such as "  ", which is stricter than the
		// check on the argument value, where only null and zero length fail.
		if (StringUtils.isBlank(argumentName)) {
			throw new IllegalArgumentException(
					ARGUMENT_NAME_NULL_OR_EMPTY_NOT_PERMITTED);
		}
		// Wrapping the name in a one-element array sends this through the multi-argument path, so
		// single and multiple checks produce messages in the same format.
		checkNotNullOrEmpty(new String[] { argumentName }, argument);
	}

	/**
	 * Validates the given <code>arguments</code> are not <code>null</code> or
	 * empty. Combined the thrown exception if there are multiple failed
	 * validations. Each given argument in <code>arguments</code> should have a
	 * corresponding name given in the <code>String</code> array
	 * <code>argumentNames</code>.
	 * 
	 * @param argumentNames
	 *            The names of the arguments being checked.
	 * @param arguments
	 *            The argument being checked.
	 * @throws IllegalArgumentException
	 *             If the given <code>argument</code> is <code>null</code>.
	 */
	public static void checkNotNullOrEmpty(String[] argumentNames,
			String... arguments) {
		// The order matters. Both arrays are checked for null and zero length before
		// checkLengthsMatch reads their lengths, because that method has no null guard of its own.
		checkNullOrEmpty(argumentNames,
				ARGUMENT_NAMES_NULL_OR_EMPTY_NOT_PERMITTED);
		checkNullOrEmpty(arguments, ARGUMENTS_NULL_OR_EMPTY_NOT_PERMITTED);
		checkLengthsMatch(argumentNames, arguments,
				NUMBER_OF_ARGUMENT_NAMES_DONT_MATCH);

		// Every failing argument adds one line, so a single exception reports all of them. For
		// example, names {"a", "b"} with values {null, ""} give "Argument [a] is not permitted to
		// be null." and "Argument [b] is not permitted to be empty.", separated by CRLF.
		StringBuilder builder = new StringBuilder();
		// i is the position in arguments and picks the matching name. It stays in range because
		// the lengths were checked equal above.
		int i = 0;
		for (String argument : arguments) {
			if (argument == null) {
				builder.append(MessageFormat.format(NULL_NOT_PERMITTED,
						argumentNames[i]));
				builder.append(NEW_LINE);
			} else if (argument.length() == 0) {
				builder.append(MessageFormat.format(EMPTY_NOT_PERMITTED,
						argumentNames[i]));
				builder.append(NEW_LINE);
			}
			i++;
		}
		if (builder.length() > 0) {
			// trim removes the CRLF appended after the last message.
			throw new IllegalArgumentException(builder.toString().trim());
		}
	}

	/**
	 * Checks the lengths of the two given arrays to see whether or not they are
	 * equal. If they do not have the same length,
	 * <code>IllegalArgumentException</code> is thrown with the given message.
	 * 
	 * @param array1
	 *            An array.
	 * @param array2
	 *            Another array.
	 * @param message
	 *            The exception message.
	 * @throws IllegalArgumentException
	 *             The <code>array1.length</code> does not equal
	 *             <code>array2.length</code>.
	 */
	private static void checkLengthsMatch(String[] array1, String[] array2,
			String message) throws IllegalArgumentException {
		if (array1.length != array2.length) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Check if the given <code>array</code> is <code>null</code> or empty. If
	 * true, an <code>IllegalArgumentException</code> is thrown with the given
	 * exception <code>message</code>.
	 * 
	 * @param array
	 *            The array being tested.
	 * @param message
	 *            The thrown exception message.
	 * @throws IllegalArgumentException
	 *             The <code>array</code> is <code>null</code> or has 0 length.
	 */
	private static void checkNullOrEmpty(String[] array, String message)
			throws IllegalArgumentException {
		if ((array == null) || (array.length == 0)) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Hidden constructor.
	 */
	private ArgumentValidator() {
	}
}
