/*
 * Authenticates users by uid against an LDAP directory, applies password-policy state (lock,
 * reset, expiry, grace logins, an active flag), changes and resets passwords, and creates, updates
 * and searches entries. Public methods first turn a uid into a DN through an admin bind and a
 * subtree search. They then bind, read or modify through small helpers that send each operation
 * through LdapOperationRetryConnection, using the configured retry count and interval. Every
 * operation uses one shared connection, so the identity in effect depends on call order: reads and
 * modifies that follow a user bind run as that user, and those that follow an admin bind run as
 * admin. Most public methods catch LDAPException and report the outcome in an LdapResult, while
 * getUserWithSystemAccount throws instead.
 */
package com.drabenix.util.ldap;

import com.drabenix.util.ArgumentValidator;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.shared.util.GeneralizedTime;
import org.apache.log4j.Logger;

public class LdapOperationImpl implements LdapOperation {

	private static final Logger LOGGER = Logger
			.getLogger(LdapOperationImpl.class);

	public final static String UNIQUE_ID_ATTRIBUTE_NAME = "uid";

	public final static String USER_PASSWORD_ATTRIBUTE_NAME = "userpassword";

	public final static String DN_ATTRIBUTE_NAME = "dn";

	public final static int STARTING_LDAP_CONNECTION_ATTEMPT = 0;

	/**
	 * Passed to every retry helper and to the administrator, and closed in finalize; the binds
	 * made through those helpers all use it, so call order decides which identity later reads and
	 * modifies run under.
	 */
	private final transient LDAPConnection connection;

	/**
	 * Replayed by bindWithAdminAccount before each uid lookup, read by id and system-account
	 * search.
	 */
	private final transient BindRequest adminBindRequest;

	/**
	 * Handed unchanged, together with timeIntervalBetweenRetry, to every
	 * LdapOperationRetryConnection call and to the administrator built in the constructor.
	 */
	private final transient int numberOfRetry;

	private final transient long timeIntervalBetweenRetry;

	/**
	 * Used only by createAccount and updateAccount; every other write goes through the modify
	 * helpers.
	 */
	private final transient LdapAdministrator ldapAdministrator;

	/** The number of seconds in a minute. */
	private static final int SECONDS = 60;

	/** The number of hours in a day. */
	private static final int HOURS = 24;

	/** The number of milliseconds in a second. */
	private static final int MILLISECONDS = 1000;

