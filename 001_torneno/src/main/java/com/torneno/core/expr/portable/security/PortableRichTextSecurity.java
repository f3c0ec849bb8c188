/*
 * Declares one operation that takes an XML string and returns a string, leaving behaviour to
 * implementations.
 */
package com.torneno.core.expr.portable.security;

public interface PortableRichTextSecurity {

  public String cleanXml(String xmlToValidate);
}
