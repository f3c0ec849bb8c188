package com.torneno.process.runtime.forms;

/**
 * A form built with the legacy form designer.
 */
public class LegacyDesignerForm {

  /**
   * How the values shown on a form are formatted.
   */
  public enum FormFormats {
    /**
     * Values are shown as they are, without formatting.
     */
    UNFORMATTED
  }
}
