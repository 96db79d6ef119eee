/*
 * Applies create, update and delete requests to entries on one LDAP server through a single
 * connection held by the instance. Each public call checks the DN and the attribute map, then
 * looks the entry up first. A create or update of a missing entry adds it, while an existing entry
 * gets a list of ADD, REPLACE and DELETE modifications; a user update requires the entry to exist.
 * Every lookup and write goes through a fresh LdapAdministratorRetryConnection with the retry
 * count and interval set at construction. An LDAPException or a non-SUCCESS result surfaces as
 * LdapAdministrationException, except that NO_SUCH_OBJECT during a delete is ignored.
 */
package com.drabenix.util.ldap;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Decorates the java connection to perform administrative operations against an LDAP server.
 *
 */
public class LdapAdministratorImpl implements LdapAdministrator {

    private static final Logger LOGGER = Logger.getLogger(LdapAdministratorImpl.class);

    /**
     * Templates filled by MessageFormat, where {0} is the DN or, for the argument checks, the
     * argument's name, so a rejected value never appears in the message.
     */
    private static final String UNABLE_TO_CREATE_ENTRY = "Unable to create entry [{0}].";
    private static final String UNABLE_TO_UPDATE_ENTRY = "Unable to update entry [{0}].";
    private static final String UNABLE_TO_DELETE_ENTRY = "Unable to delete entry [{0}].";
    private static final String ARGUMENT_IS_NOT_VALID_DN = "Argument [{0}] is not a valid distinguished name.";
    private static final String ARGUMENT_NOT_PERMITTED_TO_BE_NULL_OR_EMPTY = "Argument [{0}] is not permitted to be null or empty.";
    /**
     * Detail built from an LDAPException: {0} takes its exception message and {1} its diagnostic
     * message, and MessageFormat prints a null diagnostic as null.
     */
    private static final String EXCEPTION = "Exception Message [{0}]\r\nDiagnostic Message [{1}]";

    /**
     * The one connection that every operation of this instance runs on; finalize closes it.
     */
    private LDAPConnection ldapInterface;
    /**
     * Passed unchanged to each retry call, where a failure with a retryable result code is
     * repeated up to this many extra times, so 2 allows at most three attempts.
     */
    private final transient int numberOfRetry;
    /**
     * The pause requested before each retry, handed to TimeKeeper.sleepAtLeast by the retry
     * helper.
     */
    private final transient long timeIntervalBetweenRetry;

