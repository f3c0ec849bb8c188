/*
 * Defines the namespaces that prefix identifiers in expressions, such as pv!name, as a fixed set
 * of shared instances plus custom ones made on demand. Each instance carries flags set once at
 * construction; the shorter constructors fill the rest with defaults, so most constants are
 * standard and non-custom and neither honor binding scope nor are required. Construction registers
 * each named instance in a static map keyed by its lower-cased name, and getDomain looks names up
 * there, creating a custom domain for an unknown name. Because the registry hands out one instance
 * per name, isDomain and filter compare by identity.
 */
package com.torneno.core.expr;

import com.google.common.annotations.GwtCompatible;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

@GwtCompatible
public class Domain implements Comparable {

  /**
   * Must stay above the constants: static fields initialize in textual order and each named
   * constructor writes to this map, so declaring it later would throw a NullPointerException
   * during class initialization.
   */
  private final static ConcurrentHashMap<String,Domain> map = new ConcurrentHashMap<String,Domain>();
  /**
   * Its null name keeps it out of the registry; getDomain(null) returns it, and compareTo orders
   * it before every named domain.
   */
  public final static Domain DEFAULT = new Domain(null, null, true);
  public final static Domain CT = new Domain("*", null);
  public final static Domain PM = new Domain("pm", "Process Model Properties");
  public final static Domain PV = new Domain("pv", "Process Variables");
  public final static Domain PP = new Domain("pp", "Process Properties");
  public final static Domain TP = new Domain("tp", "Task Properties");
  public final static Domain AC = new Domain("ac", "Node Inputs or Outputs");
  public final static Domain FE = new Domain("fe", null);
  public final static Domain MSG = new Domain("msg", "Message Properties");
  public final static Domain PVP = new Domain("pvp", null);

  public final static Domain RULE = new Domain("rule", "Rule(s)", false, false, true, false);
  public final static Domain CONS = new Domain("cons", "Constant(s)", true);
  public final static Domain RI = new Domain("ri", "Rule Input");

  public final static Domain BIND = new Domain("bind", null);
  public final static Domain ENTRY = new Domain("entry", null);

  public final static Domain FN = new Domain("fn", null, false, true, true, true);
  public final static Domain EXT = new Domain("ext", null, false, true, false, true);
  public final static Domain INT = new Domain("int", null, false, true, false, true);
  public final static Domain TYPE = new Domain("type", null, false, false, true, true);
  public final static Domain CUSTOM = new Domain("custom", null, false, false, false, true);

  public final static Domain DATA = new Domain("data", null);
  public final static Domain PARSE = new Domain("parse", null);

  public final static Domain LOCAL = new Domain("local", "Local Variables");

  public final static Domain RECORD_FIELD = new Domain("rf", "Record Fields");
  public final static Domain RECORD_PROPERTY = new Domain("rp", "Record Properties");
  public final static Domain RECORD_TYPE_PROPERTY = new Domain("rt", "Record Type Properties");
  public final static Domain RECORD = new Domain("record", "Record");

  public final static Domain SYS = new Domain("a", "System Rule(s)", false, false, true, false);
  public final static Domain RECORD_SOURCE_PARAMETER = new Domain("rsp", "Record Source Parameters");
  public final static Domain RECORD_VIEW_PROPERTY = new Domain("rvp", "Record View Properties");

  public final static Domain FLOW = new Domain("flow", "SAIL Execution Flow");

  public final static Domain LAMBDA = new Domain("lambda", "Lambdas", false, true, false, false);

  public final static Domain SASA = new Domain("sasa", "SASA Variables");
  public final static Domain SAVE = new Domain("save", "Saves Implicit Binding(s)");
  public final static Domain ENVIRONMENT = new Domain("env", "Environment Variables");

  public final static Domain TEST = new Domain("test", "Test Variables");

  /**
   * Domain for synthetic bindings used by evalwithcontext.
   */
  public final static Domain SYN = new Domain("syn", "Synthetic bindings for evalwithcontext");

  /**
   * Domain for HTTP request variables
   */
  public final static Domain HTTP = new Domain("http", "HTTP Request");

  /**
   * Domain for a special "chain" binding. It honors binding scope and is required.
   */
  public final static Domain CHAIN = new Domain("chain", "Chain binding", false, false, false, false, false, true, true, true);

  /**
   * Domain for function variables.
   */
  public final static Domain FV = new Domain("fv", "Function Variables");

  /**
   * Only honorBindingScope and required are final, but every field is assigned only in the
   * constructor and nothing here changes them afterwards.
   */
  private String domainName;
  private boolean constant;
  private boolean eval;
  private String longDomainName;
  private boolean reference;
  private boolean dotRetained;
  private boolean custom;
  private boolean standard;
  private final boolean honorBindingScope;
  private final boolean required;

