/*
 * Parses and renders function URNs made of a fixed prefix, a domain, a canonical key and an
 * optional "?okey=" display key. Each URN is held as an immutable pair of Ids. parse returns null
 * for null or non-matching input rather than throwing.
 */
package com.torneno.core.expr;

import com.google.j2objc.annotations.ObjectiveCName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * (Immutable) This class represents the class for the Function URN
 */
@ObjectiveCName("SAILFunctionUrn")
public class FunctionUrn implements AppianUrn {

  private static final String FUNCTION_URN_PREFIX = "urn:appian:function:v1:";
  /**
   * The domain stops at the first colon, so the key may contain colons but not "?". For example,
   * "urn:appian:function:v1:a:b:c?okey=d" gives domain "a", key "b:c" and okey "d".
   */
  private static final Pattern URN_PATTERN = Pattern.compile("^"+FUNCTION_URN_PREFIX+"(?<domain>[^:]+?):(?<canonicalKey>[^?]+?)(\\?okey=(?<okey>.+))?$");
  private final Id canonicalId;
  private final Id displayId;

  public FunctionUrn(
      Id canonicalId,
      Id displayId) {
    this.canonicalId = canonicalId;
    this.displayId = displayId;
  }

  public Id getCanonicalId() {
    return canonicalId;
  }

  public Id getDisplayId() {
    return displayId;
  }

  @ObjectiveCName("parse:")
  public static FunctionUrn parse(String functionUrn) {
    if(functionUrn == null) {
      return null;
    }

    // Validate FunctionUrn
    Matcher m = URN_PATTERN.matcher(functionUrn);
    if (!m.matches()) {
      return null;
    }

    String okey = m.group("okey");
    return new FunctionUrn(new Id(Domain.getDomain(m.group("domain")), m.group("canonicalKey")),
        okey == null ? null : new Id(okey));
  }

  @ObjectiveCName("asFunctionUrnWithCannonicalId:displayedId:")
  public static String asFunctionUrn(Id canonical, Id displayed) {

    //If they aren't different, backwards-compatible format
    if (displayed == null || (
        canonical.getDomain().equals(displayed.getDomain()) && canonical.getKey()
            .equals(displayed.getOriginalKey())
    )) {
      return FUNCTION_URN_PREFIX+canonical.getDomain()+":"+canonical.getKey();
    }

    //Otherwise, render as display
    return FUNCTION_URN_PREFIX+canonical.getDomain()+":"+canonical.getKey()+"?okey="+displayed.getOriginalKey(Domain.DEFAULT);
  }
}
