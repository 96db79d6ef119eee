/*
 * Values that LdapResult stores either as its overall outcome (Success or Failure) or as the
 * detail code that refines it.
 */
package com.drabenix.util.ldap;

public enum LdapResultCode {
  // Outcomes
  Success,
  PasswordExpiring,
  Failure,
  // Error details
  AccountLocked,
  ConstraintViolation,
  InvalidCredentials,
  PasswordExpired,
  ServerUnavailable,
  ServerBusy,
  OperationTimeout,
  AccountAlreadyExists, // Resource ALREADY Exists
  NoResultsReturned,
  NoSuchObject,
  SizeLimitExceeded,
  FilterError,
  AccountInActive,
  PasswordResetRequired,
  GraceLogin,
  
  //Unknown
  Unknown,
}
