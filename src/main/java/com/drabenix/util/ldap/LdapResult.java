/*
 * Translates outcomes from the UnboundID LDAP SDK, either an LDAPResult response or an
 * LDAPException, into an overall result code and a finer detail code, then answers yes/no
 * questions about them. Each public convert overload first calls the private convert(ResultCode),
 * which resets both codes and maps the SDK code to a detail, and then lets password response
 * controls override that detail. The is... predicates read both codes together. The object also
 * carries an account and a lazily created list of search result accounts.
 */
package com.drabenix.util.ldap;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.controls.PasswordExpiredControl;
import com.unboundid.ldap.sdk.controls.PasswordExpiringControl;

import java.util.ArrayList;
import java.util.List;

public class LdapResult {

  private LdapAccount account;
  private List<LdapAccount> searchResultAccounts;
  private LdapResultCode resultCode;
  private LdapResultCode detailCode;

  public LdapResult() {
  }

  /**
   * @return the account
   */
  public LdapAccount getAccount() {
    return account;
  }

  /**
   * @param account the account to set
   */
  public void setAccount(LdapAccount account) {
    this.account = account;
  }

  /**
   * @return the resultCode
   */
  public LdapResultCode getResultCode() {
    return resultCode;
  }

  /**
   * @param resultCode the resultCode to set
   */
  public void setResultCode(LdapResultCode resultCode) {
    this.resultCode = resultCode;
  }

  /**
   * @return the detailCode
   */
  public LdapResultCode getDetailCode() {
    return detailCode;
  }

  /**
   * @param detailCode the detailCode to set
   */
  public void setDetailCode(LdapResultCode detailCode) {
    this.detailCode = detailCode;
  }

  /**
   * The controls are checked after the result code so that they replace its detail; expiring is
   * tested first, so it wins if both controls are present. Example: SUCCESS with the expiring
   * control gives Success/PasswordExpiring, so isPasswordExpiring is true.
   */
  public void convert(LDAPResult ldapResult) {
    // convert results
    ResultCode code = ldapResult.getResultCode();
    this.convert(code);

    // convert controls
    if (ldapResult.hasResponseControl(PasswordExpiringControl.PASSWORD_EXPIRING_OID)) {
      this.setDetailCode(LdapResultCode.PasswordExpiring);
    } else if (ldapResult.hasResponseControl(PasswordExpiredControl.PASSWORD_EXPIRED_OID)) {
      this.setDetailCode(LdapResultCode.PasswordExpired);
    }
  }

  /**
   * Only the expired control is checked here. When isAuthenticating is set, a ConstraintViolation
   * detail becomes AccountLocked. Example: CONSTRAINT_VIOLATION during a bind gives
   * Failure/AccountLocked. If the expired control is present, the detail is already
   * PasswordExpired and is left alone.
   */
  public void convert(LDAPException ldape, boolean isAuthenticating) {
    // convert results
    ResultCode result = ldape.getResultCode();
    this.convert(result);

    // convert controls
    if (ldape.hasResponseControl(PasswordExpiredControl.PASSWORD_EXPIRED_OID)) {
      this.setDetailCode(LdapResultCode.PasswordExpired);
    }

    if (isAuthenticating) {
      LdapResultCode detail = this.getDetailCode();
      if (LdapResultCode.ConstraintViolation == detail) {
        this.setDetailCode(LdapResultCode.AccountLocked);
      }
    }

  }

  public void convert(LDAPException ldape) {
    convert(ldape, false);
  }

  /**
   * Both codes are overwritten on every call, so reusing one instance replaces any earlier
   * outcome. A failure whose code is in neither mapping keeps the Unknown detail.
   */
  private void convert(ResultCode resultCode) {
    if (ResultCode.SUCCESS == resultCode) {
      this.setResultCode(LdapResultCode.Success);
      this.setDetailCode(LdapResultCode.Success);
    } else {
      this.setResultCode(LdapResultCode.Failure);
      this.setDetailCode(LdapResultCode.Unknown);
    }
    // This runs on success too, but neither mapping matches SUCCESS, so the Success detail stays.
    setFailureCode(resultCode);
  }

  /**
   * Extend this to add more result code values.
   * 
   * @param resultCode
   */
  private void setFailureCode(ResultCode resultCode) {
    // The two mappings match disjoint code sets, so at most one of them sets a detail and their
    // order does not matter.
    setServerFailureCode(resultCode);
    setDataFailureCode(resultCode);
  }

