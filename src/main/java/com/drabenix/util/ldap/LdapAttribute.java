/*
 * Keeps LDAP attribute names for user entries and password policies as string constants, so other
 * code names them in one place. The class holds no state, and its constructor only logs at trace
 * level.
 */
package com.drabenix.util.ldap;

import org.apache.log4j.Logger;

/**
 * Names of the LDAP attributes used for user accounts and password policies.
 *
 */
public class LdapAttribute {
	private static final Logger LOGGER = Logger.getLogger(LdapAttribute.class);

	public static final String PASSWORD_POLICY_DN = "pwdPolicySubentry";
    public static final String PASSWORD_POLICY_USER_PASSWORD = "pwdAttribute";
    public static final String PASSWORD_POLICY_MAX_AGE = "pwdMaxAge";
    public static final String PASSWORD_POLICY_GRACE_AUTH_LIMIT = "pwdGraceAuthNLimit";
    public static final String PASSWORD_POLICY_EXPIRE_WARNING = "pwdExpireWarning";
    
    public static final String USER_PASSWORD = "userPassword";
    public static final String USER_PASSWORD_CHANGED_TIME = "pwdChangedTime";
    public static final String USER_PASSWORD_GRACE_USE_TIME = "pwdGraceUseTime";
    public static final String USER_PASSWORD_LAST_AUTH_TIME = "pwdLastAuthTime";
    public static final String USER_PASSWORD_FAILURE_TIME = "pwdFailureTime";
    public static final String USER_PASSWORD_ACCOUNT_LOCKED_TIME = "pwdAccountLockedTime";
    public static final String USER_PASSWORD_RESET = "pwdReset";
    public static final String USER_ID = "uid";
    /**
     * STATUS is the attribute name active, not a status value.
     */
    public static final String STATUS = "active";
    
    
    /**
     * Creates a new instance of LdapAttribute.
     */
	public LdapAttribute() {
		super();
     
        // The check only skips the trace call when trace logging is off; the message is a
        // constant, so nothing is built either way.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("constructing...");
        }
    }
	
}
