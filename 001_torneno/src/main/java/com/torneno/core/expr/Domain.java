/*
 * Defines named expression domains as shared instances, one per lower-cased name, each carrying
 * flags such as constant, eval, reference, dot-retained and process-only, plus an evaluable
 * provenance, an optional data domain and annotation lists. A static concurrent map keyed by
 * lower-cased name, or "DEFAULT" for a null or empty name, holds every instance. The constants
 * below fill it through DomainBuilder.buildStandard as the class initializes, and getDomain later
 * returns the registered instance or registers a new custom one through build. Because isDomain
 * and isOneOf compare by identity, readResolve swaps deserialized copies for the registered
 * instance.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.annotations.AnnotationValidity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ordering and equality both use only the lower-cased domainName; the raw Comparable type lets
 * compareTo receive any object.
 */
public final class Domain implements Comparable, Serializable {
  private static final long serialVersionUID = 1L;
  
  // Shared between all domains and builders for creating unique instances of each domain only once.
  private final static ConcurrentHashMap<String, Domain> map = new ConcurrentHashMap<String, Domain>();

  /**
   * Built from a null name, so it is stored under the key "DEFAULT". isDomain and
   * evaluableProvenanceOf treat a null domain as this one, which matches its MIXED_TYPES
   * provenance. These initializers run after the map field above in textual order, so the map
   * already exists when buildStandard uses it.
   */
  public final static Domain DEFAULT = new DomainBuilder(null).isConstant(true).evaluableProvenance(EvaluableProvenance.MIXED_TYPES).buildStandard();
  public final static Domain CT = new DomainBuilder("*").buildStandard();
  public final static Domain PM = new DomainBuilder("pm").longDomainName("Process Model Properties").processOnly().buildStandard();
  /**
   * Domains given validVariable return that list from getValidVariableAnnotationList; the others
   * keep the builder's starting list.
   */
  public final static Domain PV = new DomainBuilder("pv").longDomainName("Process Variables").validVariable(AnnotationValidity.PV_VARIABLE_ANNOTATIONS).processOnly().buildStandard();
  public final static Domain PP = new DomainBuilder("pp").longDomainName("Process Properties").validVariable(AnnotationValidity.PP_VARIABLE_ANNOTATIONS).processOnly().buildStandard();
  public final static Domain TP = new DomainBuilder("tp").longDomainName("Task Properties").validVariable(AnnotationValidity.TP_VARIABLE_ANNOTATIONS).processOnly().buildStandard();
  public final static Domain AC = new DomainBuilder("ac").longDomainName("Node Inputs or Outputs").validVariable(AnnotationValidity.AC_VARIABLE_ANNOTATIONS).processOnly().buildStandard();
  public final static Domain OUT = new DomainBuilder("out").longDomainName("Node Outputs").processOnly().buildStandard();
  public final static Domain FE = new DomainBuilder("fe").longDomainName(null).buildStandard();
  public final static Domain MSG = new DomainBuilder("msg").longDomainName("Message Properties").processOnly().buildStandard();
  public final static Domain PVP = new DomainBuilder("pvp").longDomainName(null).buildStandard();
  public final static Domain CONS = new DomainBuilder("cons").longDomainName("Constant(s)").isConstant(true).buildStandard();
  public final static Domain RI = new DomainBuilder("ri").longDomainName("Rule Input").buildStandard();
  public final static Domain BIND = new DomainBuilder("bind").buildStandard();
  public final static Domain ENTRY = new DomainBuilder("entry").buildStandard();
  public final static Domain PARSE = new DomainBuilder("parse").buildStandard();
  public final static Domain LOCAL = new DomainBuilder("local").longDomainName("Local Variables").buildStandard();
  public final static Domain EP = new DomainBuilder("ep").longDomainName("Error Properties").evaluableProvenance(EvaluableProvenance.SYSTEM_ONLY).processOnly().buildStandard();
  @Deprecated
  public final static Domain RECORD_FIELD = new DomainBuilder("rf").longDomainName("Record Fields").buildStandard();
  @Deprecated
  public final static Domain RECORD_PROPERTY = new DomainBuilder("rp").longDomainName("Record Properties").buildStandard();
  @Deprecated
  public final static Domain RECORD_TYPE_PROPERTY = new DomainBuilder("rt").longDomainName("Record Type Properties").buildStandard();
  /**
   * Among the constants, honorBindingScope and isRequired are set only here and on CHAIN.
   */
  public final static Domain RECORD_VARIABLE = new DomainBuilder("rv").longDomainName("Record Variables").honorBindingScope(true).isRequired(true).buildStandard();
  public final static Domain RECORD_INTERNAL_PROPERTY = new DomainBuilder("rip").longDomainName("Record Internal Property").buildStandard();
  /**
   * supportsLiteralObjectReferences is set true here and on TS, PORTAL_REFERENCE, SITE_REFERENCE
   * and CONTROL_PANEL_REFERENCE only.
   */
  public final static Domain RECORD_TYPE_REFERENCE = new DomainBuilder("recordType").longDomainName("Record Type Reference").supportsLiteralObjectReferences(true).buildStandard();
  public final static Domain RECORD_SOURCE_PARAMETER = new DomainBuilder("rsp").longDomainName("Record Source Parameters").buildStandard();
  public final static Domain RECORD_VIEW_PROPERTY = new DomainBuilder("rvp").longDomainName("Record View Properties").buildStandard();
  public final static Domain FLOW = new DomainBuilder("flow").longDomainName("SAIL Execution Flow").buildStandard();
  public final static Domain SASA = new DomainBuilder("sasa").longDomainName("SASA Variables").buildStandard();
  public final static Domain SAVE = new DomainBuilder("save").longDomainName("Saves Implicit Binding(s)").buildStandard();
  public final static Domain ENVIRONMENT = new DomainBuilder("env").longDomainName("Environment Variables").buildStandard();
  public final static Domain DESIGN_VIEW = new DomainBuilder("designView").longDomainName("Interface Designer Design View Variables").buildStandard();
  public final static Domain TEST = new DomainBuilder("test").longDomainName("Test Variables").buildStandard();
  public final static Domain SDX = new DomainBuilder("sdx").longDomainName("SDX Control Variables").buildStandard();
  public final static Domain SYN = new DomainBuilder("syn").longDomainName("Synthetic bindings for evalwithcontext").buildStandard();
  public final static Domain HTTP = new DomainBuilder("http").longDomainName("HTTP Request").buildStandard();
  public final static Domain FV = new DomainBuilder("fv").longDomainName("Function Variables").buildStandard();
  public final static Domain DATA = new DomainBuilder("data").buildStandard();