  /**
   * Defaults constant to false; the chain ends at the ten-argument constructor with eval,
   * reference, dotRetained, custom, honorBindingScope and required false and standard true.
   */
  private Domain(final String domainName, final String longDomainName) {
    this(domainName, longDomainName, false);
  }

  private Domain(final String domainName, final String longDomainName, final boolean constant) {
    this(domainName, longDomainName, constant, false, false, false);
  }

  private Domain(final String domainName, final String longDomainName, final boolean constant, final boolean eval, final boolean reference, final boolean dotRetained) {
    this(domainName, longDomainName, constant, eval, reference, dotRetained, false, true, false, false);
  }

  private Domain(final String domainName, final String longDomainName, final boolean constant, final boolean eval, final boolean reference, final boolean dotRetained, final boolean custom, final boolean standard, final boolean honorBindingScope, final boolean required) {
    // Stored lower-cased so that getDomain, which lower-cases its argument, matches regardless of
    // case: "PV" and "pv" both find PV.
    this.domainName = (domainName != null) ? domainName.toLowerCase() : null;
    this.longDomainName = longDomainName;
    this.constant = constant;
    this.eval = eval;
    this.reference = reference;
    this.dotRetained = dotRetained;
    this.custom = custom;
    this.standard = standard;
    this.honorBindingScope = honorBindingScope;
    this.required = required;

    // Registered under the lower-cased name, matching the lookup in getDomain
    if(domainName != null)
      map.putIfAbsent(this.domainName, this);
  }

  /**
   * Used only for names missing from the registry: custom is true, standard is false and every
   * other flag is false.
   */
  private Domain(final String domainName) {
    this(domainName, null, false, false, false, false, true, false, false, false);
  }

  public String getDomainName() {
    return domainName;
  }

  public boolean isCustom() {
    return custom;
  }

  public boolean isBindingScopeHonored() {
    return honorBindingScope;
  }

  public boolean isRequired() {
    return required;
  }

  public static Domain getDomain(String name) {
    if (name == null)
      return DEFAULT;
    // An empty name skips the lookup and falls through to creating a domain.
    Domain domain = ((name.length() > 0) ? map.get(name.toLowerCase()) : null);
    if (domain == null) {
      // The new instance is not used directly; re-reading the map returns whichever instance won
      // putIfAbsent, so callers asking for "myDom" and "MYDOM" all receive the one registered
      // under "mydom".
      new Domain(name);
      domain = map.get(name.toLowerCase());
    }

    return domain;
  }

  public String getExpression(String name) {
    // Lower-cases only the item name, since domainName is already lower-case:
    // PV.getExpression("Total") gives "pv!total", while getCasedExpression gives "pv!Total".
    return domainName + '!' + name.toLowerCase();
  }

  public String getCasedExpression(String name) {
    return domainName + '!' + name;
  }

  public boolean isDomain(Domain d) {
    // Identity comparison holds because each name maps to a single registered instance.
    return (d == null) ? false : (d == this);
  }

  public List<Id> filter(Collection<Id> ids) {
    List<Id> results = new ArrayList<Id>();
    Iterator<Id> iter = ids.iterator();
    while (iter.hasNext()) {
      Id id = iter.next();
      // Keeps ids whose domain is this exact instance, preserving input order.
      if (isDomain(id.getDomain()))
        results.add(id);
    }
    return results;
  }

  /**
   * This is a very convenient method for filtering Ids out of a collection based on their domain as well
   * as converting the keys into QNames all in one fell swoop
   *
   * @param ids Ids you want to filter out
   * @return QName for each matching Id that is in this domain
   */
  public List<QName> filterOriginalKeyToQName(Collection<Id> ids) {
    List<Id> filtered = filter(ids);
    List<QName> results = new ArrayList<QName>();
    for (Id id : filtered) {
      // QName.valueOf reads the "{namespace}local" form, so "{urn:a}amount" yields namespace urn:a
      // and local part amount; a key without braces becomes a local part only.
      results.add(QName.valueOf(id.getOriginalKey()));
    }
    return results;
  }

  public boolean isConstant() {
    return constant;
  }

  public boolean isEval() {
    return eval;
  }

  public String getLongDomainName() {
    return longDomainName;
  }

  public boolean isReference() {
    return reference;
  }

  public boolean isDotRetained() {
    return dotRetained;
  }

  @Override
  public String toString() {
    return domainName;
  }

  public boolean isStandard() {
    return standard;
  }

  /** {@inheritDoc} */
  @Override
  public int compareTo(Object o) {
    // Anything that is not a Domain, including null, compares as less.
    if (o == null || !(o instanceof Domain)) {
      return -1;
    }

    final String otherDomainName = ((Domain)o).domainName;
    // A null name, held among the constants only by DEFAULT, orders first; two named domains
    // compare by their lower-cased names.
    if (domainName == null) {
      return otherDomainName == null ? 0 : -1;
    } else {
      return otherDomainName == null ? 1 : domainName.compareTo(otherDomainName);
    }
  }
}
