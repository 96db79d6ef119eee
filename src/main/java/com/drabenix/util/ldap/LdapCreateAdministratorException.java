package com.drabenix.util.ldap;

/**
 * This exception is for the purpose of decorating exceptions that occur when the factory creation methods cannot create the account administrator due to impediments
 * occurring furthur down in the framework, such as a failure in the creation of the connection to the LDAP server.
 *
 */
public class LdapCreateAdministratorException extends Exception {

    /**
     * Fixed so that serialized instances stay readable. Changing it breaks deserialization of
     * forms written with the old value.
     */
    private static final long serialVersionUID = -4015866016797453940L;

    /**
     * Creates a new instance of LdapCreateAdministratorException with a simple message.
     *
     * @param message
     *         The detail message.
     */
    public LdapCreateAdministratorException(String message) {
        super(message);
    }

    /**
     * Creates a new instance of LdapCreateAdministratorException with a nested exception.
     *
     * @param message
     *         The detail message.
     * @param cause
     *         The actual exception that precipitated this one.
     */
    public LdapCreateAdministratorException(String message, Throwable cause) {
        // Keeping the cause preserves the underlying failure, such as a connection error, in the
        // stack trace.
        super(message, cause);
    }
}