  //functions dependencies
  public final static Domain FN = new DomainBuilder("fn").longDomainName(null).isConstant(false).isEval(true).isReference(true).isDotRetained(true).evaluableProvenance(EvaluableProvenance.SYSTEM_ONLY).buildStandard();

  //rules dependencies
  public final static Domain RULE = new DomainBuilder("rule").longDomainName("Rule(s)").isConstant(false).isEval(false).isReference(true).isDotRetained(false).evaluableProvenance(EvaluableProvenance.DESIGN_ONLY).buildStandard();
  /**
   * The lookup key is "a", not the constant's name, so getDomain("a") returns this instance.
   */
  public final static Domain SYS = new DomainBuilder("a").longDomainName("System Rule(s)").isReference(true).evaluableProvenance(EvaluableProvenance.SYSTEM_ONLY).buildStandard();
  public final static Domain EXT = new DomainBuilder("ext").isEval(true).isDotRetained(true).evaluableProvenance(EvaluableProvenance.DESIGN_ONLY).buildStandard();
  public final static Domain INT = new DomainBuilder("int").isEval(true).isDotRetained(true).evaluableProvenance(EvaluableProvenance.DESIGN_ONLY).buildStandard();
  public final static Domain TYPE = new DomainBuilder("type").isReference(true).isDotRetained(true).evaluableProvenance(EvaluableProvenance.DESIGN_ONLY).buildStandard();
  /**
   * Although named "custom", it is built with buildStandard, so isCustom returns false and
   * isStandard returns true for it.
   */
  public final static Domain CUSTOM = new DomainBuilder("custom").isDotRetained(true).evaluableProvenance(EvaluableProvenance.DESIGN_ONLY).buildStandard();

  //chain binding domain
  public final static Domain CHAIN = new DomainBuilder("chain").longDomainName("Chain binding").isStandard(true).honorBindingScope(true).isRequired(true).evaluableProvenance(EvaluableProvenance.DESIGN_ONLY).buildStandard();
  public final static Domain CHART = new DomainBuilder("chart").buildStandard();

