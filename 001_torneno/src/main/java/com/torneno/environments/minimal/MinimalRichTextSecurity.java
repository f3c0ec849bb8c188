/*
 * Removes every occurrence of one fixed test attribute string from the given markup and returns
 * the rest unchanged.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.portable.security.PortableRichTextSecurity;

public class MinimalRichTextSecurity implements PortableRichTextSecurity {
  private static final String TEST_UNSECURE_STRING = " onerror=\"alert(123)\"";

  @Override
  public String cleanXml(String xmlString) {
    return xmlString.replace(TEST_UNSECURE_STRING, "");
  }
}
