package com.torneno.type.cdt;

import javax.xml.namespace.QName;

/**
 * The system type RuleTestResult: the outcome of running one test case of a rule. Values of it are records of that type.
 */
public final class RuleTestResult {

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "RuleTestResult");

  private RuleTestResult() {
  }
}
