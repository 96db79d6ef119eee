package com.drabenix.util.ldap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Loads the LDAP configuration properties file configured via system property
 * or expected in the classpath.
 * 
 */
public class LdapPropertyFileLoader {

  /**
   * Without -D<systemPropertyName> set, the loader uses the classpath file; with it set, the
   * loader reads that path from the file system.
   */
  private static final Logger LOGGER = Logger.getLogger(LdapPropertyFileLoader.class);
  private static final String DEFAULT_SYSTEM_PROPERTY_NAME = "ldap.config";
  private static final String DEFAULT_PROPERTY_FILE_NAME = "ldap-config.properties";

  private transient String propertyFileName;
  private transient String systemPropertyName;

  /**
   * Constructor which defaults the system property name and properties file 
   * name used to pick up the LDAP config properties.
   */
  public LdapPropertyFileLoader() {
    this(DEFAULT_SYSTEM_PROPERTY_NAME, DEFAULT_PROPERTY_FILE_NAME);
  }

  /**
   * Types could use this constructor for more control over where the config 
   * is loaded from.
   * 
   * @param systemPropertyName used to check for a value to construct the input stream
   * @param propertyFilePath name of the file 
   */
  public LdapPropertyFileLoader(
      final String systemPropertyName,
      final String propertyFilePath) {
    setSystemPropertyName(systemPropertyName);
    setPropertyFilePath(propertyFilePath);
  }

  /**
   * Method which performs the load of the file.
   * 
   * @return properties loaded from the file argument or contained in it's default location
   */
  public Properties load() {

    LOGGER.debug("entering...");

    final Properties properties = new Properties();

    // Starts as null so the finally block closes only a stream that was actually opened.
    InputStream is = null;
    try {
      // The system property takes precedence over the classpath file name when both are available.
      final String configPath = System.getProperty(systemPropertyName);
      if (configPath == null) {
        LOGGER.debug(MessageFormat.format("Loading config via classpath [{0}].", propertyFileName));
        is = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertyFileName);
      } else {
        LOGGER.debug(MessageFormat.format("Loading config via system [{0}].", configPath));
        is = new FileInputStream(configPath);
      }
      properties.load(is);
      LOGGER.debug("Configuration loaded.");
    } catch (IOException ioe) {
      LOGGER.error(ioe);
      // The IOException is logged first, then rethrown unchecked, so callers of load() need no
      // throws clause.
      throw new RuntimeException(ioe);
    } finally {
      // Close failures are only logged, so they never hide the loaded properties or an exception
      // already being thrown.
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception e) {
        LOGGER.warn(e);
      }
    }

    LOGGER.debug("exiting...");
    return properties;
  }

  /**
   * Method which allows the properties file path to be set.
   * 
   * @param propertyFilePath name of the file
   */
  private void setPropertyFilePath(final String propertyFilePath) {
    this.propertyFileName = propertyFilePath;
  }

  /**
   * Method which allows the default system property name to be changed.
   * 
   * @param systemPropertyName used to check for a value to construct the input stream
   */
  private void setSystemPropertyName(final String systemPropertyName) {
    this.systemPropertyName = systemPropertyName;
  }

}
