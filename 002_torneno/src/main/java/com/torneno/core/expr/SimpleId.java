package com.torneno.core.expr;

import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.GwtCompatible;

/**
 * A simple identifier consisting of a String name, but also containing a key as defined by
 * getKey(). The key is what is used in indexing storage areas, particularly tables and hashes.
 * Since we support non case-sensitive keys all keys are modified to lower-case if they are not
 * already, and the key is the lower-case version.
 */
@GwtCompatible
class SimpleId implements DeepCloneable, Comparable {
  /**
   * Splits the domain from the key in a name of the form domain!key.
   */
  public static final char SEPARATOR = '!';

  /** Separator for identifiers in dot structures */
  static final char DOT = '.';

  private final Domain domain;

  /**
   * Case insensitive key. This is a lower-case version of okey.
   */
  private final String key;    
  
  /**
   * The original key of the id, in whatever case it had originally.
   */
  private final String okey;

  /**
   * The name of this identifier, this will be lazy initialized/init'd only if needed
   */
  private String name;

  /**
   * The original name of this identifier
   */
  private String oName;
  
  /** Has the name been set? */
  private boolean nameSet;

  /** Whether this is a dot identifier, written with a leading DOT. */
  private final boolean dot;
  
  private final boolean simple;
  
  protected String[] projectKeywords;
  protected TypedValue[] projectTypedValues;

  /**
   * Create an identifier from the specified name, which may carry a domain prefix.
   *
   * @param name Name
   */
  public SimpleId(String name) {
    this(name,false);
  }

  /**
   * Create an identifier with the specified name and a different domain.
   *
   * @param base Identifier whose key is used
   * @param alterDomain Domain of the new id
   */
  public SimpleId(SimpleId base, Domain alterDomain) {
    // Takes key, original key and dot flag from the base id. The name is then rebuilt for the new
    // domain. Project keywords and typed values are not carried over.
    domain = alterDomain;
    key = base.key;
    okey = base.okey;
    dot = base.dot;
    resetName();
    
    String plainDomainString = domain == null ? "" :
        domain == Domain.DEFAULT ? "" : domain.getDomainName();

    // An id is simple only when both the domain string and the original key pass isSimple. The
    // brace namespace is never allowed in the domain part.
    simple = isSimple(plainDomainString, false) && isSimple(okey, true);
  }
  
  /** Creates an identifier from a name of the form [domain!]key. */
  public SimpleId(String name, boolean isDot) {
    if (name == null)
      throw new NullPointerException("Cannot create an identifier with null name");
    if (name.length() == 0)
      throw new IllegalArgumentException("Cannot create an identifier with zero length key");
    this.dot = isDot;
    // Only the first separator splits the name, so "a!b!c" gives domain "a" and key "b!c".
    int in = name.indexOf(SEPARATOR);
    if (in >= 0) {
      // "abc!" throws here. "!abc" has an empty domain name and maps to Domain.DEFAULT.
      if (in == name.length() - 1) {
        throw new IllegalArgumentException("Cannot create an identifier with zero length key");
      }
      String domainName = name.substring(0, in);
      okey = name.substring(in+1);
      domain = domainName.length() == 0 ? Domain.DEFAULT : Domain.getDomain(domainName);
    } else {
      okey = name;
      domain = Domain.DEFAULT;
    }
    if (okey.length() == 0)
      throw new IllegalArgumentException("Cannot create an identifier with zero length key");
    key = okey.toLowerCase();
    // The name is kept exactly as written, so "!abc" keeps its leading separator in the original
    // name.
    oName = name;
    this.name = name.toLowerCase();
    nameSet = true;

    String plainDomainString = domain == null ? "" :
        domain == Domain.DEFAULT ? "" : domain.getDomainName();

    simple = isSimple(plainDomainString, false) && isSimple(okey, true);
  }

  /**
   * Create an identifier with the specified domain name and key.
   *
   * @param domainName Name of the domain, may be <code>null</code> or empty
   * @param key Key to use for this identifier
   */
  public SimpleId(String domainName, String key) {
	  this(domainName, key, false);
  }
  