	/**
	 * numberOfRetry is unboxed, so null throws NullPointerException. This instance owns the
	 * connection: finalize closes it, and every helper and the one LdapAdministrator made here
	 * use it. That administrator lives as long as this instance, so it cannot be collected and
	 * close the connection while this instance is in use.
	 */
	protected LdapOperationImpl(final LDAPConnection connection,
			final BindRequest adminBindRequest, final Integer numberOfRetry,
			final long timeIntervalBetweenRetry) {
		LOGGER.trace("constructing...");
		this.connection = connection;
		this.adminBindRequest = adminBindRequest;
		this.numberOfRetry = numberOfRetry;
		this.timeIntervalBetweenRetry = timeIntervalBetweenRetry;
		this.ldapAdministrator = LdapAdministratorFactory.create(connection,
				numberOfRetry, timeIntervalBetweenRetry);
		LOGGER.trace("constructed.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		this.connection.close();
		super.finalize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.drabenix.util.ldap.LdapOperation#authenticate(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public LdapResult authenticate(final String uid, final String password) {
		// Delegates with a null attribute list, which reaches getEntry unchanged.
		LOGGER.trace("entering...");
		LdapResult result = this.authenticate(uid, password, null);
		LOGGER.trace("exiting.");
		return result;
	}

	/**
	 * Resolves the DN under an admin bind and then binds as the user. Only on SUCCESS is the entry
	 * read, after the user bind, so it is fetched with the user's own rights. Unlike
	 * authenticateAndGetAttributes, no lock, reset or expiry checks run here.
	 */
	@Override
	public LdapResult authenticate(final String uid, final String password,
			final List<String> attributesToReturn) {
		LOGGER.trace("entering...");
		final LdapResult ldapResult = new LdapResult();
		LOGGER.trace("Number of Retry = " + this.numberOfRetry
				+ " TimeInterval = " + this.timeIntervalBetweenRetry);
		try {
			ArgumentValidator.checkNotNullOrEmpty(new String[] {
					UNIQUE_ID_ATTRIBUTE_NAME,
					"password" }, uid, password);
			final String dn = this.getDn(uid);
			final BindResult authenticateResult = this.authenticateBind(dn,
					password);
			// The bind outcome is copied in before the code check, so a non-success code is still
			// reported, just without an account attached.
			ldapResult.convert(authenticateResult);
			final ResultCode resultCode = authenticateResult.getResultCode();
			if (ResultCode.SUCCESS == resultCode) {
				final LdapAccount account = this.getAccount(uid, dn,
						attributesToReturn);
				ldapResult.setAccount(account);
			}
		} catch (LDAPException ldape) {
			ldapResult.convert(ldape, true);
		}
		LOGGER.trace("exiting.");
		return ldapResult;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.drabenix.util.ldap.LdapOperation#authenticateWithStatus(java.
	 * lang.String, java.lang.String, java.util.List)
	 */
	@Override
	public LdapResult authenticateWithStatus(final String uid,
			final String password, final List<String> attributesToReturn) {
		// The active check runs only after the policy checks have left Success. If
		// attributesToReturn narrows the list so that the entry comes back without active, the
		// lookup finds null and the account is reported as inactive.
		LOGGER.trace("entering...");
		final LdapResult ldapResult = this.authenticateAndGetAttributes(uid,
				password, attributesToReturn);
		this.verifyUserStatus(ldapResult);
		LOGGER.trace("exiting.");
		return ldapResult;
	}

	/**
	 * Only a successful result without a pending reset is examined. The first value of active must
	 * equal true, ignoring case, or the result becomes Failure with AccountInActive. The map
	 * lookup is case-sensitive, so the server must return the attribute name exactly as active.
	 */
	private void verifyUserStatus(LdapResult ldapResult) {
		if (ldapResult.isSuccess()
				&& (LdapResultCode.PasswordResetRequired != ldapResult
						.getDetailCode())) {
			Map<String, String[]> ldapAttributes = ldapResult.getAccount()
					.getAttributes();
			String[] activeAttribute = ldapAttributes.get("active");
			if ((null == activeAttribute)
					|| !("true".equalsIgnoreCase(activeAttribute[0]))) {
				ldapResult.setResultCode(LdapResultCode.Failure);
				ldapResult.setDetailCode(LdapResultCode.AccountInActive);
			}
		}
	}

	/**
	 * getAccountState runs the policy checks and the user bind, and the account is attached only
	 * while the result code is still Success. With a pending reset the entry comes from
	 * getUserWithSystemAccount, which rebinds as admin and searches by uid and sets no DN, so the
	 * DN is filled in here. Otherwise getAccount reads by DN with the user bind still in effect.
	 * Either account gets the days-to-expire value.
	 */
	private void getStateAndAttribute(String dn, String uid, String password,
			LdapResult ldapResult, List<String> attributesToReturn)
			throws LDAPException {
		int numberOfDaysToExpire = this.getAccountState(uid, dn, password,
				ldapResult);
		LdapAccount account;
		if (LdapResultCode.Success == ldapResult.getResultCode()) {
			if (LdapResultCode.PasswordResetRequired == ldapResult
					.getDetailCode()) {
				account = this.getUserWithSystemAccount(uid,
						attributesToReturn);
				account.setDn(dn);
				account.setNumberOfDaysToExpire(numberOfDaysToExpire);
				ldapResult.setAccount(account);
			} else {
				account = this.getAccount(uid, dn, attributesToReturn);
				account.setNumberOfDaysToExpire(numberOfDaysToExpire);
				ldapResult.setAccount(account);
			}
		}
	}

	/**
	 * Same validation and DN lookup as authenticate, but the outcome comes from getAccountState,
	 * so lock, reset, expiry and grace detail codes can appear alongside a working password. An
	 * unknown uid surfaces as INVALID_CREDENTIALS through the catch.
	 */
	@Override
	public LdapResult authenticateAndGetAttributes(final String uid,
			final String password, final List<String> attributesToReturn) {
		LOGGER.trace("entering...");
		final LdapResult ldapResult = new LdapResult();
		try {
			ArgumentValidator.checkNotNullOrEmpty(new String[] {
					UNIQUE_ID_ATTRIBUTE_NAME,
					"password" }, uid, password);
			final String dn = this.getDn(uid);
			this.getStateAndAttribute(dn, uid, password, ldapResult,
					attributesToReturn);
		} catch (LDAPException ldape) {
			ldapResult.convert(ldape, true);
		}
		LOGGER.trace("exiting.");
		return ldapResult;
	}

	/**
	 * Asks for these password-policy attributes by name, because LDAP returns operational
	 * attributes only when they are requested. Callers reach this right after getDn, so the read
	 * runs under the admin bind.
	 */
	private LdapAccount getUserPasswordSetting(final String uid,
			final String dn) throws LDAPException {
		List<String> attributesToReturn = new ArrayList<String>();
		attributesToReturn.add("pwdPolicySubentry");
		attributesToReturn.add("pwdChangedTime");
		attributesToReturn.add("pwdReset");
		attributesToReturn.add("pwdAccountLockedTime");
		attributesToReturn.add("pwdGraceUseTime");
		return this.getAccount(uid, dn, attributesToReturn);
	}

	/**
	 * pwdMaxAge and pwdExpireWarning are read as seconds and pwdGraceAuthNLimit as a count. A
	 * missing policy entry gives an account with no attributes set rather than an exception.
	 */
	private LdapAccount getPasswordPolicySetting(String passwordPolicyDn)
			throws LDAPException {
		List<String> passwordPolicyAttributesToReturn = new ArrayList<String>();
		passwordPolicyAttributesToReturn.add("pwdMaxAge");
		passwordPolicyAttributesToReturn.add("pwdExpireWarning");
		passwordPolicyAttributesToReturn.add("pwdGraceAuthNLimit");
		return this.getAttributesForDN(passwordPolicyDn,
				passwordPolicyAttributesToReturn);
	}

	/**
	 * Parses the first pwdChangedTime value as LDAP generalized time and returns a fresh Calendar
	 * holding that instant. A malformed value throws ParseException, which the policy check
	 * reports as INVALID_CREDENTIALS.
	 */
	private Calendar getPasswordLastChangeDate(
			final Map<String, String[]> accountAttributes) throws ParseException {
		GeneralizedTime pwdChangeTime = new GeneralizedTime(
				getSelectedAttribute(accountAttributes.get("pwdChangedTime")));
		final Date passwordLastChangedDate = pwdChangeTime.getCalendar()
				.getTime();
		Calendar passwordLastChangeDate = Calendar.getInstance();
		passwordLastChangeDate.setTime(passwordLastChangedDate);
		return passwordLastChangeDate;
	}

	/**
	 * Mutates the caller's Calendar by adding maxAge in whole days, so any remainder under a day
	 * is dropped. It then divides the millisecond gap to today by one day, truncating toward zero.
	 * For maxAge 7776000 (90 days) and a change 80.5 days ago, the gap is 9.5 days and 9 is
	 * returned; 95 days after the change it returns -5.
	 */
	private int getDaysTillPasswordExpires(Calendar passwordLastChangeDate,
			final Calendar todaysDate, final String maxAge) {
		// maxAge is given in seconds
		Long maxDays = (Long.valueOf(maxAge)) / (HOURS * SECONDS * SECONDS);
		passwordLastChangeDate.add(Calendar.DATE, maxDays.intValue());
		Long days = (passwordLastChangeDate.getTimeInMillis() - todaysDate
				.getTimeInMillis())
				/ (HOURS * SECONDS * SECONDS * MILLISECONDS);
		return days.intValue();
	}

	/**
	 * Returns true when the caller must stop before binding. Once the elapsed seconds reach
	 * pwdMaxAge, a null or "0" grace limit means outright expiry. Otherwise each pwdGraceUseTime
	 * value counts as one grace login already used.
	 */
	private boolean verifyExpiredAndGraceLoginState(final LdapResult ldapResult,
			final Long secPassedAfterPwdChanged,
			final Map<String, String[]> accountAttributes,
			final int maxAgeValue, final String graceAuthLimit) {
		// The elapsed seconds are narrowed to int, which holds intervals under about 68 years. A
		// maxAgeValue of 0 means the password never expires.
		if (maxAgeValue > 0 && secPassedAfterPwdChanged.intValue() >= maxAgeValue) {
			if (null == graceAuthLimit || "0".equals(graceAuthLimit)) {
				ldapResult.setDetailCode(LdapResultCode.PasswordExpired);
				ldapResult.setResultCode(LdapResultCode.Failure);
				return true;
			}
			// A non-numeric limit throws NumberFormatException, which the caller's catch turns
			// into INVALID_CREDENTIALS.
			int graceLimit = Integer.valueOf(graceAuthLimit);
			final String[] graceAttempts = accountAttributes
					.get("pwdGraceUseTime");
			// GraceLogin replaces any PasswordExpiring set earlier and stands when logins remain.
			// With limit 3: two recorded uses leave GraceLogin, return false and let the bind run
			// with the result code still Success; three uses give PasswordExpired with Failure.
			ldapResult.setDetailCode(LdapResultCode.GraceLogin);
			if (null != graceAttempts && graceAttempts.length >= graceLimit) {
				ldapResult.setDetailCode(LdapResultCode.PasswordExpired);
				ldapResult.setResultCode(LdapResultCode.Failure);
				return true;
			}
		}
		return false;
	}

	/**
	 * The warning window opens pwdExpireWarning seconds before pwdMaxAge. With maxAge 7776000 and
	 * warning 1209600 (14 days), it opens at 6566400 seconds, which is day 76; at day 80 the
	 * detail becomes PasswordExpiring and 10 days are returned. A warning longer than maxAge gives
	 * a negative threshold, so every age falls inside the window.
	 */
	private int verifyExpiringState(LdapResult ldapResult,
			final String expireWarning, int maxAgeValue,
			Long secPassedAfterPwdChanged, final Calendar todaysDate,
			Calendar passwordLastChangeDate, final String maxAge) {
		// With pwdExpireWarning absent or "0", or with no expiry (maxAgeValue 0), there is no
		// warning window. The method also returns 0 outside the window, so 0 does not mean the
		// password expires today.
		if (maxAgeValue > 0 && this.checkNotNullOrZero(expireWarning)) {
			int expireWarningValue = maxAgeValue
					- Integer.valueOf(expireWarning);
			if (secPassedAfterPwdChanged.intValue() >= expireWarningValue) {
				ldapResult.setDetailCode(LdapResultCode.PasswordExpiring);
				return this.getDaysTillPasswordExpires(passwordLastChangeDate,
						todaysDate, maxAge);
			}
		}
		return 0;
	}

	/**
	 * Only null and the exact string "0" count as unset. An empty string or "00" counts as set; an
	 * empty string then fails Integer.valueOf and is reported as INVALID_CREDENTIALS.
	 */
	private boolean checkNotNullOrZero(final String value) {
		return (null != value && !"0".equals(value));
	}

	/**
	 * Starts the result at Success/Success so the later checks only overwrite what they find. If
	 * the entry carries none of the five requested policy attributes, the map is empty and
	 * INVALID_CREDENTIALS is thrown. A non-empty pwdAccountLockedTime only marks the account as
	 * locked, and that counts only if the bind later fails. A pwdReset of TRUE, in any case, sets
	 * PasswordResetRequired as the detail while the result code stays Success.
	 */
	private int getAccountState(final String uid, final String dn,
			final String password, final LdapResult ldapResult)
			throws LDAPException {
		boolean accountLocked = false;
		ldapResult.setResultCode(LdapResultCode.Success);
		ldapResult.setDetailCode(LdapResultCode.Success);
		final LdapAccount userPasswordSetting = this.getUserPasswordSetting(uid,
				dn);
		final Map<String, String[]> accountAttributes = userPasswordSetting
				.getAttributes();
		if (accountAttributes == null || accountAttributes.isEmpty()) {
			throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
		} else {
			final String passwordAccountLockedTime = this
					.getSelectedAttribute(accountAttributes
							.get("pwdAccountLockedTime"));
			if (null != passwordAccountLockedTime
					&& (!"".equals(passwordAccountLockedTime))) {
				accountLocked = true;
			}
			final String passwordResetRequired = this
					.getSelectedAttribute(accountAttributes.get("pwdReset"));
			if ("TRUE".equalsIgnoreCase(passwordResetRequired)) {
				ldapResult.setDetailCode(LdapResultCode.PasswordResetRequired);
			}
			return this.getNumberOfDaysToExpireAndVerifyUserPPolicy(
					accountLocked, dn, password, ldapResult, accountAttributes);
		}
	}

	/**
	 * Applies the expiry rules before the user bind and returns the days left, which is 0 outside
	 * the warning window. The expiring check runs first so that GraceLogin or PasswordExpired can
	 * overwrite its detail. An expired account with no grace left returns before any bind, so its
	 * password is not tested. The catch turns every failure in the policy block into
	 * INVALID_CREDENTIALS, including an LDAPException from reading the policy entry.
	 */
	private int getNumberOfDaysToExpireAndVerifyUserPPolicy(
			boolean accountLocked, final String dn, final String password,
			final LdapResult ldapResult,
			final Map<String, String[]> accountAttributes) throws LDAPException {
		int numberOfDaysToExpire = 0;
		try {
			final String passwordPolicyDn = this
					.getSelectedAttribute(accountAttributes
							.get("pwdPolicySubentry"));
			final LdapAccount passwordPolicy = this
					.getPasswordPolicySetting(passwordPolicyDn);
			final Map<String, String[]> passwordPolicyAttributes = passwordPolicy
					.getAttributes();
			// getAttributesForDN leaves the attributes unset when the policy entry is missing. A
			// null or empty map therefore skips every expiry check, and only the bind decides. So
			// does an account without pwdChangedTime, whose password has no age to check.
			if (passwordPolicyAttributes != null
					&& !passwordPolicyAttributes.isEmpty()
					&& null != accountAttributes.get("pwdChangedTime")) {
				Calendar passwordLastChangeDate = this
						.getPasswordLastChangeDate(accountAttributes);
				final String maxAge = this
						.getSelectedAttribute(passwordPolicyAttributes
								.get("pwdMaxAge"));
				final String expireWarning = this
						.getSelectedAttribute(passwordPolicyAttributes
								.get("pwdExpireWarning"));
				final String graceAuthLimit = this
						.getSelectedAttribute(passwordPolicyAttributes
								.get("pwdGraceAuthNLimit"));
				Calendar todaysDate = Calendar.getInstance();
				final Long secPassedAfterPwdChanged = TimeUnit.MILLISECONDS
						.toSeconds(todaysDate.getTimeInMillis()
								- passwordLastChangeDate.getTimeInMillis());
				// maxAgeValue stays 0, no expiry, when pwdMaxAge is absent or "0". Integer.valueOf
				// throws on a non-numeric or out-of-range value, which the catch below reports as
				// INVALID_CREDENTIALS.
				int maxAgeValue = 0;
				if (this.checkNotNullOrZero(maxAge)) {
					maxAgeValue = Integer.valueOf(maxAge);
				}
				numberOfDaysToExpire = this.verifyExpiringState(ldapResult,
						expireWarning, maxAgeValue, secPassedAfterPwdChanged,
						todaysDate, passwordLastChangeDate, maxAge);
				if (this.verifyExpiredAndGraceLoginState(ldapResult,
						secPassedAfterPwdChanged, accountAttributes,
						maxAgeValue, graceAuthLimit)) {
					return numberOfDaysToExpire;
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
		}
		try {
			// This bind is the actual password test, and its result is discarded on success,
			// leaving the detail codes set above. It leaves the connection bound as the user, so
			// the getAccount read that follows in getStateAndAttribute runs under the user's
			// rights.
			this.authenticateBind(dn, password);
		} catch (LDAPException ldape) {
			// A locked account reports AccountLocked only when the bind fails, and the day count
			// drops to 0. A bind that succeeds on a locked account keeps the earlier codes.
			if (accountLocked && (ResultCode.SUCCESS != ldape.getResultCode())) {
				ldapResult.setResultCode(LdapResultCode.Failure);
				ldapResult.setDetailCode(LdapResultCode.AccountLocked);
				return 0;
			}
			LOGGER.error(ldape.getMessage(), ldape);
			throw ldape;
		}
		return numberOfDaysToExpire;
	}

	/**
	 * Never throws: either the bind result or the exception is folded into the given LdapResult,
	 * and callers read its code to decide the next step.
	 */
	private LdapResult authenticateBindSetResult(LdapResult ldapResult,
			final String dn, final String password) {
		try {
			final BindResult authenticateResult = this.authenticateBind(dn,
					password);
			ldapResult.convert(authenticateResult);
		} catch (LDAPException ldape) {
			ldapResult.convert(ldape, true);
		}
		return ldapResult;
	}

	/**
	 * Unlike getAccount, a missing entry gives an account with only the DN set instead of throwing
	 * NO_RESULTS_RETURNED, and the uid is never set.
	 */
	private LdapAccount getAttributesForDN(final String dn,
			final List<String> attributesToReturn) throws LDAPException {
		LdapAccount ldapAccount = new LdapAccount();
		ldapAccount.setDn(dn);
		SearchResultEntry searchResult = this.getEntry(dn, attributesToReturn);
		Map<String, String[]> attrs = new LinkedHashMap<String, String[]>();
		if (null != searchResult) {
			Collection<Attribute> attributes = searchResult.getAttributes();
			for (Attribute attribute : attributes) {
				attrs.put(attribute.getName(), attribute.getValues());
			}
			ldapAccount.setAttributes(attrs);
		}
		return ldapAccount;
	}

	/**
	 * Returns the first value only, or null for a null or empty array. Multi-valued attributes
	 * such as pwdGraceUseTime are therefore read as whole arrays elsewhere.
	 */
	private String getSelectedAttribute(String[] selectedAttribute) {

		String attribute = null;
		if (null != selectedAttribute && selectedAttribute.length > 0) {
			attribute = selectedAttribute[0];
		}
		return attribute;
	}

	/**
	 * Proves the current password with a user bind. On Success it replaces the password while
	 * still bound as that user, then rebinds with the new password. Both binds fold their failures
	 * into the result, so only the DN lookup and the modify reach the catch. No policy or active
	 * checks run, unlike changePasswordWithAuthenticate.
	 */
	@Override
	public LdapResult changePassword(final String uid,
			final String currentPassword, final String newPassword) {
		LOGGER.trace("entering...");
		LdapResult result = new LdapResult();
		try {
			ArgumentValidator.checkNotNullOrEmpty(new String[] {
					UNIQUE_ID_ATTRIBUTE_NAME, "currentPassword",
					"newPassword" }, uid, currentPassword, newPassword);
			final String dn = this.getDn(uid);
			result = authenticateBindSetResult(result, dn, currentPassword);
			changePasswordAndAuthenticateNewPassword(result, dn, newPassword);
		} catch (LDAPException ldape) {
			result.convert(ldape);
			LOGGER.error(ldape.getMessage(), ldape);
		}
		LOGGER.trace("exiting.");
		return result;
	}

	/**
	 * Does nothing unless the result already holds Success, so a successful bind or policy check
	 * must come first. The modify outcome goes into the same LdapResult. Only a successful modify
	 * leads to a bind with the new password, and that bind's outcome becomes the final result.
	 * LDAP attribute names ignore case, so userpassword here names the same attribute as
	 * userPassword in resetUserPassword.
	 */
	private void changePasswordAndAuthenticateNewPassword(
			final LdapResult result, final String dn, final String newPassword)
			throws LDAPException {
		LdapResultCode resultCode = result.getResultCode();
		if (LdapResultCode.Success == resultCode) {
			final Modification modification = new Modification(
					ModificationType.REPLACE, USER_PASSWORD_ATTRIBUTE_NAME,
					newPassword);
			final LDAPResult changeResult = this.modify(dn, modification);
			result.convert(changeResult);
			resultCode = result.getResultCode();
			if (LdapResultCode.Success == resultCode) {
				authenticateBindSetResult(result, dn, newPassword);
			}
		}
	}

	/**
	 * Applies the same lock, reset, expiry and active checks as authenticateWithStatus before
	 * changing the password. Any check that leaves a non-Success code makes
	 * changePasswordAndAuthenticateNewPassword skip the change. An exception from those checks
	 * returns at once through convert(ldape, true), while later ones go through the
	 * single-argument convert.
	 */
	@Override
	public LdapResult changePasswordWithAuthenticate(final String uid,
			final String currentPassword, final String newPassword) {
		LOGGER.trace("entering...");
		LdapResult result = new LdapResult();
		try {
			ArgumentValidator.checkNotNullOrEmpty(new String[] {
					UNIQUE_ID_ATTRIBUTE_NAME, "currentPassword",
					"newPassword" }, uid, currentPassword, newPassword);
			final String dn = this.getDn(uid);
			try {
				// "active" is requested so verifyUserStatus has a value to check.
				List<String> attributesToReturn = new ArrayList<String>();
				attributesToReturn.add(UNIQUE_ID_ATTRIBUTE_NAME);
				attributesToReturn.add("active");
				this.getStateAndAttribute(dn, uid, currentPassword, result,
						attributesToReturn);
				this.verifyUserStatus(result);
			} catch (LDAPException ldape) {
				result.convert(ldape, true);
				return result;
			}
			// A pending reset means the account was read through getUserWithSystemAccount, which
			// ends under an admin bind. The user is bound again here so the modify runs as the
			// user, and a failed bind throws into the outer catch. Without a reset, the user bind
			// from the policy check is still in effect.
			if (LdapResultCode.PasswordResetRequired == result.getDetailCode()) {
				this.authenticateBind(dn, currentPassword);
			}
			changePasswordAndAuthenticateNewPassword(result, dn, newPassword);
		} catch (LDAPException ldape) {
			result.convert(ldape);
			LOGGER.error(ldape.getMessage(), ldape);
		}
		LOGGER.trace("exiting.");
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.drabenix.util.ldap.LdapOperation#getAccountById(java.lang.String)
	 */
	@Override
	public LdapResult getAccountById(final String uid) {
		// Needs no password: the entry is read under a fresh admin bind with a null attribute
		// list. A missing entry surfaces as NO_RESULTS_RETURNED through the catch.
		LdapResult ldapResult = new LdapResult();
		try {
			ArgumentValidator.checkNotNullOrEmpty(UNIQUE_ID_ATTRIBUTE_NAME,
					uid);
			final String dn = this.getDn(uid);
			BindResult bindResult = bindWithAdminAccount();
			ldapResult.convert(bindResult);
			final ResultCode resultCode = bindResult.getResultCode();
			if (ResultCode.SUCCESS == resultCode) {
				final LdapAccount ldapAccount = this.getAccount(uid, dn, null);
				ldapResult.setAccount(ldapAccount);
				ldapResult.setResultCode(LdapResultCode.Success);
			}
		} catch (LDAPException ldape) {
			ldapResult.convert(ldape);
		}
		LOGGER.trace("exiting.");
		return ldapResult;
	}

	/**
	 * Binds as admin and searches the whole subtree under the first naming context in the root DSE
	 * for an exact uid match, taking the DN of the first entry returned. A failed admin bind, an
	 * unsuccessful search or an unknown uid all end as INVALID_CREDENTIALS, the same code as a
	 * wrong password. The connection is left under the admin bind.
	 */
	private String getDn(final String uid) throws LDAPException {
		LOGGER.trace("entering...");
		String dn = null;
		BindResult bindResult = this.bindWithAdminAccount();
		ResultCode resultCode = bindResult.getResultCode();
		if (ResultCode.SUCCESS == resultCode) {
			// The base DN to use for searches.
			final String baseDN = this.connection.getRootDSE()
					.getNamingContextDNs()[0];
			// The search filter locating the user's entry.
			final Filter filter = Filter.createEqualityFilter(
					UNIQUE_ID_ATTRIBUTE_NAME, uid);
			final SearchRequest searchRequest = new SearchRequest(baseDN,
					SearchScope.SUB, filter);
			final SearchResult searchResult = this.getSearchResult(searchRequest);
			resultCode = searchResult.getResultCode();
			if (ResultCode.SUCCESS == resultCode) {
				final List<SearchResultEntry> entries = searchResult
						.getSearchEntries();
				if (null != entries && !entries.isEmpty()) {
					final SearchResultEntry entry = entries.get(0);
					dn = entry.getDN();
				}
			}
		}
		if (null == dn) {
			throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
		}
		LOGGER.trace("exiting.");
		return dn;
	}

	/**
	 * Reads the entry at dn under whichever bind is current, and a null entry throws
	 * NO_RESULTS_RETURNED. Attribute names keep the server's spelling and order. The uid comes
	 * from the argument, not from the entry.
	 */
	private LdapAccount getAccount(final String uid, final String dn,
			List<String> attributesToReturn) throws LDAPException {
		final LdapAccount ldapAccount = new LdapAccount();
		ldapAccount.setUid(uid);
		ldapAccount.setDn(dn);
		final SearchResultEntry searchResult = this.getEntry(dn,
				attributesToReturn);
		final Map<String, String[]> attrs = new LinkedHashMap<String, String[]>();
		if (searchResult == null) {
			throw new LDAPException(ResultCode.NO_RESULTS_RETURNED);
		} else {
			final Collection<Attribute> attributes = searchResult
					.getAttributes();
			for (Attribute attribute : attributes) {
				attrs.put(attribute.getName(), attribute.getValues());
			}
		}
		ldapAccount.setAttributes(attrs);
		return ldapAccount;
	}

	/**
	 * Mutates the caller's map: it adds the configured default policy DN as pwdPolicySubentry only
	 * when that exact key is absent and the default is non-empty. A null map is left untouched.
	 */
	private void updatePasswordPolicy(final Map<String, String[]> attributes)
			throws LDAPException {
		if (null != attributes
				&& !attributes.containsKey("pwdPolicySubentry")) {
			LdapEnvironmentConfig ldapEnvironmentConfig;
			try {
				ldapEnvironmentConfig = LdapEnvironmentConfig.getInstance();
			} catch (LdapCreateOperationException ldapCreateOperationException) {
				throw ((LDAPException) ldapCreateOperationException.getCause());
			}
			final String defaultPasswordPolicyDn = ldapEnvironmentConfig
					.getDefaultPasswordPolicy();
			if (!StringUtils.isEmpty(defaultPasswordPolicyDn)) {
				attributes.put("pwdPolicySubentry", new String[] { defaultPasswordPolicyDn });
			}
		}
	}

	/**
	 * Checks for an existing entry at dn, under the current bind, and reports ENTRY_ALREADY_EXISTS
	 * instead of calling the administrator. Administrator failures arrive wrapped and are
	 * unwrapped to their LDAPException before conversion.
	 */
	@Override
	public LdapResult createAccount(final String dn,
			final Map<String, String[]> attributes) {
		LOGGER.trace("entering create...");
		LdapResult ldapResult = new LdapResult();
		try {
			ArgumentValidator.checkNotNullOrEmpty("dn", dn);
			SearchResultEntry entry = this.getEntry(dn, null);
			if (null != entry) {
				throw new LDAPException(ResultCode.ENTRY_ALREADY_EXISTS);
			} else {
				this.updatePasswordPolicy(attributes);
				this.ldapAdministrator.create(dn, attributes);
				ldapResult.setResultCode(LdapResultCode.Success);
			}
		} catch (LdapAdministrationException ldapAdministrationException) {
			ldapResult.convert(ldapAdministrationException.getLDAPException());
		} catch (LDAPException ldape) {
			ldapResult.convert(ldape);
		}
		LOGGER.trace("exiting.");
		return ldapResult;
	}

	/**
	 * A missing entry gives NO_SUCH_OBJECT before the administrator is called, and the attribute
	 * map is passed on unchanged.
	 */
	@Override
	public LdapResult updateAccount(final String dn,
			final Map<String, String[]> attributes) {
		LOGGER.trace("entering update...");
		LdapResult ldapResult = new LdapResult();
		try {
			ArgumentValidator.checkNotNullOrEmpty("dn", dn);
			SearchResultEntry searchResult = this.getEntry(dn, null);
			if (null == searchResult) {
				throw new LDAPException(ResultCode.NO_SUCH_OBJECT);
			}
			this.ldapAdministrator.updateUser(dn, attributes);
			ldapResult.setResultCode(LdapResultCode.Success);
		} catch (LdapAdministrationException ldapAdministrationException) {
			ldapResult.convert(ldapAdministrationException.getLDAPException());
			LOGGER.error(ldapAdministrationException.getLDAPException()
					.getMessage(), ldapAdministrationException
					.getLDAPException());
		} catch (LDAPException ldape) {
			ldapResult.convert(ldape);
			LOGGER.error(ldape.getMessage(), ldape);
		}
		LOGGER.trace("exiting.");
		return ldapResult;
	}

	/**
	 * Null or empty criteria give FILTER_ERROR. Each criterion becomes one component filter,
	 * joined by AND or OR, and the subtree under the configured search DN is searched up to the
	 * configured size limit. An empty attributesToReturn means all user attributes under LDAP
	 * rules. No bind is made here, and zero matches yield NO_RESULTS_RETURNED rather than an empty
	 * list.
	 */
	@Override
	public LdapResult searchAccounts(final boolean isAndSearch,
			final List<LdapSearchCriteria> searchCriteriaList,
			final String... attributesToReturn) {
		LOGGER.trace("entering searchAccounts...");
		LdapResult ldapResult = new LdapResult();
		try {
			if (null == searchCriteriaList || searchCriteriaList.isEmpty()) {
				throw new LDAPException(ResultCode.FILTER_ERROR);
			}
			LdapEnvironmentConfig ldapEnvironmentConfig = LdapEnvironmentConfig
					.getInstance();
			final String searchDn = ldapEnvironmentConfig.getSearchDn();
			List<Filter> filterList = new ArrayList<Filter>();
			this.buildFilter(searchCriteriaList, filterList);
			Filter filter;
			if (isAndSearch) {
				filter = Filter.createANDFilter(filterList);
			} else {
				filter = Filter.createORFilter(filterList);
			}
			final SearchRequest searchRequest = new SearchRequest(searchDn,
					SearchScope.SUB, filter, attributesToReturn);
			searchRequest.setSizeLimit(ldapEnvironmentConfig.getMaxSearchResults());
			final SearchResult searchResult = this.getSearchResult(searchRequest);
			ResultCode resultCode = searchResult.getResultCode();
			if (ResultCode.SUCCESS == resultCode) {
				final List<LdapAccount> searchResultAccounts = processSearchResultAccounts(searchResult);
				ldapResult.setSearchResultAccounts(searchResultAccounts);
				ldapResult.setResultCode(LdapResultCode.Success);
			}
		} catch (LdapCreateOperationException ldapCreateOperationException) {
			LDAPException ldape = (LDAPException) ldapCreateOperationException
					.getCause();
			ldapResult.convert(ldape);
			LOGGER.error(ldape.getMessage(), ldape);
		} catch (LDAPException ldape) {
			ldapResult.convert(ldape);
			LOGGER.error(ldape.getMessage(), ldape);
		}
		LOGGER.trace("exiting.");
		return ldapResult;
	}

	/**
	 * An equality criterion gives (key=value). Any other criterion uses the value as the initial
	 * substring only, so key cn with value smi gives (cn=smi*), a starts-with match.
	 */
	private void buildFilter(
			final List<LdapSearchCriteria> searchCriteriaList,
			List<Filter> filterList) {
		LOGGER.trace("entering buildFilter...");
		for (LdapSearchCriteria criteria : searchCriteriaList) {
			if (criteria.isEqualitySearch()) {
				filterList.add(Filter.createEqualityFilter(
						criteria.getCriteriaKey(), criteria.getCriteriaValue()));
			} else {
				filterList.add(Filter.createSubstringFilter(
						criteria.getCriteriaKey(), criteria.getCriteriaValue(),
						null, null));
			}
		}
		LOGGER.trace("exiting.");
	}

	/**
	 * Builds one account per entry, carrying its DN. The uid attribute, matched ignoring case,
	 * supplies the account uid from its first value and is kept out of the map; every other
	 * attribute goes into it.
	 */
	private List<LdapAccount> processSearchResultAccounts(
			final SearchResult searchResult) throws LDAPException {
		LOGGER.trace("entering processSearchResultAccounts...");
		final List<LdapAccount> searchResultAccounts = new ArrayList<LdapAccount>();
		final List<SearchResultEntry> searchResultEntries = searchResult
				.getSearchEntries();
		if (null == searchResultEntries || searchResultEntries.isEmpty()) {
			throw new LDAPException(ResultCode.NO_RESULTS_RETURNED);
		} else {
			for (SearchResultEntry searchResultEntry : searchResultEntries) {
				final Collection<Attribute> attributes = searchResultEntry
						.getAttributes();
				final Map<String, String[]> attrs = new LinkedHashMap<String, String[]>();
				final LdapAccount ldapAccount = new LdapAccount();
				ldapAccount.setDn(searchResultEntry.getDN());
				for (Attribute attribute : attributes) {
					if (UNIQUE_ID_ATTRIBUTE_NAME.equalsIgnoreCase(attribute
							.getName())) {
						ldapAccount.setUid(attribute.getValues()[0]);
					} else {
						attrs.put(attribute.getName(), attribute.getValues());
					}
				}
				ldapAccount.setAttributes(attrs);
				searchResultAccounts.add(ldapAccount);
			}
			LOGGER.trace("exiting.");
			return searchResultAccounts;
		}
	}

	/**
	 * Binds as admin without inspecting the bind result, then searches the configured search DN
	 * subtree for the uid; a null list requests all attributes. On a non-success search code only
	 * the uid is set, and no DN is ever set here. Leaves the connection under the admin bind.
	 */
	@Override
	public LdapAccount getUserWithSystemAccount(final String uid,
			final List<String> attributesToReturn) throws LDAPException {
		LOGGER.trace("entering getUserWithSystemAccount.");
		LdapAccount ldapAccount = new LdapAccount();
		ldapAccount.setUid(uid);
		this.bindWithAdminAccount();
		LdapEnvironmentConfig ldapEnvironmentConfig;
		try {
			ldapEnvironmentConfig = LdapEnvironmentConfig.getInstance();
		} catch (LdapCreateOperationException ldapCreateOperationException) {
			throw ((LDAPException) ldapCreateOperationException.getCause());
		}
		final String searchDn = ldapEnvironmentConfig.getSearchDn();
		List<Filter> filterList = new ArrayList<Filter>();
		filterList.add(Filter.createEqualityFilter(UNIQUE_ID_ATTRIBUTE_NAME,
				uid));
		Filter filter = Filter.createANDFilter(filterList);
		SearchRequest searchRequest;
		if (null == attributesToReturn) {
			searchRequest = new SearchRequest(searchDn, SearchScope.SUB,
					filter);
		} else {
			String[] attributesArray = attributesToReturn
					.toArray(new String[attributesToReturn.size()]);
			searchRequest = new SearchRequest(searchDn, SearchScope.SUB,
					filter, attributesArray);
		}
		SearchResult searchResult = this.getSearchResult(searchRequest);
		if (ResultCode.SUCCESS == searchResult.getResultCode()) {
			this.processSearchResultAccounts(searchResult, ldapAccount);
		}
		LOGGER.trace("exiting getUserWithSystemAccount.");
		return ldapAccount;
	}

	/**
	 * Unlike the list version, every entry writes into the one given account, so with several
	 * matches the uid and attributes of the last entry remain.
	 */
	private void processSearchResultAccounts(final SearchResult searchResult,
			final LdapAccount ldapAccount) throws LDAPException {
		LOGGER.trace("entering processSearchResultAccounts...");
		final List<SearchResultEntry> searchResultEntries = searchResult
				.getSearchEntries();
		if (null == searchResultEntries || searchResultEntries.isEmpty()) {
			throw new LDAPException(ResultCode.NO_RESULTS_RETURNED);
		} else {
			for (SearchResultEntry searchResultEntry : searchResultEntries) {
				final Collection<Attribute> attributes = searchResultEntry
						.getAttributes();
				final Map<String, String[]> attrs = new LinkedHashMap<String, String[]>();
				for (Attribute attribute : attributes) {
					if (UNIQUE_ID_ATTRIBUTE_NAME.equalsIgnoreCase(attribute
							.getName())) {
						ldapAccount.setUid(attribute.getValues()[0]);
					} else {
						attrs.put(attribute.getName(), attribute.getValues());
					}
				}
				ldapAccount.setAttributes(attrs);
			}
			LOGGER.trace("exiting.");
		}
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.drabenix.util.ldap.LdapOperation#resetPassword(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public LdapResult resetPassword(final String uid, final String newPassword) {
		// Admin-style reset: pwdReset is set, so the next authenticateAndGetAttributes reports
		// PasswordResetRequired.
		LOGGER.trace("entering...");
		LdapResult ldapResult = this.resetUserPassword(uid, newPassword, false);
		LOGGER.trace("exiting.");
		return ldapResult;
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.drabenix.util.ldap.LdapOperation#resetForgottenPassword(java.
	 * lang.String, java.lang.String)
	 */
	public LdapResult resetForgottenPassword(final String uid,
			final String newPassword) {
		// Changes only the password and leaves pwdReset as it was, so no forced change follows.
		LOGGER.trace("entering...");
		LdapResult ldapResult = this.resetUserPassword(uid, newPassword, true);
		LOGGER.trace("exiting.");
		return ldapResult;
	}

	/**
	 * No current password is needed. After getDn the admin bind is in effect, so both modifies run
	 * as admin. Only the final modify's result is converted into the returned LdapResult.
	 */
	private LdapResult resetUserPassword(final String uid,
			final String newPassword, final boolean isForgotPwd) {
		LOGGER.trace("entering...");
		LdapResult ldapResult = new LdapResult();
		try {
			ArgumentValidator.checkNotNullOrEmpty(new String[] {
					UNIQUE_ID_ATTRIBUTE_NAME, "newPassword" }, uid, newPassword);
			final String dn = this.getDn(uid);
			List<Modification> modifications = new ArrayList<Modification>();
			// flag the reset before the password itself is changed
			if (!isForgotPwd) {
				modifications.add(new Modification(ModificationType.REPLACE,
						"pwdReset", new String[] { "TRUE" }));
				this.modify(dn, modifications);
			}
			// replace the user's password attribute value with the new
			// password
			modifications = new ArrayList<Modification>();
			modifications.add(new Modification(ModificationType.REPLACE,
					"userPassword", new String[] { newPassword }));

			if (!isForgotPwd) {
				// keep the pwdReset flag set so the user must change the
				// password at next login
				modifications.add(new Modification(ModificationType.REPLACE,
						"pwdReset", new String[] { "TRUE" }));
			}
			final LDAPResult changeResult = this.modify(dn, modifications);
			ldapResult.convert(changeResult);
		} catch (LDAPException ldape) {
			ldapResult.convert(ldape);
			LOGGER.error(ldape.getMessage(), ldape);
		}
		LOGGER.trace("exiting.");
		return ldapResult;
	}

	/**
	 * Each helper builds a fresh LdapOperationRetryConnection and hands it the shared connection
	 * with the configured retry count and interval. Apart from that connection, no state carries
	 * from one call to the next.
	 */
	private BindResult authenticateBind(String dn, String password)
			throws LDAPException {
		LdapOperationRetryConnection connection = new LdapOperationRetryConnection();
		return connection.authenticateBind(this.connection, dn, password,
				this.numberOfRetry, this.timeIntervalBetweenRetry);
	}

	private SearchResultEntry getEntry(final String dn,
			final List<String> attributesToReturn) throws LDAPException {
		LdapOperationRetryConnection connection = new LdapOperationRetryConnection();
		return connection.getEntry(this.connection, dn, attributesToReturn,
				this.numberOfRetry, this.timeIntervalBetweenRetry);
	}

	/**
	 * Replays the stored admin bind request, switching the shared connection to the admin
	 * identity.
	 */
	private BindResult bindWithAdminAccount() throws LDAPException {
		LdapOperationRetryConnection connection = new LdapOperationRetryConnection();
		return connection.bindWithAdminAccount(this.connection,
				this.adminBindRequest, this.numberOfRetry,
				this.timeIntervalBetweenRetry);
	}

	private SearchResult getSearchResult(final SearchRequest searchRequest)
			throws LDAPException {
		LdapOperationRetryConnection connection = new LdapOperationRetryConnection();
		return connection.getSearchResult(this.connection, searchRequest,
				this.numberOfRetry, this.timeIntervalBetweenRetry);
	}

	private LDAPResult modify(String dn, List<Modification> modifications)
			throws LDAPException {
		LdapOperationRetryConnection connection = new LdapOperationRetryConnection();
		return connection.modify(this.connection, dn, modifications,
				this.numberOfRetry, this.timeIntervalBetweenRetry);
	}

	/**
	 * Single-modification form, used when changing a password; resetUserPassword uses the list
	 * form instead.
	 */
	private LDAPResult modify(String dn, Modification modification)
			throws LDAPException {
		LdapOperationRetryConnection connection = new LdapOperationRetryConnection();
		return connection.modify(this.connection, dn, modification,
				this.numberOfRetry, this.timeIntervalBetweenRetry);
	}

}
