package com.drabenix.util.ldap;

/**
 * This exception is for the purpose of decorating exceptions that prevent an LDAP operation from being set up.
 *
 */
public class LdapCreateOperationException extends Exception {

    /**
     * Fixed so that serialized instances stay readable. Changing it breaks deserialization of
     * forms written with the old value.
     */
    private static final long serialVersionUID = 1749759659706280627L;

    /**
     * Creates a new instance of LdapCreateOperationException with a simple message.
     *
     * @param message
     *         The detail message.
     */
    public LdapCreateOperationException(String message) {
        super(message);
    }

    /**
     * Creates a new instance of LdapCreateOperationException with a nested exception.
     *
     * @param message
     *         The detail message.
     * @param cause
     *         The actual exception that precipitated this one.
     */
    public LdapCreateOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new instance of LdapCreateOperationException with a nested exception, without a message.
     *
     * @param cause
     *         The actual exception that precipitated this one.
     */
    public LdapCreateOperationException(Throwable cause) {
        // Throwable takes the cause's toString as this exception's message when none is given.
        super(cause);
    }
}