  public SimpleId(String domainName, String key, boolean isDot) {
    if (key == null)
      throw new NullPointerException("Cannot create an identifier with null key");
    if (key.length() == 0)
      throw new IllegalArgumentException("Cannot create an identifier with zero length key");
    this.dot = isDot;
    // An empty domain name is passed on as null.
    domainName = domainName != null ? domainName.length() > 0 ? domainName.toLowerCase() : null : domainName;
    domain = Domain.getDomain(domainName);
    okey = key;
    this.key = key.toLowerCase();
        
    String plainDomainString = domain == null ? "" :
        domain == Domain.DEFAULT ? "" : domain.getDomainName();

    simple = isSimple(plainDomainString, false) && isSimple(okey, true);

  }
  
  public SimpleId(Domain domain, String key) {
    this(domain, key, false);
  }

  /**
   * The domain may be null; the name is then just the key.
   */
  public SimpleId(Domain domain, String key, boolean isDot) {
    if (key == null)
      throw new NullPointerException("Cannot create an identifier with null key");
    if (key.length() == 0)
      throw new IllegalArgumentException("Cannot create an identifier with zero length key");
    this.dot = isDot;
    this.domain = domain;
    okey = key;
    this.key = key.toLowerCase();
        
    String plainDomainString = domain == null ? "" :
        domain == Domain.DEFAULT ? "" : domain.getDomainName();

    simple = isSimple(plainDomainString, false) && isSimple(okey, true);

  }

  /**
   * Constructors that do not set the name leave it to be built lazily from the domain and key on
   * first use.
   */
  private void setName() {
    if (nameSet)
      return;
    resetName();
  }

  /**
   * resets the cached name of this Id
   */
  private void resetName() {
    String domainName = domain != null ? domain.getDomainName() : null;
    if (domainName != null && domainName.length() > 0) {
      name = domainName + SEPARATOR + key;
      oName = domainName + SEPARATOR + okey;
    } else {
      name = key;
      oName = okey;
    }
    nameSet = true;
  }

  /**
   * @deprecated Returns the original, case-preserved name of this identifier.
   */
  @Deprecated
  public String getOriginalExpression() {
    setName();
    return oName;
  }

  /**
   * Get the domain for this simple id
   *
   * @return Domain, may be <code>null</code>
   */
  public Domain getDomain() {
    return domain;
  }

  /**
   * Get the key associated with this simple id. This may not be exactly the same name as the simple
   * identifier.
   *
   * @return Key name
   * @see #getName
   */
  public String getKey() {
    return key;
  }

  /**
   * Get the original key associated with this simple id. This may not be exactly the same name as the simple
   * identifier.
   *
   * @return Key name
   * @see #getName
   */
  public String getOriginalKey() {
    return okey;
  }
  
  /**
   * Get the original key for the simple id, knowing what the default domain is. If the domains
   * are not the same the full name will be returned, otherwise the simple key will be returned.
   *
   * @param defaultDomain Default domain
   * @return String
   */
  public String getOriginalKey(Domain defaultDomain) {
    // Returns the bare key only when both domains are non-null and equal. Otherwise it returns the
    // full unquoted name, with a leading separator removed.
    if(defaultDomain != null && domain != null && defaultDomain.equals(domain)) {
      return getOriginalKey();
    }
    else {
      return toString(true, true);
    }
  }
  
  /**
   * Get the name associated with this simple id.
   *
   * @return Name
   * @see #getKey
   */
  public String getName() {
    setName();
    return name;
  }

  /**
   * See if the domain for this identifier is the default domain (or no domain).
   *
   * @return boolean
   */
  public boolean isDefaultDomain() {
    return domain == null || domain == Domain.DEFAULT;
  }

  /**
   * See if the domain for this identifier is the default domain (or no domain), or is the
   * specified domain.
   *
   * @param domain Domain to check
   * @return boolean
   */
  public boolean isDomainOrDefault(Domain domain) {
    // Compares domains by reference.
    return isDefaultDomain() || this.domain == domain;
  }

  /**
   * See if two domains are the same.
   *
   * @param check Domain to check
   * @return boolean
   */
  public boolean isDomain(Domain check) {
    if (domain == null)
      return check == null;
    if (check == null)
      return false;
    return domain.isDomain(check);
  }

  /**
   * Keys are compared in lower case, so equality ignores case. Dot ids compare by key alone and
   * ignore the domain. Other ids also need matching domains.
   */
  public boolean equals(Object o) {
    if (!(o instanceof SimpleId)) {
      return false;
    }
    SimpleId id = (SimpleId) o;
    if (dot != id.dot)
      return false;
    if (!key.equals(id.key))
      return false;
    return dot ? true : isDomain(id.domain);
  }

