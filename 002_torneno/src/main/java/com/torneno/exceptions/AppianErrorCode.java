package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianErrorCodeFormatter;
import com.google.common.annotations.GwtCompatible;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Map;

/**
 * A class for defining Appian Error Codes
 * 
 * Error codes are 32-bits in 3 parts. The bit architecture looks like this:
 * 
 * +-------------------+---------------------------------------------------+--------------------------+ | Namespace (4
 * bits) | Category (16 bits) | Specific detail/code (12 bits) |
 * +-------------------+---------------------------------------------------+--------------------------+
 * 
 * They are rendered as (upper case) hex separated by '-' after the 'APNX' prefix, such as 'APNX-E-4040-001'.
 */
@GwtCompatible
public abstract class AppianErrorCode implements IsSerializable {
  // prevent the same error code from being instantiated twice
  private final static Map<String, AppianErrorCode> codes = Maps.newHashMap();
  
  //prefix and regular expressions for matching strings
  private static final String PREFIX = "APNX";
  /**
   * This is an unclosed group: callers append the count and ")", e.g. REG_EX + "{4})" matches
   * exactly four hex digits of either case.
   */
  private static final String REG_EX = "([0-9a-fA-F]";

  // error code is 32 bits int
  private static final int NAMESPACE = 0xf0000000; // 4 bits for namespace
  /**
   * Shifts must match the masks: 28 = 16 + 12 and 12 = the width of DETAIL.
   */
  private static final int NAMESPACE_SHIFT = 28;
  private static final int CATEGORY = 0x0ffff000; // 16 bits for group
  private static final int CATEGORY_SHIFT = 12;
  private static final int DETAIL = 0x00000fff; // 12 bits to define each code

  /**
   * Stays -1 when the no-arg constructor is used, which renders as "APNX-F-FFFF-FFF".
   */
  private int code = -1;
  private boolean hasTitle;
  

  /**
   * Not intended for direct use.
   */
  protected AppianErrorCode() {
  }

  /**
   * Registers an error code without a title.
   */
  protected AppianErrorCode(String code) throws InvalidErrorCode {
    this(code, false);
  }
  
	/**
	 * @param code The code generated as per the class description preceded by APNX. (ex: APNX-E-0C10-003)
	 * @param hasTitle whether or not this code has a title. 
	 * @throws InvalidErrorCode
	 */
  protected AppianErrorCode(String code, boolean hasTitle) throws InvalidErrorCode {
    // Parsing runs before the duplicate check, so a malformed code fails even if it was never
    // registered.
    this.code = fromString(code);
    this.hasTitle = hasTitle;

    // The registry is static, so declaring the same code string twice throws an Error from the
    // second constructor.
    if (codes.containsKey(code)) {
      throw new InvalidErrorCode(code);
    }

    // toErrorCode looks codes up by this exact string.
    codes.put(code, this);
  }
  
	public final boolean hasTitle() {
		return hasTitle;
	}

  /**
   * 
   * @param code
   * @return the value representing the code integer
   * @throws InvalidErrorCode
   */
  private static int fromString(String code) throws InvalidErrorCode {
    // InvalidErrorCode is an Error, so the catch below does not rewrap it; only Exceptions raised
    // while splitting or parsing are wrapped.
    try {
      if (code == null)
        throw new InvalidErrorCode("No error code provided");
      
      // "APNX-E-4040-001" splits into ["APNX", "E", "4040", "001"].
      String[] pieces = code.split("-");
      
      if (!matchesErrorCodePattern(pieces))
        throw new InvalidErrorCode(code);

      // parsed as long so that namespaces 8-F (high bit set) fit into the 32-bit int
      return (int) Long.parseLong(pieces[1] + pieces[2] + pieces[3], 16);
    } catch (Exception e) {
      // wrap any parsing failure
      throw new InvalidErrorCode(e);
    }
  }

  /**
   * convert of a string to error code, allowing matches of this same error code
   * 
   * @param code
   * @return error code, null if not declared
   */
  static AppianErrorCode toErrorCode(String code) {
    return codes.get(code);
  }