  // Interactive activity class.
  public final static Domain ACTOR = new DomainBuilder("actor").longDomainName("Actor").isActor(true).isConstant(false).isEval(true).isReference(true).isDotRetained(false).evaluableProvenance(EvaluableProvenance.DESIGN_ONLY).defaultDataDomain(Domain.PV).validDefinition(AnnotationValidity.ACTOR_DEFINITION_ANNOTATION_LIST).validInvocation(AnnotationValidity.ACTOR_INVOCATION_ANNOTATION_LIST).processOnly().buildStandard();
  /**
   * ACTION takes AC as its data domain while ACTOR, SIGNAL, EVENT and PROCESS take PV; both are
   * declared earlier, so they are already assigned when these initializers read them.
   */
  public final static Domain ACTION = new DomainBuilder("action").longDomainName("Smart Service Action").isActor(true).isConstant(false).isEval(true).isReference(true).isDotRetained(false).evaluableProvenance(EvaluableProvenance.SYSTEM_ONLY).defaultDataDomain(Domain.AC).processOnly().buildStandard();
  public final static Domain SIGNAL = new DomainBuilder("signal").longDomainName("Signal").isActor(true).isConstant(false).isEval(true).isReference(true).isDotRetained(false).evaluableProvenance(EvaluableProvenance.DESIGN_ONLY).defaultDataDomain(Domain.PV).processOnly().buildStandard();
  public final static Domain EVENT = new DomainBuilder("event").longDomainName("Event").isActor(true).isConstant(false).isEval(true).isReference(true).isDotRetained(false).evaluableProvenance(EvaluableProvenance.DESIGN_ONLY).defaultDataDomain(Domain.PV).processOnly().buildStandard();
  /**
   * Only PROCESS calls immediate(true), so isImmediate is true for this constant alone among those
   * declared here.
   */
  public final static Domain PROCESS = new DomainBuilder("process").longDomainName("Process Task Immediately").isActor(true).isConstant(false).isEval(true).isReference(true).isDotRetained(false).immediate(true).evaluableProvenance(EvaluableProvenance.DESIGN_ONLY).defaultDataDomain(Domain.PV).processOnly().buildStandard();
  public final static Domain DRIVER = new DomainBuilder("driver").longDomainName("Driver").isActor(false).isConstant(false).isEval(false).isReference(true).isDotRetained(false).evaluableProvenance(EvaluableProvenance.SYSTEM_ONLY).defaultDataDomain(Domain.DRIVER).processOnly().buildStandard();

  public final static Domain TS = new DomainBuilder("translation").supportsLiteralObjectReferences(true).isDotRetained(true).buildStandard();
  public final static Domain PORTAL_REFERENCE = new DomainBuilder("portal").longDomainName("Portal Reference").supportsLiteralObjectReferences(true).buildStandard();
  public final static Domain SITE_REFERENCE = new DomainBuilder("site").longDomainName("Site Reference").supportsLiteralObjectReferences(true).buildStandard();
  public final static Domain CONTROL_PANEL_REFERENCE = new DomainBuilder("controlPanel").longDomainName("Control Panel").supportsLiteralObjectReferences(true).buildStandard();

  /**
   * Lower-cased name used for equality, hashing, ordering, toString and expression prefixes; null
   * only in the DEFAULT instance, since null and empty names both resolve to the "DEFAULT" key.
   */
  private final String domainName;
  /**
   * The name as passed to the builder, returned by getOriginalDomainName and used by readResolve
   * to find the registered instance.
   */
  private final String originalDomainName;
  private final boolean constant;
  private final boolean eval;
  private final String longDomainName;
  private final boolean reference;
  private final boolean dotRetained;
  private final boolean custom;
  private final boolean standard;
  private final boolean honorBindingScope;
  private final boolean required;
  /**
   * Set only through the builder's processOnly(); true for PM, PV, PP, TP, AC, OUT, MSG, EP and
   * ACTOR through DRIVER.
   */
  private final boolean processOnly;
  /**
   * Builders start at DESIGN_ONLY, and every explicit evaluableProvenance call here passes a named
   * value.
   */
  private final EvaluableProvenance evaluableProvenance;
  private final boolean supportsLiteralObjectReferences;
  private final boolean actor;
  /**
   * Set through defaultDataDomain; null when the builder was not given one.
   */
  private final Domain dataDomain;
  private final boolean immediate;
  private final AnnotationListNamed validVariableAnnotationList;
  private final AnnotationListNamed validInvocationAnnotationList;

