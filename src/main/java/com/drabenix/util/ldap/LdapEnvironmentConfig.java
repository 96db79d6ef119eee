/*
 * Loads LDAP settings once and serves them through getters. The first getInstance call reads a
 * Properties set from LdapPropertyFileLoader, or an empty one if loading throws. It then fills
 * each field through its own LdapEnvironmentConfigUtil getter. An LdapCreateOperationException
 * from those getters leaves nothing cached, so the next call tries again. After a successful build
 * every caller gets the same object, and its values never change.
 */
package com.drabenix.util.ldap;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This is a singleton wrapper for a set of system properties that are common to verification operations. See {@link LdapEnvironmentConfigUtil} for more information on individual
 * properties included herein.
 *
 */
public final class LdapEnvironmentConfig {

    private static final Logger LOGGER = Logger.getLogger(LdapEnvironmentConfig.class);
    /**
     * Assigned only inside getInstance's synchronized block and never cleared, so changes to the
     * properties after the first successful build are not picked up.
     */
    private static LdapEnvironmentConfig environmentConfig;

    private final transient String searchDn;
    private final transient String defaultPasswordPolicy;
    private final transient int maxSearchResults;
    private final transient int numberOfRetry;
    /**
     * Boxed values are stored as the util getters return them; passing this one to a long
     * parameter, as the administrator constructor takes, requires it to be non-null.
     */
    private final transient Long timeIntervalBetweenRetry;
    private final transient String host;
    private final transient Integer port;
    private final transient Long connectionTimeout;
    private final transient Long responseTimeout;
    private final transient String adminDn;
    private final transient String adminPassword;
    private final transient String adminPasswordUuid;

    private LdapEnvironmentConfig() throws LdapCreateOperationException {

        // Loaded before any field is set, and a load failure does not stop construction.
        Properties environment = this.getEnvironment();

        this.defaultPasswordPolicy = LdapEnvironmentConfigUtil.getDefaultPasswordPolicy(environment);
        this.searchDn = LdapEnvironmentConfigUtil.getSearchDn(environment);
        this.maxSearchResults = LdapEnvironmentConfigUtil.getMaxSearchResults(environment);
        this.numberOfRetry = LdapEnvironmentConfigUtil.getNumberOfRetry(environment);
        this.timeIntervalBetweenRetry = LdapEnvironmentConfigUtil.getTimeIntervalBetweenRetry(environment);
        this.host = LdapEnvironmentConfigUtil.getHost(environment);
        this.port = LdapEnvironmentConfigUtil.getPort(environment);
        this.connectionTimeout = LdapEnvironmentConfigUtil.getConnectionTimeout(environment);
        this.responseTimeout = LdapEnvironmentConfigUtil.getResponseTimeout(environment);
        this.adminDn = LdapEnvironmentConfigUtil.getAdminDn(environment);
        this.adminPassword = LdapEnvironmentConfigUtil.getAdminPassword(environment);
        this.adminPasswordUuid = LdapEnvironmentConfigUtil.getAdminPasswordUuid(environment);
    }

    /**
     * Gets the single instance of this class.
     *
     * @return The singleton instance.
     * @throws LdapCreateOperationException
     *         If any of the required properties are missing.
     */
    public static LdapEnvironmentConfig getInstance() throws LdapCreateOperationException {

        // Locking on the class object means only one thread builds the instance, and a thread that
        // waited finds it built and skips construction.
        synchronized (LdapEnvironmentConfig.class) {
            if (environmentConfig == null) {
                environmentConfig = new LdapEnvironmentConfig();
            }
        }
        return environmentConfig;
    }

    /**
     * @return the searchDn
     */
    public String getSearchDn() {
        return this.searchDn;
    }

    /**
     * @return the maxSearchResults
     */
    public int getMaxSearchResults() {
        return this.maxSearchResults;
    }

    /**
     * @return the defaultPasswordPolicy
     */
    public String getDefaultPasswordPolicy() {
        return this.defaultPasswordPolicy;
    }

    /**
     * @return the numberOfRetry
     */
    public int getNumberOfRetry() {
        return this.numberOfRetry;
    }

    /**
     * @return the timeIntervalBetweenRetry
     */
    public Long getTimeIntervalBetweenRetry() {
        return this.timeIntervalBetweenRetry;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return this.host;
    }

    /**
     * @return the port
     */
    public Integer getPort() {
        return this.port;
    }

    /**
     * @return the connectionTimeout
     */
    public Long getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * @return the responseTimeout
     */
    public Long getResponseTimeout() {
        return this.responseTimeout;
    }

    /**
     * @return the adminDn
     */
    public String getAdminDn() {
        return this.adminDn;
    }

    /**
     * @return the adminPassword
     */
    public String getAdminPassword() {
        return this.adminPassword;
    }

    /**
     * @return the adminPasswordUuid
     */
    public String getAdminPasswordUuid() {
        return this.adminPasswordUuid;
    }

    private Properties getEnvironment() {
    	LdapPropertyFileLoader loader = new LdapPropertyFileLoader();
    	Properties environment;
    	try {
    		environment = loader.load();
    	} catch (Exception e) {
    		// Any exception from the loader, not only a missing file, is logged as a warning and
    		// replaced by empty Properties, so each field then depends on how its util getter
    		// handles an absent key.
    		LOGGER.warn("No properties file found. Will attempt to read system properties.", e);
    		environment = new Properties();
    	}
    	
        return environment;
    }
}
