package com.torneno.core.expr;

import com.torneno.core.data.CoreData;
import com.torneno.suiteapi.common.DeepCloneable;
import com.google.common.annotations.GwtCompatible;

/**
 * Expressions can be named, so in general this class includes the expressions name.
 * Any string which can be used as a name can be used, but simple strings are used more often.
 * The 1st character should be an alpha or @ and thereafter then can be alpha, digit, underscore or @.
 * A period as the 1st character denotes a dot-referenced name and thus string is allowed to have
 * beginning characters not allowed as a regular literal reference would. Generally a name will be
 * created like [namespace!]itemname, where "namespace" is a fixed name for interpretation purposes.
 * For example: "a!avaliable_locations" would be written as .a!available_locations in an expression.
 * Some special characters are allowed, but must be handled special. To allow the user to enter these
 * characters a name starting with a character other than A-Z or a-z must be surrounded by single quotes
 * when the name is output (toString()). When the name given to the constructor uses quotes, the quotes
 * are stripped off. Any string can use qoutes around the name to get the expected results.
 * Corresponding constructors are supplied to support the dot and representing the name abstractly
 * (namespace and key). Identifying the namespace against which to evaluate is leftpart to the implementation.
 *
 */
@GwtCompatible
public class Id implements DeepCloneable, Comparable, CoreData {
  
  public static final char SEPARATOR = '!';
  private static final char DOT = '.';
  
  private final Domain domain;
  private final String key;
  private final String okey;
  /**
   * After the first setName call, name and oName never change, because every caller goes through
   * setName and it returns early once nameSet is true.
   */
  private String name; // immutable after created!
  private String oName;
  /**
   * When nameSet is false, name and oName are built from domain and key on first use.
   */
  private boolean nameSet; // the getName() is delayed until it is actually called (some ids never get used)
  private final boolean dot;
  private final boolean simple;
  
  /**
   * Create an Id from a string, return it in the input string case.
   * @param str A string to create an Id from
   */
  public Id(String str) {
    this(str, false);
  }
  
  public Id(Id base, Domain alterDomain) {
    domain = alterDomain;
    key = base.key;
    okey = base.okey;
    dot = base.dot;
    
    // The name is rebuilt from the new domain, so the base's original text, including any quoting
    // or case in its domain, is not carried over.
    resetName();
    String plainDomainString = (domain != null && domain != Domain.DEFAULT) ? domain.getDomainName() : "";
    simple = isSimple(plainDomainString, false) && isSimple(okey, true);
  }
  
  /**
   * Create an Id from a string, return it in the input string case.
   * 
   * @param str A string to create an Id from
   * @param dot should this ID be reference by .? See {@link Id#isDot()}
   */
  public Id(String str, boolean dot) {
    if (str == null)
      throw new NullPointerException("Cannot create an identifier with null name");
    if (str.length() == 0)
      throw new IllegalArgumentException("Cannot create an identifier with zero length key");
    this.dot = dot;
    // Only the first '!' splits the domain from the key. For example, "A!Foo" gives domain "A",
    // okey "Foo", key "foo", name "a!foo" and oName "A!Foo". "!Foo" gives the default domain,
    // while oName keeps the leading '!'.
    int index = str.indexOf(SEPARATOR);
    if (index >= 0) {
      // A trailing separator, as in "a!", leaves an empty key and is rejected.
      if (index == str.length() - 1)
        throw new IllegalArgumentException("Cannot create an identifier with zero length key");    
      String dname = str.substring(0,index);
      okey = str.substring(index + 1);
      domain = dname.length() == 0 ? Domain.DEFAULT : Domain.getDomain(dname);
    }
    else {
      okey = str;
      domain = Domain.DEFAULT;
    }
    if (okey.length() == 0)
      throw new IllegalArgumentException("Cannot create an identifier with zero length key");
    key = okey.toLowerCase();

    // store the name fields directly from the input
    oName = str;
    // name is lowercased as a whole, domain included, while oName keeps the input exactly as
    // given.
    name = str.toLowerCase();
    nameSet = true;
    
    String plainDomainString = (domain != null && domain != Domain.DEFAULT) ? domain.getDomainName() : "";
    simple = isSimple(plainDomainString, false) && isSimple(okey, true);
  }

  /**
   * Create an Id from a domain name and key, otherwise return an error.
   * 
   * @param domainName The default domain name sometimes referenced as a thread or context
   * @param key The key or base name of the object being referenced
   */
  public Id(String domainName, String key) {
    this(domainName, key, false);
  }