  /**
   * Only the builder calls this, and build and buildStandard publish the result through the map.
   */
  private Domain(DomainBuilder builder) {
    // Domain names are stored in lower case, but the original name is
    // still retained.
    this.domainName = builder.domainName != null ? builder.domainName.toLowerCase(Locale.ENGLISH) : null;
    // Keeping the caller's casing lets getOriginalDomainName return, for example, "recordType"
    // while domainName is "recordtype".
    this.originalDomainName = builder.domainName;
    this.longDomainName = builder.longDomainName;
    this.constant = builder.constant;
    this.eval = builder.eval;
    this.reference = builder.reference;
    this.dotRetained = builder.dotRetained;
    this.custom = builder.custom;
    this.standard = builder.standard;
    this.honorBindingScope = builder.honorBindingScope;
    this.required = builder.required;
    this.processOnly = builder.processOnly;
    this.evaluableProvenance = builder.evaluableProvenance;
    this.supportsLiteralObjectReferences = builder.supportsLiteralObjectReferences;
    this.actor = builder.actor;
    this.dataDomain = builder.dataDomain;
    this.immediate = builder.immediate;
    this.validVariableAnnotationList = builder.validVariableAnnotationList;
    this.validInvocationAnnotationList = builder.validInvocationAnnotationList;
  }

  /**
   * This method checks if the passed in domain is equal to the given domain
   * 
   * @param domain
   *          the domain to check
   * @param anyDomain
   *          the domain to compare against
   * 
   * @return true if the domain is the given domain
   */
  public static boolean isOneOf(Domain domain, Domain anyDomain) {
    // The candidate must be non-null, since isDomain is called on it; a null domain argument
    // matches only when the candidate is DEFAULT.
    return anyDomain.isDomain(domain);
  }

  public static boolean isOneOf(Domain domain, Domain domain1, Domain domain2) {
    return domain1.isDomain(domain) || domain2.isDomain(domain);
  }

  public static boolean isOneOf(Domain domain, Domain domain1, Domain domain2, Domain domain3) {
    return domain1.isDomain(domain) || domain2.isDomain(domain) || domain3.isDomain(domain);
  }

  public static boolean isOneOf(Domain domain, Domain domain1, Domain domain2, Domain domain3, Domain domain4) {
    return (domain1.isDomain(domain) || domain2.isDomain(domain) || domain3.isDomain(domain) || domain4.isDomain(domain));
  }

