/*
 * Models an identifier as a case-folded key, the key as written, an optional Domain and a dot flag
 * that separates data-key lookups from variable lookups. The parsing constructor fills the display
 * strings name, oName and originalDomainAndName at once, while the other constructors leave them
 * for setName to build on first use; the simple flag is computed lazily by setSimple. equals,
 * hashCode and compareTo work on the folded key, so lookups ignore case. The static helpers map
 * identifiers to and from lowercase rule UUIDs through a prefix table that holds entries only for
 * SYS and FN.
 */
package com.torneno.core.expr;

import com.torneno.cache.CoupledElements;
import com.torneno.cache.CoupledKey;
import com.torneno.cache.CoupledValue;
import com.torneno.core.data.CoreData;
import com.torneno.core.expr.portable.CoupledKeysForRule;
import com.torneno.core.expr.portable.CoupledValuesForRule;
import com.torneno.core.util.SizeUtils;
import com.torneno.suiteapi.common.DeepCloneable;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class representing an Id in the Appian Expression language. Conceptually
 * there are two types of Ids, ones that represent a lookup on a named
 * variable, and ones that represent lookups into data (ie: keys for
 * dictionaries, columns in cdts, ect).  Both are represented with the same
 * Java object but are distinguished with the dot method.  When a
 * expression Id is created with the dotted flag the Id is represents key
 * into data. When the dotted flag is not set, the Id is used as a
 * variable in lookup.  Both types may optionally be qualified by a
 * domain.
 */