  /**
   * @return the namespace portion of the code
   */
  public int getNamespace() {
    // The unsigned shift keeps namespaces 8-F positive; 0xE4040001 gives 0xE.
    return (code & NAMESPACE) >>> NAMESPACE_SHIFT;
  }

  /**
   * @return the category (or group) portion of the code
   */
  public int getCategory() {
    // 0xE4040001 gives 0x4040.
    return (code & CATEGORY) >>> CATEGORY_SHIFT;
  }

  /**
   * @return the specific detail portion of the code
   */
  public int getDetail() {
    // 0xE4040001 gives 0x001.
    return code & DETAIL;
  }

  /**
   * convert a number into a hex string, filling with leading zeros as needed
   * 
   * @param sb
   * @param number
   * @param digits
   */
  private static void appendHex(StringBuffer sb, int number, int digits) {
    // Pads to the given width, e.g. detail 1 with 3 digits becomes "001". Output is always upper
    // case.
    String value = Integer.toHexString(number).toUpperCase();
    
    for (int i = 0; i < digits - value.length(); i++)
      sb.append('0');
    
    sb.append(value);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof AppianErrorCode))
      return false;
    
    // Equality and hashCode use only the int, so instances of different subclasses with the same
    // code are equal.
    return ((AppianErrorCode) other).code == code;
  }

  @Override
  public int hashCode() {
    return code;
  }

  @Override
  public String toString() {
    // The capacity is 4 for the prefix plus 11 for "-E-4040-001".
    StringBuffer sb = new StringBuffer(PREFIX.length() + 11);
    
    sb.append(PREFIX).append("-");
    appendHex(sb, getNamespace(), 1);
    sb.append("-");
    appendHex(sb, getCategory(), 4);
    sb.append("-");
    appendHex(sb, getDetail(), 3);
    return sb.toString();
  }
  
  private static boolean matchesErrorCodePattern(String[] pieces) {
    // Exactly four pieces are required. Because hex letters of either case are accepted, toString
    // may differ from the registered string, e.g. "APNX-e-4040-00a" renders as "APNX-E-4040-00A".
    return pieces.length == 4 && 
        pieces[0].equals(PREFIX) && 
        pieces[1].matches(REG_EX + ")") && 
        pieces[2].matches(REG_EX + "{4})") && 
        pieces[3].matches(REG_EX + "{3})");
  }

  /**
   * Represents an invalid code entered
   */
  protected static class InvalidErrorCode extends Error {

    public InvalidErrorCode(Throwable cause) {
      super("invalid format", cause);
    }

    public InvalidErrorCode(String code) {
      super("invalid format or already declared: " + code);
    }

    public InvalidErrorCode(int code) {
      super("already declared: " + Integer.toHexString(code));
    }

    @Override
    public String toString() {
      return super.toString();
    }
  }
  
  /**
   * Generate the localized message associated for the given code invoking the code parameter callback.
   * 
   * @param callback
   *        callback that will generate a formatted error message based on a code
   * @param arguments
   * @return the localized formatted error message for the error code
   */
  public String getMessage(AppianErrorCodeFormatter callback,
      Object... arguments) {
    return callback.format(this, arguments);
  }

  /**
	 * Generate the localized title associated for the given code invoking the code parameter callback.
	 * 
	 * @param callback
	 *        callback that will generate a formatted error title based on a code
	 * @param arguments
	 * @return the localized formatted error title for the error code
	 */
	
	public String getTitle(AppianErrorCodeTitleFormatter callback,
			Object... arguments) {
		return callback.formatTitle(this, arguments);
	}
  /**
   * Generate the localized message associated for the given code invoking the code parameter callback, and appending
   * the code string itself to the message.
   * 
   * @param callback
   *        callback that will generate a formatted error message based on a code
   * @param arguments
   * @return the localized formatted error message for the error code
   */
  public String getMessageWithCode(AppianErrorCodeFormatter callback,
      Object... arguments) {
    // Yields e.g. "Some message (APNX-E-4040-001)".
    return getMessage(callback, arguments) + " (" + toString() + ")";
  }
}