  /**
   * Calls with one to four separate candidates resolve to the fixed-arity overloads above, so this
   * runs for other counts or an explicit array. It stops at the first candidate identical to
   * domain, and an empty array gives false.
   */
  public static boolean isOneOf(Domain domain, Domain... domains) {
    for (Domain subDomain : domains) {
      if (subDomain.isDomain(domain)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Not exposed to external callers; returns all domains defined so far.
   */
  static Set<Domain> getDefinedDomains() {
    // Copies the map's values into a new set, so domains registered later, such as custom ones
    // from getDomain, do not appear in a set already returned; the wrapper rejects changes.
    return Collections.unmodifiableSet(new HashSet<Domain>(map.values()));
  }

  public String getDomainName() {
    return domainName;
  }

  public String getOriginalDomainName() {
    return originalDomainName;
  }
  
  public boolean isCustom() {
    return this.custom;
  }

  public boolean isImmediate() {
    return this.immediate;
  }

  public AnnotationListNamed getValidVariableAnnotationList() {
    return this.validVariableAnnotationList;
  }

  public AnnotationListNamed getValidInvocationAnnotationList() {
    return this.validInvocationAnnotationList;
  }

  public boolean isBindingScopeHonored() {
    return this.honorBindingScope;
  }

  public boolean isRequired() {
    return this.required;
  }

  public boolean isProcessOnly() {
    return processOnly;
  }

  /**
   * Gets the {@link Domain} from the given string
   * 
   * @return Domain
   */
  public static Domain getDomain(String domainName) {
    // Lookup is by lower-cased name, so getDomain("PV") returns the PV constant itself and null or
    // "" returns DEFAULT. An unknown name such as "abc" registers a new domain with the builder
    // defaults: custom true, standard false, DESIGN_ONLY provenance, every other flag false and no
    // long name.
    return new DomainBuilder(domainName).build();
  }

  public String getExpression(String name) {
    // Lower-cases the local part with the English locale after the lower-cased prefix, e.g.
    // PV.getExpression("Total") gives "pv!total".
    return domainName + "!" + name.toLowerCase(Locale.ENGLISH);
  }

  public String getCasedExpression(String name) {
    // Only the local part keeps its case; the prefix is still the lower-cased name, so
    // RECORD_TYPE_REFERENCE.getCasedExpression("X") gives "recordtype!X".
    return domainName + "!" + name;
  }

  public boolean isDomain(Domain d) {
    // Identity works here because constants, getDomain results and deserialized copies all resolve
    // to the single registered instance per key; null stands for DEFAULT, so
    // DEFAULT.isDomain(null) is true.
    Domain otherDomain = d == null ? DEFAULT : d;
    return otherDomain == this;
  }

  public boolean isConstant() {
    return constant;
  }

  public boolean isActor() {
    return actor;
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

  public EvaluableProvenance getEvaluableProvenance() {
    return evaluableProvenance;
  }

  public static EvaluableProvenance evaluableProvenanceOf(Domain domain) {
    // If this function is called on a null domain, treat it as MIXED_TYPES.
    if (domain == null) {
      // Same provenance DEFAULT carries, in line with isDomain treating a null domain as DEFAULT.
      return EvaluableProvenance.MIXED_TYPES;
    }
    return domain.getEvaluableProvenance();
  }

  public boolean supportsLiteralObjectReference() {
    return supportsLiteralObjectReferences;
  }

  @Override
  public int compareTo(Object o) {
    // Any non-Domain, including null, sorts before this domain.
    if (!(o instanceof Domain)) {
      return -1;
    }
    String otherDomainName = ((Domain) o).domainName;
    // A null name sorts before any non-null one and two null names tie; otherwise names compare
    // lexicographically, e.g. DEFAULT against CT gives -1 and "pv" against "pp" gives a positive
    // value.
    return domainName == null ? otherDomainName == null ? 0 : -1 : otherDomainName != null ? domainName.compareTo(otherDomainName) : 1;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      // Only DEFAULT reports equality with null, in line with isDomain's handling of a null
      // domain.
      return this == DEFAULT;
    }
    if (!(o instanceof Domain)) {
      return false;
    }
    Domain otherDomain = (Domain) o;
    String otherDomainName = otherDomain.domainName;
    // Equality is by lower-cased name, so unlike isDomain it also holds between two distinct
    // instances with the same name; the reference check covers two null names.
    return domainName == otherDomainName || (domainName != null && domainName.equals(otherDomainName));
  }

  @Override
  public int hashCode() {
    // Uses the same field as equals, so equal domains hash alike; DEFAULT hashes to 0.
    return domainName != null ? domainName.hashCode() : 0;
  }

  private Object readResolve() {
    // Builds the same key as the builder from the stored original name, so a deserialized PV maps
    // to "pv". If that key is registered, the existing instance replaces the copy and identity
    // checks stay valid; otherwise the copy itself becomes the registered instance.
    String lookupKey = originalDomainName != null && !originalDomainName.isEmpty() ? originalDomainName.toLowerCase() : "DEFAULT";
    Domain existing = map.putIfAbsent(lookupKey, this);
    return existing != null ? existing : this;
  }

  /**
   * Collects settings for one domain; nothing is registered until build or buildStandard, and only
   * the first instance stored for a key is kept.
   */
  static final class DomainBuilder {
    private String domainName;
    private String longDomainName;
    private boolean constant;
    private boolean eval;
    private boolean reference;
    private boolean dotRetained;
    /**
     * Domains that never call evaluableProvenance get DESIGN_ONLY.
     */
    private EvaluableProvenance evaluableProvenance = EvaluableProvenance.DESIGN_ONLY;
    /**
     * Starts true so build yields custom domains; buildStandard switches it to false before
     * constructing.
     */
    private boolean custom = true;
    private boolean standard;
    private boolean honorBindingScope;
    private boolean supportsLiteralObjectReferences;
    private boolean required;
    private boolean actor;
    private Domain dataDomain;
    private boolean immediate;
    /**
     * Each annotation list starts as the result of AnnotationListNamed.valueOf() with no
     * arguments, which is what a domain keeps when the matching setter is not called.
     */
    private AnnotationListNamed validVariableAnnotationList = AnnotationListNamed.valueOf();
    private AnnotationListNamed validInvocationAnnotationList = AnnotationListNamed.valueOf();
    private AnnotationListNamed validDefinitionAnnotationList = AnnotationListNamed.valueOf();
    private boolean processOnly;

    public DomainBuilder(String inName) {
      this.domainName = inName;
    }
    
    public DomainBuilder longDomainName(String longName) {
      this.longDomainName = longName;
      return this;
    }
    
    public DomainBuilder validVariable(AnnotationListNamed validVariableAnnotationList) {
      this.validVariableAnnotationList = validVariableAnnotationList;
      return this;
    }
    
    public DomainBuilder validInvocation(AnnotationListNamed validInvocationAnnotationList) {
      this.validInvocationAnnotationList = validInvocationAnnotationList;
      return this;
    }
    
    public DomainBuilder validDefinition(AnnotationListNamed validDefinitionAnnotationList) {
      this.validDefinitionAnnotationList = validDefinitionAnnotationList;
      return this;
    }
    
    public AnnotationListNamed getValidVariableAnnotationList() {
      return this.validVariableAnnotationList;
    }

    public AnnotationListNamed getValidInvocationAnnotationList() {
      return this.validInvocationAnnotationList;
    }

    public AnnotationListNamed getValidDefinitionAnnotationList() {
      return this.validDefinitionAnnotationList;
    }

    public DomainBuilder isConstant(boolean isConstant) {
      this.constant = isConstant;
      return this;
    }

    public DomainBuilder isActor(boolean isActor) {
      this.actor = isActor;
      return this;
    }

    public DomainBuilder isEval(boolean isEval) {
      this.eval = isEval;
      return this;
    }
    
    public DomainBuilder isReference(boolean isReference) {
      this.reference = isReference;
      return this;
    }
    
    public DomainBuilder isDotRetained(boolean isDotRetained) {
      this.dotRetained = isDotRetained;
      return this;
    }
    
    public DomainBuilder immediate(boolean immediate) {
      this.immediate = immediate;
      return this;
    }
    
    public DomainBuilder evaluableProvenance(EvaluableProvenance ep) {
      this.evaluableProvenance = ep;
      return this;
    }

    public DomainBuilder isCustom(boolean isCustom) {
      this.custom = isCustom;
      return this;
    }

    public DomainBuilder isStandard(boolean isStandard) {
      this.standard = isStandard;
      return this;
    }

    public DomainBuilder honorBindingScope(boolean honor) {
      this.honorBindingScope = honor;
      return this;
    }

    public DomainBuilder supportsLiteralObjectReferences(boolean supportsLiteralObjectReferences) {
      this.supportsLiteralObjectReferences = supportsLiteralObjectReferences;
      return this;
    }

    public DomainBuilder defaultDataDomain(Domain dataDomain) {
      this.dataDomain = dataDomain;
      return this;
    }
    
    public DomainBuilder isRequired(boolean isRequired) {
      this.required = isRequired;
      return this;
    }
    
    /**
     * Unlike the other setters it takes no argument and can only turn the flag on.
     */
    public DomainBuilder processOnly() {
      this.processOnly = true;
      return this;
    }

    public Domain build() {
      // Null or empty names share the "DEFAULT" key; other names are lower-cased, so "Default"
      // maps to "default", a key separate from DEFAULT's.
      String lookupKey = domainName != null && !domainName.isEmpty() ? domainName.toLowerCase() : "DEFAULT";
      Domain retVal = map.get(lookupKey);
      if (retVal == null) {
        // When two threads both see no entry, putIfAbsent keeps whichever instance was stored
        // first, and re-reading the map hands that same instance to both callers.
        map.putIfAbsent(lookupKey, new Domain(this));
        return map.get(lookupKey);
      }
      // An existing entry is returned even when this builder's settings differ; those settings are
      // dropped.
      return retVal;
    }
    
    public Domain buildStandard() {
      String lookupKey = domainName != null && !domainName.isEmpty() ? domainName.toLowerCase() : "DEFAULT";
      Domain retVal = map.get(lookupKey);
      if (retVal == null) {
        // The standard and custom flags change only for a new registration; if the key already
        // exists the returned instance keeps its own flags.
        this.isStandard(true);
        this.isCustom(false);
        map.putIfAbsent(lookupKey, new Domain(this));
        return map.get(lookupKey);
      }
      return retVal;
    }
  }
}
