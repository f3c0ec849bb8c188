package com.torneno.common.sigar;

/**
 * Checked exception, so callers of getSigarInstance must handle the case where Sigar cannot be
 * used on this host.
 */
public class SigarUnavailableException extends Exception {

  private static final long serialVersionUID = 1L;

  public SigarUnavailableException() {
    super();
  }

  /**
   * Creates a new SigarUnavailableException
   *
   * @param message the detail message
   */
  public SigarUnavailableException(String message) {
    super(message);
  }

  /**
   * Creates a new SigarUnavailableException
   *
   * @param message the detail message
   * @param t the exception on the cause of why it is thrown
   */
  public SigarUnavailableException(String message, Throwable t) {
    super(message, t);
  }
}