  /**
   * Create an Id from a domain name and key, otherwise return an error.
   * 
   * @param domainName The default domain name sometimes referenced as a thread or context
   * @param key The key or base name of the object being referenced
   * @param dot should this ID be reference by .? See {@link Id#isDot()}
   */
  public Id(String domainName, String key, boolean dot) {
    if (key == null)
      throw new NullPointerException("Cannot create an identifier with null key");
    if (key.length() == 0)
      throw new IllegalArgumentException("Cannot create an identifier with zero length key");
    this.dot = dot;
    
    // An empty domain name is treated the same as a null one.
    if (domainName != null && domainName.length() > 0) {
      domainName = domainName.toLowerCase();
    }
    else {
      domainName = null;
    }
    domain = Domain.getDomain(domainName);
    okey  = key;
    this.key = key.toLowerCase();

    String plainDomainString = (domain != null && domain != Domain.DEFAULT) ? domain.getDomainName() : "";
    simple = isSimple(plainDomainString, false) && isSimple(okey, true);
  }
  
  /**
   * Create an Id from a domain name and key, otherwise return an error.
   * @param domain A default domain sometimes referenced as a thread or context
   * @param key The key or base name of the object being referenced
   */
  public Id(Domain domain, String key) {
    this(domain, key, false);
  }
  
  /**
   * Create an Id from a domain name and key, otherwise return an error.
   * @param domain A default domain sometimes referenced as a thread or context
   * @param key The key or base name of the object being referenced
   * @param dot Should this ID be reference by .? See {@link Id#isDot}
   */
  public Id(Domain domain, String key, boolean dot) {
    if (key == null)
      throw new NullPointerException("Cannot create an identifier with null key");
    if (key.length() == 0)
      throw new IllegalArgumentException("Cannot create an identifier with zero length key");
    
    this.dot = dot;
    this.domain = domain;
    this.okey  = key;
    this.key = key.toLowerCase();
    
    String plainDomainString = (domain != null && domain != Domain.DEFAULT) ? domain.getDomainName() : "";
    simple = isSimple(plainDomainString, false) && isSimple(okey, true);
  }
  
  private void setName() {
    // just return if already set
    if (nameSet) return;
    resetName();
  }

  private void resetName() {
    String domainName = domain != null ? domain.getDomainName() : null;
    if (domainName != null && domainName.length() > 0) {
      name = domainName + SEPARATOR + key;
      oName = domainName + SEPARATOR + okey;
    }
    else {
      name = key;
      oName = okey;
    }
    nameSet = true;
  }
  
  /**
   * The original expression that this Id is created from.
   * 
   * @return The full expression
   */
  @Deprecated
  public String getOriginalExpression() {
    setName();
    return oName;
  }
  
  /**
   * The domain of this Id.
   * 
   * @return The domain
   */
  public Domain getDomain() {
    return domain;
  }
  
  /**
   * The lower-case key of this Id.
   * 
   * @return The key
   */
  public String getKey() {
    return key;
  }
  
  /**
   * The key of the original expression.
   * 
   * @return The original key
   */
  public String getOriginalKey() {
    return okey;
  }
  
  /**
   * the key of the original expression, which within the given domain is simple, if case insensitivity permits.
   * In other words, this will return the simplest expression that still refers to the same ID, "lowering" any 
   * !domain prefixes. Otherwise, return the full original expression.
   */
  public String getOriginalKey(Domain defaultDomain) {
    // When the Id is in the given default domain, the bare original key is enough. Otherwise the
    // unquoted original text is returned, with any leading '!' stripped.
    if (defaultDomain != null && domain != null && defaultDomain.equals(domain)) {
      return getOriginalKey();
    }
    
    return toString(true, true);
  }
  
  /**
   * The full name of this Id.
   * 
   * @return The full name
   */
  public String getName() {
    setName();
    return name;
  }
  
  /**
   * Is the domain considered unset or set to the default domain?
   * 
   * @return True if the domain is considered either unset or set to default; false otherwise
   */
  public boolean isDefaultDomain() {
    return domain == null || domain == Domain.DEFAULT;
  }
  
  /**
   * The object is in the domain checking or default domain.
   * 
   * this this is in same domain as input or the default domain.
   */
  public boolean isDomainOrDefault(Domain domain) {
    return isDefaultDomain() ? true : this.domain == domain;  // use == since should be cached domains
  }
  
