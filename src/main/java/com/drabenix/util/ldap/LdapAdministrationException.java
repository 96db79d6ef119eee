package com.drabenix.util.ldap;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * The purpose of the <code>LdapAdministrationException</code> is to be able to
 * signal that an issue when attempting to perform an operation on the LDAP.
 */
public class LdapAdministrationException extends Exception {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the class changes
	 * compatibly.
	 */
	private static final long serialVersionUID = -8121069236410003102L;

	/**
	 * Constructs an exception with the provided message. The cause is not
	 * initialized and may be initialized by subsequent calls to <tt>initCause</tt>.
	 * 
	 * @param message
	 *            the detail message. The message can later be retrieved by the
	 *            <tt>getMessage()</tt> method.
	 */
	public LdapAdministrationException(final String message) {
		super(message);
	}

	/**
	 * Constructs an exception with the provided message and cause.
	 * 
	 * @param message
	 *            the detail message. The message can later be retrieved by the
	 *            <tt>getMessage()</tt> method.
	 * @param cause
	 *            the cause. The cause can later be retrieved by the <tt>getCause()</tt>
	 *            method.
	 */
	public LdapAdministrationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs an instance with the given message and LDAP exception.
	 * 
	 * @param message
	 *            the detail message.
	 * @param ldapException
	 *            The LDAP exception causing this exception to be thrown.
	 */
	public LdapAdministrationException(final String message, LDAPException ldapException) {
		// With an LDAPException argument, Java picks this overload over the Throwable one. Both
		// store the cause the same way.
		super(message, ldapException);
	}

	/**
	 * Gets the LDAP exception that caused this exception to be thrown. This method
	 * is sugar for calling <tt>Throwable.getCause()</tt>.
	 * 
	 * @return The LDAP exception that caused this exception to be thrown.
	 */
	public LDAPException getLDAPException() {
		// Returns null when only a message, or a cause that is not an LDAPException, was given.
		return this.getCause() instanceof LDAPException ? (LDAPException)this.getCause() : null;
	}
}