    /**
     * Creates a new instance.
     *
     * @param ldapInterface
     *         The connection to the LDAP server that is the subject of administration operations.
     */
    protected LdapAdministratorImpl(LDAPConnection ldapInterface, Integer numberOfRetry,
            long timeIntervalBetweenRetry) {
        this.ldapInterface = ldapInterface;
        // The Integer is unboxed here, so a null retry count throws NullPointerException.
        this.numberOfRetry = numberOfRetry;
        this.timeIntervalBetweenRetry = timeIntervalBetweenRetry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void create(String dn, Map<String, String[]> attributes) throws LdapAdministrationException {
        LOGGER.trace("entering...");
        LOGGER.trace("Number of Retry = " + this.numberOfRetry + " TimeInterval = " + this.timeIntervalBetweenRetry);
        // Create and update share one path: an existing entry at dn is updated rather than
        // rejected, and a missing one is added.
        createObjectOrUpdateObject(dn, attributes);
        LOGGER.trace("exiting...");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(String dn, Map<String, String[]> attributes) throws LdapAdministrationException {
        LOGGER.trace("entering...");
        // This uses the full-update rules, so a key whose value array is null or empty produces a
        // DELETE even when the entry lacks that attribute.
        createObjectOrUpdateObject(dn, attributes);
        LOGGER.trace("exiting...");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUser(String dn, Map<String, String[]> attributes) throws LdapAdministrationException {
        LOGGER.trace("entering...");
        // Unlike update, this fails when no entry exists at dn, and it skips empty-valued keys for
        // attributes the entry does not have.
        updateUserObject(dn, attributes);
        LOGGER.trace("exiting...");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(String dn) throws LdapAdministrationException {
        LOGGER.trace("entering...");
        // The cast selects the varargs overload with a null array, which ArrayUtils.isEmpty treats
        // as empty, so the whole entry is removed.
        this.delete(dn, (String[])null);
        LOGGER.trace("exiting...");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(String dn, String... attributes) throws LdapAdministrationException {
        LOGGER.trace("entering...");
        // Only the DN is checked: a null or empty name array means delete the entry, and any other
        // array removes just those attributes.
        checkDnArg(dn);
        deleteObjectOrDeleteAttributes(dn, attributes);
        LOGGER.trace("exiting...");
    }

    /**
     * This method is for raising the invocation of the {@link LDAPConnection#close()} method of the underlying connection to the LDAP server when this object becomes the target of garbage
     * collection.
     *
     * @throws Throwable
     *         If anything goes horribly awry.
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // The connection given to the constructor is closed here, so it cannot be used after this
        // object is collected.
        ldapInterface.close();
    }

    private void checkDnArg(String dn) {
        LOGGER.trace("entering...");
        // isBlank rejects null, empty and whitespace-only strings before DN parsing; a string with
        // no attribute=value form, such as cn, passes this test and then fails isValidDN.
        if (StringUtils.isBlank(dn)) {
            LOGGER.trace("exiting...");
            throw new IllegalArgumentException(
                    MessageFormat.format(ARGUMENT_NOT_PERMITTED_TO_BE_NULL_OR_EMPTY, "dn"));
        } else if (!DN.isValidDN(dn)) {
            LOGGER.trace("exiting...");
            throw new IllegalArgumentException(
                    MessageFormat.format(ARGUMENT_IS_NOT_VALID_DN, "dn"));
        }
    }

    private void checkAttributesArg(Map<String, String[]> attributes) {
        LOGGER.trace("entering...");
        // An empty map is refused as well as null, so every create or update carries at least one
        // attribute.
        if ((attributes == null) || attributes.isEmpty()) {
            LOGGER.trace("exiting...");
            throw new IllegalArgumentException(
                    MessageFormat.format(ARGUMENT_NOT_PERMITTED_TO_BE_NULL_OR_EMPTY, "attributes"));
        }
    }

    private void createObjectOrUpdateObject(String dn, Map<String, String[]> attributes) throws LdapAdministrationException {
        LOGGER.trace("entering...");
        checkDnArg(dn);
        checkAttributesArg(attributes);

        try {
            // The lookup goes through the retry helper, and a null result means no entry exists at
            // dn, which selects the add branch.
            SearchResultEntry entry = getEntry(dn);

            if (entry == null) {
                createObject(dn, attributes);
            } else {
                updateObject(entry, attributes);
            }
        } catch (LDAPException ldape) {
            // Failures from the lookup or the write, after any retries, are rewrapped with the
            // server's messages, and the original is kept as the cause.
            throw new LdapAdministrationException(
                    MessageFormat.format(EXCEPTION, ldape.getExceptionMessage(), ldape.getDiagnosticMessage()),
                    ldape);
        } finally {
            LOGGER.trace("exiting...");
        }
    }

    private void createObject(String dn, Map<String, String[]> attributes) throws LdapAdministrationException, LDAPException {
        LOGGER.trace("entering...");
        Entry entry = new Entry(dn);

        for (Map.Entry<String, String[]> attribute : attributes.entrySet()) {
            String key = attribute.getKey();
            String[] values = attribute.getValue();

            // A key with a null or empty array is still written, with the single value "", so
            // {cn=[a], description=[]} produces cn a and a description holding an empty string.
            if (ArrayUtils.isEmpty(values)) {
                entry.setAttribute(key, StringUtils.EMPTY);
            } else {
                entry.setAttribute(key, values);
            }
        }

        // Only SUCCESS counts; any other returned code is wrapped in an LDAPException and becomes
        // the cause of LdapAdministrationException.
        LDAPResult result = addEntry(entry);

        if (ResultCode.SUCCESS != result.getResultCode()) {
            throw new LdapAdministrationException(
                    MessageFormat.format(UNABLE_TO_CREATE_ENTRY, dn),
                    new LDAPException(result));
        }
        LOGGER.trace("exiting...");
    }

    private void updateObject(SearchResultEntry entry, Map<String, String[]> attributes) throws LdapAdministrationException, LDAPException {
        LOGGER.trace("entering...");
        // true selects the full-update rules, which emit a DELETE for an empty-valued key even
        // when the entry lacks that attribute.
        this.updateObject(entry, attributes, true);
        LOGGER.trace("exiting...");
    }

    private void updateUserObject(String dn, Map<String, String[]> attributes) throws LdapAdministrationException {
        LOGGER.trace("entering...");
        checkDnArg(dn);
        checkAttributesArg(attributes);

        try {
            SearchResultEntry entry = getEntry(dn);

            if (entry == null) {
                // With no entry found, the call fails with NO_SUCH_OBJECT as the cause instead of
                // creating the entry.
                throw new LdapAdministrationException(
                        MessageFormat.format(UNABLE_TO_UPDATE_ENTRY, dn),
                        new LDAPException(ResultCode.NO_SUCH_OBJECT));
            } else {
                updateObject(entry, attributes, false);
            }
        } catch (LDAPException ldape) {
            throw new LdapAdministrationException(
                    MessageFormat.format(EXCEPTION, ldape.getExceptionMessage(), ldape.getDiagnosticMessage()),
                    ldape);
        } finally {
            LOGGER.trace("exiting...");
        }
    }

    /**
     * Builds one modification per map key by comparing it with the attributes the entry held at
     * lookup time, then sends all of them in one modify call.
     */
    private void updateObject(SearchResultEntry entry, Map<String, String[]> attributes, boolean fullUpdate)
            throws LdapAdministrationException, LDAPException {
        LOGGER.trace("entering...");
        List<Modification> modifications = new ArrayList<>();

        for (Map.Entry<String, String[]> attribute : attributes.entrySet()) {
            String attributeName = attribute.getKey();
            String[] attributeValues = attribute.getValue();

            // Take an entry with mail but no phone: {mail=[x]} gives REPLACE mail, {mail=[]} gives
            // DELETE mail, {phone=[y]} gives ADD phone, and {phone=[]} gives DELETE phone only
            // when fullUpdate is true.
            if (entry.hasAttribute(attributeName)) {
                if (ArrayUtils.isEmpty(attributeValues)) {
                    LOGGER.debug("Deleting attribute [" + attributeName + "].");
                    modifications.add(new Modification(ModificationType.DELETE, attributeName));
                } else {
                    LOGGER.debug("Updating attribute [" + attributeName + "].");
                    // REPLACE drops every existing value of the attribute, so any value not listed
                    // here is lost.
                    modifications.add(new Modification(ModificationType.REPLACE, attributeName, attributeValues));
                }
            } else if (ArrayUtils.isEmpty(attributeValues)) {
                if (fullUpdate) {
                    LOGGER.debug("Deleting attribute [" + attributeName + "].");
                    modifications.add(new Modification(ModificationType.DELETE, attributeName));
                }
            } else {
                LOGGER.debug("Adding attribute [" + attributeName + "].");
                modifications.add(new Modification(ModificationType.ADD, attributeName, attributeValues));
            }
        }

        // The DN is taken from the looked-up entry, not from the caller's string.
        String dn = entry.getDN();
        // All modifications go in one request, so a single result code covers the whole set.
        LDAPResult result = modify(dn, modifications);

        if (ResultCode.SUCCESS != result.getResultCode()) {
            throw new LdapAdministrationException(
                    MessageFormat.format(UNABLE_TO_UPDATE_ENTRY, dn),
                    new LDAPException(result));
        }
        LOGGER.trace("exiting...");
    }

    /*
     * If the given set of attributes array is empty or nulls the given dn is deleted, otherwise all the given attributes which are associated with the given dn is deleted.
     */
    private void deleteObjectOrDeleteAttributes(String dn, String[] attributes) throws LdapAdministrationException {
        LOGGER.trace("entering...");

        try {
            if (ArrayUtils.isEmpty(attributes)) {
                LDAPResult result = deleteEntry(dn);

                if (ResultCode.SUCCESS != result.getResultCode()) {
                    throw new LdapAdministrationException(
                            MessageFormat.format(UNABLE_TO_DELETE_ENTRY, dn),
                            new LDAPException(result));
                }
            } else {
                SearchResultEntry entry = getEntry(dn);

                // a missing entry is treated like NO_SUCH_OBJECT: nothing to delete
                if (entry != null) {
                    Map<String, String[]> attributesToDelete = convertToAttributes(attributes);

                    // Each named attribute is paired with no values, so every one present on the
                    // entry gets a DELETE. Absent ones are skipped, as in a partial update.
                    updateObject(entry, attributesToDelete, false);
                }
            }
        } catch (LDAPException ldape) {
            // Only NO_SUCH_OBJECT is swallowed, so deleting an entry that is already gone returns
            // normally; any other code, including a retryable one still failing after the retries,
            // is rethrown.
            if (ResultCode.NO_SUCH_OBJECT != ldape.getResultCode()) {
                throw new LdapAdministrationException(
                        MessageFormat.format(EXCEPTION, ldape.getExceptionMessage(), ldape.getDiagnosticMessage()),
                        ldape);
            }
        } finally {
            LOGGER.trace("exiting...");
        }
    }

    private Map<String, String[]> convertToAttributes(String[] attributes) {
        LOGGER.trace("entering...");
        // The map is sized to the input and keeps insertion order, so modifications follow the
        // caller's order; a repeated name keeps only one key, so {mail, cn, mail} becomes mail
        // then cn.
        Map<String, String[]> attributesToDelete = new LinkedHashMap<>(attributes.length);

        for (String attributeToDelete : attributes) {
            // A zero-length array marks each name as empty-valued, which updateObject turns into a
            // DELETE when the entry has that attribute.
            attributesToDelete.put(attributeToDelete, new String[0]);
        }

        LOGGER.trace("exiting...");
        return (attributesToDelete);
    }

    private SearchResultEntry getEntry(String dn) throws LDAPException {
        // A new helper is made per call and receives the shared connection and the retry settings
        // as arguments.
        LdapAdministratorRetryConnection ldapAdministratorRetryConnection = new LdapAdministratorRetryConnection();
        return ldapAdministratorRetryConnection.getEntry(ldapInterface, dn, numberOfRetry, timeIntervalBetweenRetry);

    }

    private LDAPResult deleteEntry(String dn) throws LDAPException {
        LdapAdministratorRetryConnection ldapAdministratorRetryConnection = new LdapAdministratorRetryConnection();
        return ldapAdministratorRetryConnection.delete(ldapInterface, dn, numberOfRetry, timeIntervalBetweenRetry);
    }

    private LDAPResult addEntry(Entry entry) throws LDAPException {
        LdapAdministratorRetryConnection ldapAdministratorRetryConnection = new LdapAdministratorRetryConnection();
        return ldapAdministratorRetryConnection.addEntry(ldapInterface, entry, numberOfRetry, timeIntervalBetweenRetry);
    }

    private LDAPResult modify(String dn, List<Modification> modifications) throws LDAPException {
        LdapAdministratorRetryConnection ldapAdministratorRetryConnection = new LdapAdministratorRetryConnection();
        return ldapAdministratorRetryConnection.modify(ldapInterface, dn, modifications, numberOfRetry,
                timeIntervalBetweenRetry);

    }
}