  private void setServerFailureCode(ResultCode resultCode) {
    if (ResultCode.INVALID_CREDENTIALS == resultCode) {
      this.setDetailCode(LdapResultCode.InvalidCredentials);
    } else if (ResultCode.CONSTRAINT_VIOLATION == resultCode) {
      this.setDetailCode(LdapResultCode.ConstraintViolation);
    } else if ((ResultCode.SERVER_DOWN == resultCode) || (ResultCode.REFERRAL == resultCode)) {
      this.setDetailCode(LdapResultCode.ServerUnavailable);
    } else if (ResultCode.BUSY == resultCode) {
      this.setDetailCode(LdapResultCode.ServerBusy);
    } else if ((ResultCode.TIME_LIMIT_EXCEEDED == resultCode) || (ResultCode.TIMEOUT == resultCode)) {
      this.setDetailCode(LdapResultCode.OperationTimeout);
    }
  }

  private void setDataFailureCode(ResultCode resultCode) {
    if (ResultCode.ENTRY_ALREADY_EXISTS == resultCode) {
      this.setDetailCode(LdapResultCode.AccountAlreadyExists);
    } else if (ResultCode.NO_RESULTS_RETURNED == resultCode) {
      this.setDetailCode(LdapResultCode.NoResultsReturned);
    } else if (ResultCode.NO_SUCH_OBJECT == resultCode) {
      this.setDetailCode(LdapResultCode.NoSuchObject);
    } else if (ResultCode.SIZE_LIMIT_EXCEEDED == resultCode) {
      this.setDetailCode(LdapResultCode.SizeLimitExceeded);
    } else if (ResultCode.FILTER_ERROR == resultCode) {
      this.setDetailCode(LdapResultCode.FilterError);
    }
  }
  
  /**
   * Before any convert or setResultCode call, resultCode is null, so both isSuccess and isFailure
   * return false.
   */
  public boolean isSuccess() {
    return (resultCode == LdapResultCode.Success);
  }
  
  public boolean isFailure() {
    return (resultCode == LdapResultCode.Failure);
  }
  
  public boolean isAccountLocked() {
    return (isFailure() && (getDetailCode() == LdapResultCode.AccountLocked));
  }
  
  public boolean isConstraintViolation() {
    return (isFailure() && (getDetailCode() == LdapResultCode.ConstraintViolation));
  }
  
  public boolean isCredentialsViolation() {
    return (isFailure() && (getDetailCode() == LdapResultCode.InvalidCredentials));
  }
  
  public boolean isPasswordExpiring() {
    return (isSuccess() && (getDetailCode() == LdapResultCode.PasswordExpiring));
  }
  
  /**
   * This holds when a successful response carried the expired control, which only
   * convert(LDAPResult) can set alongside Success.
   */
  public boolean isWithinGraceAuthAttempts() {
    return (isSuccess() && (getDetailCode() == LdapResultCode.PasswordExpired));
  }
  
  public boolean isPasswordExpired() {
    return (isFailure() && (getDetailCode() == LdapResultCode.PasswordExpired));
  }
  
  /**
   * None of the convert paths assign AccountInActive, so this is true only after a caller sets
   * that detail with setDetailCode.
   */
  public boolean isAccountInactive() {
    return (isFailure() && (getDetailCode() == LdapResultCode.AccountInActive));
  }
  
  public boolean isServerUnavailable() {
    return (isFailure() && (getDetailCode() == LdapResultCode.ServerUnavailable));
  }
  public boolean isServerBusy() {
    return (isFailure() && (getDetailCode() == LdapResultCode.ServerBusy));
  }
  
  
  public boolean isOperationTimeout() {
    return (isFailure() && (getDetailCode() == LdapResultCode.OperationTimeout));
  }
  
  
  public boolean isUnknown() {
    return (isFailure() && (getDetailCode() == LdapResultCode.Unknown));
  }

  /**
   * The list is created on first access, so this never returns null; a null passed to
   * setSearchResultAccounts becomes a fresh empty list on the next call. The returned list is the
   * stored one, so callers can add to it directly.
   */
  public List<LdapAccount> getSearchResultAccounts() {
    if (searchResultAccounts == null){
      this.searchResultAccounts = new ArrayList<LdapAccount>();
    }
    return searchResultAccounts;
  }

  public void setSearchResultAccounts(List<LdapAccount> searchResultAccounts) {
    this.searchResultAccounts = searchResultAccounts;
  }
  
}
