/*
 * Parse exception that keeps the rule UUID it was raised for; each constructor stores it and
 * getUUID reads it back.
 */
package com.torneno.core.expr.exceptions;

/**
 * Thrown for an invalid rule UUID; carries the offending UUID.
 */
public class InvalidRuleUUIDException extends ParseException {
  private String uuid;

  public InvalidRuleUUIDException(Exception e, String uuid) {
    super(e);
    this.uuid = uuid;
  }

  public InvalidRuleUUIDException(String msg, String uuid) {
    super(msg);
    this.uuid = uuid;
  }

  public InvalidRuleUUIDException(String msg, String uuid, Exception e) {
    super(msg, e);
    this.uuid = uuid;
  }

  public String getUUID() {
    return uuid;
  }
}
