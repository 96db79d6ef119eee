/*
 * Names kinds of LDAP operation: read all attributes, modify several, delete, add.
 */
package com.drabenix.util.ldap;

/**
 * LDAP operation types.
 * 
 */
public enum OperationType {

  GetEntryAllAttribute,
  ModifyMultipleAttributes,
  Delete,
  AddEntry

}
