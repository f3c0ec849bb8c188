package com.torneno.core.expr.exceptions;

import javax.xml.namespace.QName;

/**
 * Constants used to identify an Error type.
 */
public final class ErrorConstants {
  /**
   * The private constructor prevents instantiation, since this class only holds constants.
   */
  private ErrorConstants() {
    // Make static only
  }

  /**
   * Also used as the local part of QNAME, so changing it changes the type name.
   */
  public static final String LOCAL_PART = "Error";
  /**
   * Qualified name that identifies the Error type.
   */
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", LOCAL_PART);

  /** Field ID for an Error's code field */
  public static final String CODE = "code";

  /** Field ID for an Error's title field */
  public static final String TITLE = "title";

  /** Field ID for an Error's message field */
  public static final String MESSAGE = "message";

  /** Field ID for an Error's details field */
  public static final String DETAILS = "details";

  /** Field ID for an Error's original message with error code */
  public static final String ERROR_ORIGINAL_MESSAGE_WITH_ERROR_CODE = "originalMessageWithErrorCode";

  /** Field ID for an Error's cause field */
  public static final String CAUSE = "cause";

  /** Field ID for an Error's data field */
  public static final String DATA = "data";

}