  public int hashCode() {
    // Dot ids leave the domain out of the hash, matching equals, which ignores the domain for
    // them.
    if (dot) {
      int rv = 3 * key.hashCode();
      rv ^= dot ? 123 : 456;
      return rv;
    } else {
      int h = domain != null ? domain.hashCode() : 0;
      h ^= (3 * key.hashCode());
      h ^= dot ? 123 : 456;
      return h;
    }
  }

  /**
   * Returns the original name, quoted unless it is simple, with a leading DOT for dot identifiers.
   *
   * @return String
   */
  public String toString() {
    setName();
    return toString(simple, false);
  }

  /**
   * @param skipSingleQuotes Set true if you do not want single quotes around this identifiers
   *          name.
   * @return String.
   */
  public String toString(boolean skipSingleQuotes) {
    return toString(skipSingleQuotes,false);
  } 
  
  private String toString(boolean skipSingleQuotes, boolean simplify) {
    setName();
    String corename = simplify && (oName.length() > 0) && (oName.charAt(0)==SEPARATOR) ? // a leading SEPARATOR (empty domain name) is stripped when simplifying
              oName.substring(1) : oName;
    if (dot) {
      return skipSingleQuotes ? DOT + corename : DOT + "'" + corename + "'";
    } else {
      return skipSingleQuotes ? corename : "'" + corename + "'";
    }
  }

  /*
   * While false, a { } namespace prefix is never accepted as part of a simple name.
   */
  private static boolean EVER_ALLOW_BRACE_NAMESPACE_IN_SIMPLE = false;
  /**
   * Internal method to indicate if a string is a "simple" name, that is, one which starts
   * with a letter or '@' and continues with letters, digits, '_' or '@'.
   * Mixed case is allowed.
   *
   * @param same Test string
   * @param allowBraceNamespace Allow { } namespace prefix
   * @return true if the string is a simple name
   */
  public static boolean isSimple(String same, boolean allowBraceNamespace) {
    // Null counts as simple and the empty string does not. Otherwise the first character must be a
    // letter or '@'.
    if (same == null) {
      return true;
    }
    int ln = same.length(), i = 0;
    if (ln < 1)
      return false;
    char c = same.charAt(i++);
    // While EVER_ALLOW_BRACE_NAMESPACE_IN_SIMPLE is false, this branch never runs and a leading
    // '{' makes the string non-simple.
    if (allowBraceNamespace && EVER_ALLOW_BRACE_NAMESPACE_IN_SIMPLE &&
        c == '{') {
      while (i < ln) {
        c = same.charAt(i++);
        if (c == '}') {
          if (i < ln) {
            c = same.charAt(i++);
            break;
          } else {
            return true;
          }
        }
      }
    }
    if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '@'))
      return false;
    while (i < ln) {
      c = same.charAt(i++);
      if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '@'))
        return false;
    }
    return true;
  }

  public boolean isDot() {
    return dot;
  }

  /**
   * Returns this same instance rather than a copy.
   */
  public final Object clone() {
    return this;
  }

  public String[] getProjectKeywords() {
    return projectKeywords;
  }

  public void setProjectKeywords(String[] projectKeywords) {
    this.projectKeywords = projectKeywords;
  }

  public TypedValue[] getProjectTypedValues() {
    return projectTypedValues;
  }

  public void setProjectTypedValues(TypedValue[] projectTypedValues) {
    this.projectTypedValues = projectTypedValues;
  }
  
  /**
   * Null or non-SimpleId arguments sort as -1. An id with a null domain sorts after one with a
   * domain. The ordering ignores the dot flag.
   */
  public int compareTo(Object o) {
    if (o == null || !(o instanceof SimpleId)) {
      return -1;
    }
    SimpleId simpleId = (SimpleId) o;
    if (domain == null) {
      return simpleId.domain == null ? key.compareTo(simpleId.key) : +1;
    }
    int domRes = domain.compareTo(simpleId.domain);
    if (domRes != 0) {
      return domRes;
    }
    // Every constructor sets a non-null key.
    if (key == null) {
      return simpleId.key == null ? 0 : +1;
    } 
    if (simpleId.key == null) {
      return -1;
    } 
    return key.compareTo(simpleId.key);
  }
}