  /**
   * Is the domain set to another domain?
   * 
   * @param checkDomain
   *          The domain to compare to this
   * 
   * @return True if the domain matches
   */
  public boolean isDomain(Domain checkDomain) {
    if (domain == null) return checkDomain == null;
    if (checkDomain == null) return false;
    return domain.isDomain(checkDomain);
  }
  
  /**
   * Dot ids compare by key only; other ids compare by key and domain.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Id)) return false;
    Id other = (Id) o;
    // A dot Id never equals a non-dot Id, even when the keys match.
    if (dot != other.dot) return false;
    if (!key.equals(other.key)) return false;
    return dot ? true : isDomain(other.domain);
  }

  @Override
  public int hashCode() {
    // Dot ids leave the domain out of the hash, matching equals, which ignores the domain for
    // them.
    if (dot) {
      int code = 3 * key.hashCode();
      code ^= dot ? 123 : 456;
      return code;
    }
    int code = domain != null ? domain.hashCode() : 0;
    code ^= 3 * key.hashCode();
    code ^= dot ? 123 : 456;
    return code;
  }

  // defaults to simple
  @Override
  public String toString() {
      setName();
      return toString(simple, false);
  }

  public String toString(boolean skipSingleQuote) {
      return toString(skipSingleQuote, false);
  }
  
  // optionally strips a leading separator from the original name
  private String toString(boolean skipSingleQuote, boolean simplify) {
    setName();
    
    String useName;
    // With simplify set, "!Foo" is rendered as "Foo".
    if (simplify && oName.length() > 0 && oName.charAt(0) == SEPARATOR) {
      useName = oName.substring(1);
    }
    else {
      useName = oName;
    }
    
    if (dot) {
      // For example, oName "x!Foo" on a dot Id gives ".x!Foo" when quotes are skipped and
      // ".'x!Foo'" otherwise.
      return skipSingleQuote ? (String.valueOf('.') + useName) : (".'" + useName + "'");
    }
    return skipSingleQuote ? useName : "'" + useName + "'";
  }
  
  private static boolean EVER_ALLOW_BRACE_NAMESPACE_IN_SIMPLE = false;
  
  public boolean isSimple() {
    return this.simple;
  }

  /**
   * return true when the string can be output without quotes
   * 
   * @param s
   *          a string being checked
   * @return true when string is null, or has at least one character, starts with a letter or @ and
   *         continues with letters, digits, underscores or @
   */
  public static boolean isSimple(String s) {
    return isSimple(s, false);
  }
  
  public static boolean isSimple(String s, boolean allowBraceNamespace) {
    if (s == null) return true;
    int len = s.length();
    if (len < 1) return false;
    int i = 1;
    char c = s.charAt(0);
    
    if (allowBraceNamespace && EVER_ALLOW_BRACE_NAMESPACE_IN_SIMPLE && c == '{') {
      // optional domain namespace in braces
      for (; i < len; i++) {
        c = s.charAt(i);
        if (c == '}') {
          if (++i >= len) return true;
          c = s.charAt(i);
          break;
        }
      }
    }
    
    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '@') {
      // initial a..z requires a..z to follow
      for (; i < len; i++) {
        c = s.charAt(i);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '@')
          continue;
        return false;
      }
      return true;
    }
    else return false;
  }

  /**
   * does this require a dot in front of it if used in an expression?
   */
  public boolean isDot() {
    return dot;
  }
   
  @Override
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "CN_IDIOM_NO_SUPER_CALL",
                                                    justification = "Ids are immutable & Projection.java overrides clone()")
  public Object clone() {
    // Id is immutable, so clone() can return this
    return this;
  }
  
  @Override
  public int compareTo(Object o) {
    // A null or non-Id argument always compares as -1.
    if (o == null || !(o instanceof Id)) return -1;
    Id id2 = (Id) o;
    if (domain == null && id2.domain != null) return 1;
    int r = domain == null ? 0 : domain.compareTo(id2.domain);
    if (r != 0) return r;
    return key == null ? (id2.key == null ? 0 : 1) : (id2.key != null ? key.compareTo(id2.key) : -1);
  }

  /**
   * Can be used as parameter without quotes or dot. Simple.
   * 
   */
  @Override
  public Object asParameter() {
    // The original key case is kept. A non-default domain is prefixed with its domain name and
    // '!', with no quotes or dot.
    String key = getOriginalKey();
    if (isDefaultDomain()) return key;
    return getDomain().getDomainName() + SEPARATOR + key;
  }
}