public class Id implements DeepCloneable, Comparable,
    CoreData, Serializable, CoupledValue {

    /**
     * Separator to use for joining domains
     */
    static public final char SEPARATOR = '!';

    public static final String ZERO_LENGTH_MSG = "Cannot create an identifier with zero length key";
    public static final String NULL_NAME_MSG = "Cannot create an identifier with null name";

    /**
     * Prefixes are folded once here, so foldedUuidForSystemRule and inferDomainFromUuid can
     * concatenate and compare against lowercase text without folding them again.
     */
    public static final String LOWERCASE_UUID_PREFIX_SYSTEM_RULE = "SYSTEM_SYSRULES_".toLowerCase();
    public static final String LOWERCASE_UUID_PREFIX_PLUGIN_COMPONENT = "PLUGIN_COMPONENT_".toLowerCase();
    
    // UUID prefixes for the SYS and FN domains.
    // Primarily used for plugin components and system rules
    private static final Map<Domain, String> LOWERCASE_RULE_UUID_PREFIXES = getDomainToUuidPrefixMap();

    /**
     * Built once at class load and wrapped unmodifiable because it is shared static state; only
     * SYS and FN have entries, so any other domain finds no prefix.
     */
    private static Map<Domain, String> getDomainToUuidPrefixMap() {
        Map<Domain, String> map = new HashMap<>();
        map.put(Domain.SYS, LOWERCASE_UUID_PREFIX_SYSTEM_RULE);
        map.put(Domain.FN, LOWERCASE_UUID_PREFIX_PLUGIN_COMPONENT);
        return Collections.unmodifiableMap(map);
    }

    public static final char DOT = '.';
    private final Domain domain;
    /**
     * key is okey lowercased, and it alone (with domain and dot) drives equals, hashCode and
     * compareTo, so two Ids that differ only in case are equal.
     */
    private final String key;
    private final String okey;
    /**
     * name, oName and originalDomainAndName are derived display strings filled either by the
     * parsing constructor or by resetName; nameSet guards the lazy fill.
     */
    private String originalDomainAndName;
    private String name;
    private String oName;
    private boolean nameSet;
    private final boolean dot;
    /**
     * simple caches whether the Id can print without quotes, and simpleSet marks it as computed.
     */
    private boolean simple;
    private boolean simpleSet;

    public Id(String key) {
        this(key, false);
    }
    
    /**
     * Copies the key, its case and the dot flag from base under another domain; resetName rebuilds
     * the display strings at once because they embed the domain.
     */
    public Id(Id base, Domain alterDomain) {
        this.domain = alterDomain;
        this.key = base.key;
        this.okey = base.okey;
        this.dot = base.dot;
        resetName();
    }

    /**
     * Splits an optional domain before the first '!'. For example, "sys!Foo" looks up domain "sys"
     * and gives okey "Foo", key "foo", oName "sys!Foo" and name "sys!foo". "!Foo" uses the DEFAULT
     * domain, and "sys!" throws because nothing follows the separator.
     */
    public Id(String name, boolean dot) {
        if (name == null) throw new NullPointerException(NULL_NAME_MSG);
        if (name.length() == 0) throw new IllegalArgumentException(ZERO_LENGTH_MSG);
        this.dot = dot;
        int index = name.indexOf(SEPARATOR);
        if (index >= 0) {
            if (index == name.length() - 1) throw new IllegalArgumentException(ZERO_LENGTH_MSG);
            String domainName = name.substring(0, index);
            this.okey = name.substring(index + 1);
            this.domain = domainName.length() == 0 ? Domain.DEFAULT : Domain.getDomain(domainName);
        } else {
            this.okey = name;
            this.domain = Domain.DEFAULT;
        }
        if (okey.length() == 0) throw new IllegalArgumentException(ZERO_LENGTH_MSG);
        key = okey.toLowerCase();
        oName = name;
        this.name = name.toLowerCase();
        // Uses the domain's original spelling when the domain has a non-empty name, otherwise just
        // the key; all display strings are set here, so setName never recomputes them for this
        // constructor.
        originalDomainAndName = domain != null && domain.getDomainName() != null && domain.getDomainName().length() > 0
            ? domain.getOriginalDomainName() + SEPARATOR + okey : okey;
        nameSet = true;
    }

    public Id(String domainName, String key) {
        this(domainName, key, false);
    }

    /**
     * An empty domain name becomes null before lookup; the display strings stay unset until
     * setName builds them on first use.
     */
    public Id(String domainName, String key, boolean dot) {
        if (key == null) throw new NullPointerException("Cannot create an identifier with null key");
        if (key.length() == 0) throw new IllegalArgumentException(ZERO_LENGTH_MSG);
        this.dot = dot;
        if (domainName != null) domainName = domainName.length() > 0 ? domainName.toLowerCase() : null;
        this.domain = Domain.getDomain(domainName);
        this.okey = key;
        this.key = key.toLowerCase();
    }

    public Id(Domain domain, String key) {
        this(domain, key, false);
    }

    public Id(Domain domain, String key, boolean dot) {
        if (key == null) throw new NullPointerException("Cannot create an identifier with null key");
        if (key.length() == 0) throw new IllegalArgumentException(ZERO_LENGTH_MSG);
        this.dot = dot;
        this.domain = domain;
        this.okey = key;
        this.key = key.toLowerCase();
    }

    static public Id dotted(String name) {
        return new Id(name, true);
    }

    private void setName() {
        if (nameSet) return;
        resetName();
    }

    /**
     * The separator and domain appear only when the domain has a non-empty name, so a null or
     * DEFAULT domain yields the bare key. name uses the folded key, oName the key as written, and
     * originalDomainAndName the domain's original spelling as well.
     */
    private void resetName() {
        String domainName = domain != null ? domain.getDomainName() : null;
        if (domainName != null && domainName.length() > 0) {
            name = domainName + SEPARATOR + key;
            oName = domainName + SEPARATOR + okey;
            originalDomainAndName = domain.getOriginalDomainName() + SEPARATOR + okey;
        } else {
            name = key;
            oName = okey;
            originalDomainAndName = okey;
        }
        nameSet = true;
    }

    /**
     * @return the original name, including the domain if any
     */
    @Deprecated
    public String getOriginalExpression() {
        setName();
        return oName;
    }

    public Domain getDomain() { return domain; }

    public String getKey() { return key; }

    public String getOriginalKey() { return okey; }

    /**
     * Returns the key as written when the id's domain equals defaultDomain; otherwise it returns
     * the unquoted form with the domain, dropping a leading '!' so that an id parsed from "!Foo"
     * yields "Foo".
     */
    public String getOriginalKey(Domain defaultDomain) {
        if (defaultDomain != null && domain != null && defaultDomain.equals(domain)) {
            return getOriginalKey();
        }
        return toString(true, true);
    }

    public String getName() {
        setName();
        return name;
    }

    public boolean isDefaultDomain() {
        return domain == null || domain == Domain.DEFAULT;
    }

    /**
     * Compares the domain by reference, unlike isDomain, which delegates to Domain.isDomain.
     */
    public boolean isDomainOrDefault(Domain domain) {
        return isDefaultDomain() || this.domain == domain;
    }

    public boolean isDomain(Domain domain) {
        if (this.domain == null) return domain == null;
        if (domain == null) return false;
        return this.domain.isDomain(domain);
    }

    /**
     * Dotted ids are data keys, so only the folded key matters and the domain is ignored; plain
     * ids also need a matching domain via isDomain. A dotted id never equals a plain one.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Id)) return false;
        Id other = (Id) o;
        if (this.dot != other.dot) return false;
        if (!this.key.equals(other.key)) return false;
        return this.dot || this.isDomain(other.domain);
    }

    /**
     * Mirrors equals: the dotted branch leaves the domain out, so equal dotted ids from different
     * domains hash alike, and the different XOR constants separate dotted and plain ids that share
     * a key.
     */
    public int hashCode() {
        if (dot) {
            int hash = 3 * key.hashCode();
            hash = hash ^ 123;
            return hash;
        } else {
            int hash = domain != null ? domain.hashCode() : 0;
            hash = hash ^ (3 * key.hashCode());
            hash = hash ^ 456;
            return hash;
        }
    }

    /**
     * Prints unquoted when setSimple judges both domain and key simple, otherwise as 'name'; the
     * dot flag adds a leading '.'.
     */
    public String toString() {
        setName();
        setSimple();
        return toString(simple, false);
    }
    
    private void setSimple() {             
        if (simpleSet) return;
        
        // DEFAULT is tested as an empty domain string, so for default-domain ids only the form of
        // the key decides simplicity.
        String plainDomainString = domain != null && domain != Domain.DEFAULT ? domain.getDomainName() : "";

        simple = IdentifierValidity.isSimple(plainDomainString) && IdentifierValidity.isSimpleAllowingNamespace(okey);
        simpleSet = true;
    }

    public final String toStringForHashing() {
        return toString(true);
    }

    public String toString(boolean skipSingleQuotes) {
        return toString(skipSingleQuotes, false);
    }
    
    /** Uses the original domain instead of the case-folded version */
    public String toStringWithOriginalDomain() {
        setName();
        setSimple();
        return toString(simple, false, true);
    }
    
    /** Uses case-preserved names and domains and leaves off the single quotes around the name */
    public String toUnquotedStringWithOriginalDomain() {
        setName();
        return toString(true, false, true);
    }

    private String toString(boolean skipSingleQuotes, boolean simplify) {
        return toString(skipSingleQuotes, simplify, false);
    }
    private String toString(boolean skipSingleQuotes, boolean simplify, boolean useOriginalDomain) {
        setName();
        String originalName = useOriginalDomain ? originalDomainAndName : oName;
        // With simplify, a leading '!' (an explicit empty domain) is dropped. For example, oName
        // "!Foo" with dot set and quotes kept gives ".'Foo'".
        String name = simplify && originalName.length() > 0 && originalName.charAt(0) == '!' ? originalName.substring(1) : originalName;
        if (dot) {
            return skipSingleQuotes ? "." + name : ".'" + name + "'";
        } else {
            return skipSingleQuotes ? name : "'" + name + "'";
        }
    }
    
    /** Legacy flag; not read in this class. */
    private static boolean EVER_ALLOW_BRACE_NAMESPACE_IN_SIMPLE = false;

    public boolean isSimple() {
        setSimple();
        return simple;
    }

    public static boolean isSimple(final String tester) {
        return IdentifierValidity.isSimple(tester);
    }

    /**
     * Gets whether this is a dotted Id. A dotted Id represents a key into
     * dictionary, cdt column, record field, ect. (as opposed to a variable).
     *
     * @return wether the Id is dotted
     */
    public boolean isDot() {
        return dot;
    }

    public Id clone() {
        return this;
    }

    /**
     * Orders by domain first, placing null or DEFAULT domains after any named domain, then by
     * folded key; the dot flag is not compared. Any non-Id, including null, compares as -1.
     */
    public int compareTo(Object o) {
        if (o == null || !(o instanceof Id)) return -1;
        Id id = (Id)o;
        if (this.domain != id.domain && (this.domain == null || !this.domain.equals(id.domain))) {
            if (this.domain == null || this.domain == Domain.DEFAULT) return 1;
            if (id.domain == null || id.domain == Domain.DEFAULT) return -1;
            return this.domain.compareTo(id.domain);
        }
        if (this.key != id.key && (this.key == null || !this.key.equals(id.key))) { 
            if (this.key == null) return 1;
            if (id.key == null) return -1;
            return this.key.compareTo(id.key);
        }
        return 0;
    }

    /**
     * Default-domain ids pass just the key as written; all others get the domain name and '!' in
     * front of it.
     */
    public Object asParameter() {
        String originalKey = getOriginalKey();
        if (isDefaultDomain()) {
            return originalKey;
        } else {
            return getDomain().getDomainName() + SEPARATOR + originalKey;
        }
    }

    public static String foldedUuidForSystemRule(Id id) {
        if (id == null || id.getKey() == null) {
            return null;
        }

        Domain domain = id.getDomain();
        // SYS ids first try the system rule converter and use its result lowercased; when the
        // converter has no mapping they fall through to the prefix table.
        if (Domain.SYS.equals(domain)) {
            String uuid = LegacySystemRuleUuidConverter.getLowercaseUuid(id.getKey());
            if (uuid != null) {
                return uuid.toLowerCase();
            }
        }

        // A null or DEFAULT domain is looked up as FN, so the default key "foo" becomes
        // "plugin_component_foo"; domains other than SYS and FN have no prefix and give null.
        String lowercaseUuidPrefix = LOWERCASE_RULE_UUID_PREFIXES.get(domain != null && !Domain.DEFAULT.equals(domain) ? domain : Domain.FN);
        return lowercaseUuidPrefix == null ? null : lowercaseUuidPrefix + id.getKey();
    }

    /**
     * Returns the domain that corresponds to the prefix on the given uuid
     * @param uuid
     * @return domain that corresponds to the prefix on the given uuid
     */
    public static Domain inferDomainFromUuid(String uuid) {
        if (uuid == null) {
            return null;
        }

        String foldedUuid = uuid.toLowerCase();
        // Matching ignores case because the uuid is folded first; the two prefixes differ in their
        // first character, so at most one can match and map iteration order does not change the
        // result.
        for (Map.Entry<Domain, String> entry : LOWERCASE_RULE_UUID_PREFIXES.entrySet()) {
            String foldedPrefix = entry.getValue();
            if (foldedUuid.startsWith(foldedPrefix)) {
                return entry.getKey();
            }
        }

        return null;
    }

    public long sizeInBytes() {
        // Starts from a fixed 11 bytes, adds the size of each string, then rounds up to a multiple
        // of 8: a total of 37 becomes 40, while 40 stays 40.
        long bytes = 8 + 1 + 1 + 1;
        bytes += SizeUtils.sizeInBytes(key);
        bytes += SizeUtils.sizeInBytes(okey);
        bytes += SizeUtils.sizeInBytes(name);
        bytes += SizeUtils.sizeInBytes(oName);
        bytes = bytes % 8 == 0L ? 8 * (bytes / 8) : 8 * (bytes / 8 + 1); 
        return bytes;
    }

    public boolean hasLambda() {
        return false;
    }

    public CoupledElements newCoupledKeys() {
        return new CoupledKeysForRule();
    }

    public CoupledElements newCoupledValues() {
        return new CoupledValuesForRule();
    }

    public int getCoupledValueType() {
        return 1;
    }

    /**
     * Matches only coupled keys of type 1, the same value getCoupledValueType reports, and
     * compares against the lowercased full name, so the domain takes part in the match.
     */
    public boolean isKeyedBy(CoupledKey coupledKey) {
        if (coupledKey.getKeyType() == 1) {
            return coupledKey.getKey().equals(getName().toLowerCase());
        }
        return false;
    }
}
