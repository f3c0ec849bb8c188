/*
 * Represents an address in the data protocol as an immutable key. The key can be parsed from its
 * string form or built up by chained calls that each return a new key, or the same key when
 * nothing changes. The string form is written in the same part order that the parsing constructor
 * peels apart: scope, query prefix, base, inner scope, indices, synthetic, patch version and
 * atomic flag. Requested indices are a separate list of unresolved Select indices that callers
 * consume from the front. That list never appears in the string form, equality, hashing or
 * ordering, and validate requires it to be empty and a scope to be present.
 */
package com.torneno.core.expr.portable.dataprotocol;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * A Data Protocol Key with an optional Connected System scope
 *
 * The key has the following fields
 *
 * [<scope>] [[queryPrefix]] base [<innerScope>] [indices] [#synthetic] [@patchVersion] [&]
 *
 * scope: A connected system identifier or null represent the default/unscoped key.
 *        The scoped prefix must be enclosed in < >.
 *
 * inner scope: An identifier or null represent the default/unscoped key.
 *        This prefix must be enclosed in < >.
 *
 * queryPrefix (query): queryPrefix must be inside of square brackets[].  Search queries are encoded inside of square brackets.
 *
 * key: base and optionally indices represents the object that is being addressed.
 *
 * indices: allow for a primary key to pick a sub element in that record/cdt.  The
 *      index can also refer to an element of an array.  Field indices are preceded
 *      by '.', integer indices by ':'.
 *
 *      InnerScope are signified by a left angle bracket, <.
 */
public final class DataProtocolKey
        implements Comparable<DataProtocolKey>
{
    /**
     * Scope and inner scope share the same angle brackets. The parser tells them apart by
     * position: a scope only when '<' is the very first character, and an inner scope only when
     * the bracket comes after at least one base character.
     */
    public final static char PRE_SCOPE_CHAR = '<';
    public final static char POST_SCOPE_CHAR = '>';
    public final static char PRE_INNER_SCOPE_CHAR = '<';
    public final static char POST_INNER_SCOPE_CHAR = '>';
    public final static char PRE_QUERY_PREFIX_CHAR = '[';
    public final static char POST_QUERY_PREFIX_CHAR = ']';
    public final static char PRE_PATCH_CHAR = '@';
    public final static char PRE_SYNTHETIC_CHAR = '#';
    public final static char PRE_ATOMIC_CHAR = '&';

    public final static int MINIMUM_PATCH_VERSION = 1;
    /**
     * A patch version of 0 marks an unversioned key. getKeyAsStringWithoutScope writes no '@' part
     * for it, and isRootKey requires it.
     */
    public final static int DEFAULT_PATCH_VERSION = 0;

    public static final char FIELD_SEPARATOR = '.';

    public static final char INDEX_SEPARATOR = ':';

    /**
     * These names are written after '#' as the synthetic part. patchCompletionKey, patchKeysKey
     * and patchTypesKey place the pc, pk and pt values in that same slot.
     */
    public static final String SYNTHETIC_LENGTH_KEY = "L";
    public static final String SYNTHETIC_KEYS_KEY = "k";
    public static final String SYNTHETIC_NULL_KEY = "n";
    public static final String SYNTHETIC_TYPE_KEY = "t";
    public static final String SYNTHETIC_CHUNK_KEY = "c";
    public static final String PATCH_COMPLETE_KEY = "pc";
    public static final String PATCH_KEYS_KEY = "pk";
    public static final String PATCH_KEY_TYPES_KEY = "pt";

    /**
     * The scope
     */
    private final String scope;

    /**
     * The inner scope
     */
    private final String innerScope;

    /**
     * An optional query
     */
    private final String queryPrefix;

    /**
     * This is the actual object "id", but in a fully qualifed form
     */
    private final String base;

    /**
     * If present, is a list of objects which make up indices, these are strings or integers
     */
    private final List<Object> indices;

    /**
     * Indices that were requested but not yet resolved into actual values of <code>indices</code>.
     */
    private final List<Select.SelectIndex> requestedIndices;

    /**
     * The synthetic data attached to the key.
     */
    private final String synthetic;

    /**
     * A parsed key may hold any integer here, but setPatchVersion only accepts values of zero or
     * more.
     */
    private final int patchVersion;

    /**
     * Set by a trailing '&' in the string form or by setAtomicCounter, and written back as that
     * trailing '&'.
     */
    private final boolean isAtomicCounter;

    /*
     * private constructor for an empty key.
     */
    private DataProtocolKey()
    {
        // Every part is null, the patch version is 0 and the flag is false; the shared EMPTY
        // instance is built this way.
        this(0, null, null, null, null, null, null, null, false);
    }

    /**
     * Applies the same rule as isValid but throws instead. For example, two unprocessed requested
     * indices produce a message containing "[2]".
     */
    public void validate()
    {
        if (scope == null)
        {
            throw new DataProtocolRuntimeException("Invalid DataProtocolKey: no scope is provided");
        }
        else if (requestedIndices != null && !requestedIndices.isEmpty())
        {
            throw new DataProtocolRuntimeException(
                    "Invalid DataProtocolKey: [" + requestedIndices.size() + "] requested indices have not been processed");
        }
    }

    /**
     * An empty requested list counts as fully processed, so a key whose requested indices were all
     * removed one by one still passes.
     */
    public boolean isValid()
    {
        return (scope != null  && (requestedIndices == null || requestedIndices.isEmpty()));
    }


    public void validateAtomicCounterKey(){
        if(!isAtomicCounter()){
            throw new DataProtocolRuntimeException("Invalid key: Can not perform atomic counter operation for non atomic counter key");
        }
    }

    /**
     * Passes the scope through unchanged, so setScope accepts any string, including one containing
     * delimiter characters, or null.
     */
    private static String validateScope(String scope)
    {
        return scope;
    }

    /**
     * Rejects the characters that the parsing constructor searches for after the base ('#', '.',
     * ':', '@', '>' and '['), because any of them would split the inner scope when the key is read
     * back. Null means no inner scope.
     */
    private static String validateInnerScope(String innerScope)
    {
        if (innerScope == null)
        {
            return null;
        }

        if (innerScope.indexOf(DataProtocolKey.PRE_SYNTHETIC_CHAR) >= 0 ||
                innerScope.indexOf(DataProtocolKey.FIELD_SEPARATOR) >= 0 ||
                innerScope.indexOf(DataProtocolKey.INDEX_SEPARATOR) >= 0 ||
                innerScope.indexOf(DataProtocolKey.PRE_PATCH_CHAR) >= 0 ||
                innerScope.indexOf(DataProtocolKey.POST_SCOPE_CHAR) >= 0 ||
                innerScope.indexOf(DataProtocolKey.PRE_QUERY_PREFIX_CHAR) >= 0)
        {
            throw new DataProtocolRuntimeException("innerScope");
        }

        return innerScope;
    }

    /**
     * Brackets are rejected because the parser ends the prefix at the first ']' after the opening
     * '['.
     */
    private static String validateQueryPrefix(String queryPrefix)
    {
        if (queryPrefix == null)
        {
            return null;
        }

        if (queryPrefix.indexOf(DataProtocolKey.POST_QUERY_PREFIX_CHAR) >= 0 ||
                queryPrefix.indexOf(DataProtocolKey.PRE_QUERY_PREFIX_CHAR) >= 0)
        {
            throw new DataProtocolRuntimeException("queryPrefix");
        }

        return queryPrefix;
    }


    /**
     * Rejects delimiter characters and lowercases what remains, so "Foo" is stored as "foo". Null
     * passes through as null.
     */
    private static String validateBase(String base)
    {
        if (base == null)
        {
            return null;
        }

        if (base.indexOf(DataProtocolKey.PRE_SYNTHETIC_CHAR) >= 0 ||
                base.indexOf(DataProtocolKey.FIELD_SEPARATOR) >= 0 ||
                base.indexOf(DataProtocolKey.INDEX_SEPARATOR) >= 0 ||
                base.indexOf(DataProtocolKey.PRE_PATCH_CHAR) >= 0 ||
                base.indexOf(DataProtocolKey.PRE_SCOPE_CHAR) >= 0)
        {
            throw new DataProtocolRuntimeException("base");
        }

        return base.toLowerCase();
    }

    /**
     * A default-domain Id is first requalified with Domain.PV and its original key, and the
     * resulting name is checked for the same delimiters. Unlike the String overload, this result
     * is not lowercased.
     */
    public static String validateBase(Id base)
    {
        if (base == null)
        {
            return null;
        }

        // read out the written representation
        Id fullyQualifiedBase = base;
        if (base.isDefaultDomain())
        {
            // prepend full qualification
            fullyQualifiedBase = new Id(Domain.PV, base.getOriginalKey());
        }
        String writtenBase = fullyQualifiedBase.getName();

        if (writtenBase.indexOf(DataProtocolKey.PRE_SYNTHETIC_CHAR) >= 0 ||
                writtenBase.indexOf(DataProtocolKey.FIELD_SEPARATOR) >= 0 ||
                writtenBase.indexOf(DataProtocolKey.INDEX_SEPARATOR) >= 0 ||
                writtenBase.indexOf(DataProtocolKey.PRE_PATCH_CHAR) >= 0 ||
                writtenBase.indexOf(DataProtocolKey.PRE_SCOPE_CHAR) >= 0)
        {
            throw new DataProtocolRuntimeException("base");
        }

        return writtenBase;
    }



    /**
     * Validatea a list of indices.
     *
     * @param indicesAsString the serialized indices, each preceded by '.' (field) or ':' (integer index)
     *
     * @return List of Object, either Integer or String containg the parse indices, or null if there are none.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> validateIndices(String indicesAsString)
    {
        // Returns null rather than an empty list, so hasIndices stays false for a key without
        // indices.
        if (indicesAsString == null || indicesAsString.length() == 0)
        {
            return null;
        }
        List<Object> indices = new ArrayList<>();

        // previousIndex always points at the separator that opens the current segment; the value
        // -1 ends the loop after the last segment.
        int previousIndex = 0;

        do
        {
            String substring;
            char ch = indicesAsString.charAt(previousIndex);

            // Both searches start after the current separator, so they find the separator that
            // opens the next segment of each kind.
            int dotIndex = indicesAsString.indexOf(DataProtocolKey.FIELD_SEPARATOR, previousIndex + 1);
            int colonIndex = indicesAsString.indexOf(DataProtocolKey.INDEX_SEPARATOR, previousIndex + 1);

            // When both separators exist, the nearer one ends the segment. If one is -1, the
            // less-than test fails, so control falls through to the branches that handle a single
            // separator kind.
            if (dotIndex >= 0 && dotIndex < colonIndex)
            {
                substring = indicesAsString.substring(previousIndex + 1, dotIndex);
                previousIndex = dotIndex;
            }
            else if (colonIndex >= 0 && colonIndex < dotIndex)
            {
                substring = indicesAsString.substring(previousIndex + 1, colonIndex);
                previousIndex = colonIndex;
            }
            else if (dotIndex >= 0)
            {
                substring = indicesAsString.substring(previousIndex + 1, dotIndex);
                previousIndex = dotIndex;
            }
            else if (colonIndex >= 0)
            {
                substring = indicesAsString.substring(previousIndex + 1, colonIndex);
                previousIndex = colonIndex;
            }
            else
            {
                // No further separator remains, so the rest of the string is the final segment.
                substring = indicesAsString.substring(previousIndex + 1);
                previousIndex = -1;
            }

            // The separator that opened the segment decides its type. For example, ".f:2" yields
            // "f" first because the next ':' is at 2, then yields the Integer 2 from the tail,
            // giving ["f", 2].
            if (ch == DataProtocolKey.FIELD_SEPARATOR)
            {
                indices.add(substring);
            }
            else if (ch == DataProtocolKey.INDEX_SEPARATOR)
            {
                // Integer.parseInt throws NumberFormatException for an empty or non-numeric
                // segment, for example ":" or ":x".
                indices.add(Integer.parseInt(substring));
            }
            else
            {
                // Reached when the string does not begin with '.' or ':', for example "f.g".
                throw new DataProtocolRuntimeException("Unexpected character [" + ch + "] (integer [" + ((int)ch) +
                    "]) during deserialization of indices");
            }
        } while (previousIndex >= 0);

        return indices;
    }

    static private String validateSynthetic(String synthetic)
    {
        // Only '#' is rejected, since the parser takes everything after the first '#' as the
        // synthetic. Null is allowed.
        if (synthetic != null && synthetic.indexOf(DataProtocolKey.PRE_SYNTHETIC_CHAR) != -1)
        {
            throw new DataProtocolRuntimeException("synthetic");
        }

        return synthetic;
    }

    /**
     * Zero is allowed and means unversioned; any negative value throws.
     */
    static private int validatePatchVersion(int patchVersion)
    {
        if (patchVersion < 0)
        {
            throw new DataProtocolRuntimeException("patchVersion");
        }

        return patchVersion;
    }

    /**
     * private constructor taking all parts of the key.
     * This means validation is not done.
     */
    @SuppressWarnings("unchecked")
    private DataProtocolKey(
        int patchVersion,
        String scope,
        String innerScope,
        String queryPrefix,
        String base,
        List<Object> indices,
        String synthetic,
        List<Select.SelectIndex> requestedIndices,
        boolean isAtomicCounter)
    {
        // No checks are made here. Callers pass either parts copied from an existing key or a part
        // they have just run through the matching validate method.
        this.scope = scope;
        this.innerScope = innerScope;
        this.queryPrefix = queryPrefix;
        this.base = base;
        this.indices = indices;
        this.synthetic = synthetic;
        this.patchVersion = patchVersion;
        this.requestedIndices = requestedIndices;
        this.isAtomicCounter = isAtomicCounter;
    }

    /**
     * private constructor for creating root keys, without indices, synthetic or patch version.
     * @param scope
     * @param innerScope
     * @param queryPrefix
     * @param base
     * @param isAtomicCounter
     */
    private DataProtocolKey(String scope, String innerScope, String queryPrefix, Id base, boolean isAtomicCounter)
    {
        // Scope and query prefix are stored as given, while inner scope and base are validated.
        // The base goes through the Id overload, so it receives the default-domain qualification.
        this.scope = scope;
        this.innerScope = validateInnerScope(innerScope);
        this.queryPrefix = queryPrefix;
        this.base = validateBase(base);
        this.isAtomicCounter = isAtomicCounter;

        indices = null;
        requestedIndices = null;
        synthetic = null;
        patchVersion = DataProtocolKey.DEFAULT_PATCH_VERSION;
    }

    /*
     * public constructor parsing a String
     */
    public DataProtocolKey(String dataProtocolKeyAsString)
    {
        String string = dataProtocolKeyAsString;
        // Null and the empty string both give a key with the same parts as empty().
        if (string == null || string.length() == 0)
        {
            // empty
            this.scope = null;
            this.base = null;
            this.innerScope = null;
            this.queryPrefix = null;
            this.indices = null;
            this.synthetic = null;
            this.patchVersion = DataProtocolKey.DEFAULT_PATCH_VERSION;
            this.isAtomicCounter = false;
        }
        else
        {
            // A scope is taken only when the string starts with '<' and a '>' follows. Without a
            // '>', the scope stays null and the string is left untouched.
            if (string.charAt(0) == DataProtocolKey.PRE_SCOPE_CHAR)
            {
                int index = string.indexOf(DataProtocolKey.POST_SCOPE_CHAR, 1);
                if (index >= 0)
                {
                    this.scope = string.substring(1, index);
                    string = string.substring(index + 1);
                }
                else
                {
                    this.scope = null;
                }
            }
            else
            {
                this.scope = null;
            }

            String provisionalQueryPrefix = null;
            // A query prefix is recognised only directly after the scope. An opening '[' without a
            // closing ']' throws.
            if (!string.isEmpty() && string.charAt(0) == DataProtocolKey.PRE_QUERY_PREFIX_CHAR)
            {
                int index = string.indexOf(DataProtocolKey.POST_QUERY_PREFIX_CHAR, 1);
                if (index < 0)
                {
                    throw new DataProtocolRuntimeException("queryPrefix end character, ']', not found.");
                }
                provisionalQueryPrefix = string.substring(1, index);
                string = string.substring(index + 1);
            }

            this.queryPrefix = provisionalQueryPrefix;

            // check if is atomic counter, if is, remove it from the string to properly parse the rest of key
            int index = string.indexOf(DataProtocolKey.PRE_ATOMIC_CHAR);
            // Everything from the first '&' onward is cut off, not only the '&' itself. The flag
            // is therefore removed before the patch and synthetic parts are located.
            if (index >= 0)
            {
                isAtomicCounter = true;
                string = string.substring(0, index);
            }
            else
            {
                isAtomicCounter = false;
            }

            // The digits after the last '@' become the version. Non-numeric text throws
            // NumberFormatException, and a negative number such as "x@-1" is accepted without the
            // check that setPatchVersion applies.
            index = string.lastIndexOf(DataProtocolKey.PRE_PATCH_CHAR);
            if (index >= 0)
            {
                this.patchVersion = Integer.parseInt(string.substring(index + 1));
                string = string.substring(0, index);
            }
            else
            {
                this.patchVersion = DataProtocolKey.DEFAULT_PATCH_VERSION;
            }

            // Everything after the first '#' becomes the synthetic, so the synthetic part must
            // come after the indices.
            index = string.indexOf(DataProtocolKey.PRE_SYNTHETIC_CHAR);
            if (index >= 0)
            {
                this.synthetic = string.substring(index + 1);
                string = string.substring(0, index);
            }
            else
            {
                this.synthetic = null;
            }

            // The first '.' or ':' starts the indices, which run to the end of the remaining text.
            // If indices begin at position 0, as in ".f", the string becomes null and the key has
            // no base and no inner scope.
            int fieldIndex = string.indexOf(DataProtocolKey.FIELD_SEPARATOR);
            int indexIndex = string.indexOf(DataProtocolKey.INDEX_SEPARATOR);

            // get indices.
            if (fieldIndex >= 0 && indexIndex >= 0)
            {
                // Worked example: "<s>[q]base<in>.f:2#L@3&" has been reduced by this point to
                // "base<in>.f:2". The '.' at 8 is the nearer separator, so the indices are ["f",
                // 2] and "base<in>" remains.
                index = Math.min(fieldIndex, indexIndex);
                this.indices = DataProtocolKey.validateIndices(string.substring(index));
                string = index > 0 ? string.substring(0, index) : null;
            }
            else if (fieldIndex >= 0)
            {
                this.indices = DataProtocolKey.validateIndices(string.substring(fieldIndex));
                string = fieldIndex > 0 ? string.substring(0, fieldIndex) : null;
            }
            else if (indexIndex >= 0)
            {
                this.indices = DataProtocolKey.validateIndices(string.substring(indexIndex));
                string = indexIndex > 0 ? string.substring(0, indexIndex) : null;
            }
            else
            {
                this.indices = null;
            }

            // Check for inner scope
            if (string == null)
            {
                this.innerScope = null;
            }
            else
            {
                // The search starts at 1, so an inner scope needs at least one base character
                // before it. In the example, '<' is at 4 and '>' at 7, giving inner scope "in" and
                // base "base". A missing '>' throws.
                index = string.indexOf(DataProtocolKey.PRE_INNER_SCOPE_CHAR, 1);
                if (index >= 0)
                {
                    int postIndex = string.indexOf(DataProtocolKey.POST_INNER_SCOPE_CHAR, index + 1);
                    if (postIndex <= index)
                    {
                        throw new DataProtocolRuntimeException("innerScope end character, '>', not found.");
                    }

                    this.innerScope = string.substring(index + 1, postIndex);
                    string = string.substring(0, index);
                }
                else
                {
                    this.innerScope = null;
                }
            }

            // See if there's a base
            if (string == null)
            {
                this.base = null;
            }
            else
            {
                // An empty remainder gives a null base. A parsed base is kept exactly as written;
                // it is not lowercased or checked by validateBase.
                this.base = !string.isEmpty() ? string : null;
            }
        }
        // Parsed keys never carry requested indices; those are added only through the
        // appendRequested methods.
        this.requestedIndices = null;
    }

    /*
     * Get all the properties of the DataProtocolKey.
     */
    public String getScope()
    {
        return scope;
    }

    public boolean hasScope()
    {
        return scope != null;
    }

    public DataProtocolKey setScope(UUID scope)
    {
        return this.setScope(scope ==  null ? null : scope.toString());
    }

    public DataProtocolKey setScope(final String scope)
    {
        // The full constructor copies all other parts unchanged, so the requested indices and
        // flags carry over to the re-scoped key.
        return new DataProtocolKey(patchVersion, DataProtocolKey.validateScope(scope), innerScope, queryPrefix, base, indices, synthetic, requestedIndices, isAtomicCounter);
    }

    public String getInnerScope()
    {
        return innerScope;
    }

    public String getBase()
    {
        return base;
    }

    public Id getId()
    {
        return new Id(base);
    }

    /*
     * The root key is the key stripped of all indices, patch information, synthetic, requested indices, etc.
     */
    public DataProtocolKey getRootKey()
    {
        // Returns this when the key is already a root key. Otherwise it rebuilds the key from
        // scope, inner scope, query prefix, base and the atomic flag, running the base through
        // getId and validateBase(Id) again.
        if (isRootKey())
        {
            return this;
        }
        else
        {
            return new DataProtocolKey(scope, innerScope, queryPrefix, getId(), isAtomicCounter());
        }
    }

    public boolean isRootKey()
    {
        // An empty but non-null requested list, as left by removeRequestedIndex, stops the key
        // from counting as a root key.
        return indices == null && requestedIndices == null && synthetic == null && patchVersion == DataProtocolKey.DEFAULT_PATCH_VERSION;
    }

    public boolean hasBase()
    {
        return base != null;
    }

    public DataProtocolKey setBase(Id base)
    {
        return new DataProtocolKey(patchVersion, scope, innerScope, queryPrefix, DataProtocolKey.validateBase(base), indices, synthetic, requestedIndices, isAtomicCounter);
    }

    public DataProtocolKey setBase(final String base)
    {
        return new DataProtocolKey(patchVersion, scope, innerScope, queryPrefix, DataProtocolKey.validateBase(base), indices, synthetic, requestedIndices, isAtomicCounter);
    }

    public DataProtocolKey setBase(final Domain domain, final String key)
    {
        // The key text is validated and lowercased before it is combined with the domain, and the
        // resulting Id's name is what gets stored.
        return new DataProtocolKey(patchVersion, scope, innerScope, queryPrefix, new Id(domain, DataProtocolKey.validateBase(key)).getName(), indices, synthetic, requestedIndices, isAtomicCounter);
    }

    public boolean hasInnerScope()
    {
        return innerScope != null;
    }

    public DataProtocolKey setInnerScope(final String innerScope)
    {
        return new DataProtocolKey(patchVersion, scope, DataProtocolKey.validateInnerScope(innerScope), queryPrefix, base, indices, synthetic, requestedIndices, isAtomicCounter);
    }

    public DataProtocolKey setInnerScope(UUID innerScope)
    {
        return this.setInnerScope(innerScope == null ? null : innerScope.toString());
    }

    public boolean hasQueryPrefix()
    {
        return queryPrefix != null;
    }

    public DataProtocolKey setQueryPrefix(final String queryPrefix)
    {
        return new DataProtocolKey(patchVersion, scope, innerScope, DataProtocolKey.validateQueryPrefix(queryPrefix), base, indices, synthetic, requestedIndices, isAtomicCounter);
    }

    public Object[] getIndices()
    {
        // Returns a new array, so changes to it do not reach the key's own index list.
        return indices != null ? indices.toArray(new Object[0]) : null;
    }

    public Value[] getIndicesAsValues()
    {
        // Returns null only when both lists are null. Otherwise resolved indices come first, then
        // requested index values: ["f", 2] plus a requested "x" gives STRING f, INTEGER 2, then
        // the value x.
        if (indices == null && requestedIndices == null)
        {
            return null;
        }
        Stream<Value> indicesAsValues = Optional.ofNullable(indices).orElse(new ArrayList<>()).stream()
                .map(i ->
                {
                    if (i instanceof String)
                    {
                        return Type.STRING.valueOf((String) i);
                    }
                    else if (i instanceof Integer)
                    {
                        return Type.INTEGER.valueOf((Integer) i);
                    }
                    else if (i instanceof Value)
                    {
                        return (Value) i;
                    }
                    else
                    {
                        // Only String, Integer and Value elements can be converted; any other
                        // element type stops the conversion.
                        throw new DataProtocolRuntimeException("Unexpected type found in index list " + i.getClass());
                    }
                });

        Stream<Value> requestedIndicesAsValues = Optional.ofNullable(requestedIndices).orElse(new ArrayList<>()).stream()
                .map(Select.SelectIndex::getIndexValue);

        return Stream.concat(indicesAsValues, requestedIndicesAsValues).toArray(Value[]::new);
    }

    public boolean hasIndices()
    {
        return indices != null;
    }

    /**
     * Append a field index to this key.  It is the responsability of the caller to ensure the indices
     * are valid
     */
    public DataProtocolKey appendField(String field)
    {
        if (field == null)
        {
            return this;
        }
        else
        {
            // The index list is copied, not extended in place, so the original key and any other
            // key sharing that list are unchanged.
            List<Object> copyOfIndices = new ArrayList<>();
            if (indices != null)
            {
                copyOfIndices.addAll(indices);
            }
            copyOfIndices.add(field);

            return new DataProtocolKey(
                patchVersion, scope, innerScope, queryPrefix, base, copyOfIndices, synthetic,
                requestedIndices, isAtomicCounter);
        }
    }

    /**
     * Append an index to this key.  It is the responsability of the caller to ensure the indices
     * are valid
     *
     * @param index
     */
    public DataProtocolKey appendIndex(int index)
    {
        // Same copy-then-add approach as appendField, with the int boxed as an Integer so that
        // getKeyAsString writes it after ':'.
        List<Object> copyOfIndices = new ArrayList<>();
        if (indices != null)
        {
            copyOfIndices.addAll(indices);
        }
        copyOfIndices.add(index);

        return new DataProtocolKey(patchVersion, scope, innerScope, queryPrefix, base, copyOfIndices, synthetic, requestedIndices, isAtomicCounter);
    }

    /**
     * Append a SelectIndex to the requested indices of the key.
     *
     * @param selectIndex
     */
    public DataProtocolKey appendRequested(Select.SelectIndex selectIndex)
    {
        // A null selectIndex returns this key. Otherwise the new index goes at the end of a copied
        // list, behind any indices already waiting.
        if (selectIndex == null)
        {
            return this;
        }
        else
        {
            List<Select.SelectIndex> copyOfIndices = new ArrayList<>();
            if (requestedIndices != null)
            {
                copyOfIndices.addAll(requestedIndices);
            }
            copyOfIndices.add(selectIndex);

            return new DataProtocolKey(
                    patchVersion, scope, innerScope, queryPrefix, base, indices, synthetic, copyOfIndices, isAtomicCounter);
        }
    }

    /**
     * Append a requested index field to this key.  It is the responsability of the caller to ensure the indices
     * are valid.
     */
    public DataProtocolKey appendRequestedField(String field)
    {
        // Requested fields and integers are wrapped as SQUARE_BRACKETS select indices holding a
        // typed Value.
        return appendRequested(
            new Select.SelectIndex(
                Select.SelectIndex.IndexType.SQUARE_BRACKETS,
                Type.STRING.valueOf(field)));
    }

    public DataProtocolKey appendRequestedWideField(String[] field)
    {
        // Holds a list-of-string value, which hasRequestedStringOrStringArrayIndex recognises as a
        // String[] value.
        return appendRequested(new Select.SelectIndex(Select.SelectIndex.IndexType.SQUARE_BRACKETS, Type.LIST_OF_STRING.valueOf(field)));
    }

    /**
     * Append a requested integer index to this key.  It is the responsability of the caller to ensure the indices
     * are valid
     *
     * @param index
     */
    public DataProtocolKey appendRequestedIndex(int index)
    {
        return appendRequested(
            new Select.SelectIndex(
                Select.SelectIndex.IndexType.SQUARE_BRACKETS,
                Type.INTEGER.valueOf(Integer.valueOf(index))));
    }

    public DataProtocolKey appendRequestedWideIndex(Integer[] indices)
    {
        return appendRequested(new Select.SelectIndex(Select.SelectIndex.IndexType.SQUARE_BRACKETS, Type.LIST_OF_INTEGER.valueOf(indices)));
    }

    public Select.SelectIndex getRequestedIndex()
    {
        // The first requested index is the one currently being resolved; removeRequestedIndex
        // drops it.
        return requestedIndices != null && requestedIndices.size() != 0? requestedIndices.get(0) : null;
    }

    public Select.SelectIndex getPendingRequestedIndex()
    {
        // The second requested index is the pending one; removePendingRequestedIndex drops it and
        // keeps the rest in order.
        return requestedIndices != null && requestedIndices.size() > 1? requestedIndices.get(1) : null;
    }

    /**
     * Determines if the key has a selectIndex for a reserved field
     */
    public boolean hasSpecialIndex()
    {
        // Only the first requested index is inspected. It counts as special when its value is a
        // String starting with '_', for example "_id".
        if (requestedIndices == null || requestedIndices.isEmpty())
        {
            return false;
        }

        Select.SelectIndex requestedIndex = requestedIndices.get(0);
        Value requestedIndexValue = requestedIndex.getIndexValue();
        Object requestedIndexObject = requestedIndexValue.getValue();

        if (!(requestedIndexObject instanceof String))
        {
            return false;
        }

        String stringIndex = (String)requestedIndexObject;
        if (stringIndex.length() > 0 && stringIndex.charAt(0) == '_')
        {
            return true;
        }

        return false;
    }

    public boolean hasRequestedIndices()
    {
        return requestedIndices != null && requestedIndices.size() > 0;
    }

    public boolean hasRequestedIntegerOrIntegerArrayIndex()
    {
        if (requestedIndices == null || requestedIndices.size() == 0)
        {
            return false;
        }

        Select.SelectIndex requestedIndex = requestedIndices.get(0);
        Value requestedIndexValue = requestedIndex.getIndexValue();
        Object requestedIndexObject = requestedIndexValue.getValue();

        // Only Integer and Integer[] values count; a Value holding any other numeric type returns
        // false.
        return requestedIndexObject instanceof Integer || requestedIndexObject instanceof Integer[];
    }

    public boolean hasPendingRequestedIntegerOrIntegerArrayIndex()
    {
        if (requestedIndices == null || requestedIndices.size() <= 1)
        {
            return false;
        }

        Select.SelectIndex requestedIndex = requestedIndices.get(1);
        Value requestedIndexValue = requestedIndex.getIndexValue();
        Object requestedIndexObject = requestedIndexValue.getValue();

        return requestedIndexObject instanceof Integer || requestedIndexObject instanceof Integer[];
    }

    public boolean hasRequestedStringOrStringArrayIndex()
    {
        if (requestedIndices == null || requestedIndices.size() == 0)
        {
            return false;
        }

        Select.SelectIndex requestedIndex = requestedIndices.get(0);
        Value requestedIndexValue = requestedIndex.getIndexValue();
        // Arrays, RecordField values and relationship references count as string-like without the
        // underscore check that single strings receive.
        if (requestedIndexValue.getValue() instanceof String[] ||
            requestedIndexValue.getValue() instanceof RecordField ||
            requestedIndexValue.getValue() instanceof RecordField[] ||
            requestedIndexValue.getValue() instanceof RecordRelationshipReference ||
            requestedIndexValue.getValue() instanceof RecordRelationshipReference[])
        {
            return true;
        }

        if (!(requestedIndexValue.getValue() instanceof String))
        {
            return false;
        }

        // Don't consider "_" keys string indicies
        String stringIndex = (String)requestedIndexValue.getValue();
        // A single string starting with '_' is left to hasSpecialIndex, so the two checks never
        // both hold for the same single string.
        if (stringIndex.length() > 0 && stringIndex.charAt(0) == '_')
        {
            return false;
        }

        return true;
    }

    public DataProtocolKey removeAllRequestedIndex()
    {
        if (requestedIndices == null || requestedIndices.isEmpty())
        {
            return this;
        }

        // Setting the list to null, rather than to an empty list, lets isRootKey become true again
        // if nothing else prevents it.
        return new DataProtocolKey(patchVersion, scope, innerScope, queryPrefix, base, indices, synthetic, null, isAtomicCounter);
    }

    public DataProtocolKey removeRequestedIndex()
    {
        if (requestedIndices == null || requestedIndices.size() < 1)
        {
            return this;
        }

        // Copies every entry from position 1 onward. Removing the only entry leaves an empty list
        // rather than null.
        List<Select.SelectIndex> copyOfIndices = new ArrayList<>();
        for (int i = 1, size = requestedIndices.size(); i < size; i++)
        {
            copyOfIndices.add(requestedIndices.get(i));
        }

        return new DataProtocolKey(patchVersion, scope, innerScope, queryPrefix, base, indices, synthetic, copyOfIndices, isAtomicCounter);
    }

    public DataProtocolKey removePendingRequestedIndex()
    {
        if (requestedIndices == null || requestedIndices.size() <= 1)
        {
            return this;
        }

        List<Select.SelectIndex> copyOfIndices = new ArrayList<>();
        // Keeps the first entry and every entry after the second, skipping only position 1.
        for (int i = 0, size = requestedIndices.size(); i < size; i++)
        {
            if (i == 1)
            {
                continue;
            }
            copyOfIndices.add(requestedIndices.get(i));
        }

        return new DataProtocolKey(patchVersion, scope, innerScope, queryPrefix, base, indices, synthetic, copyOfIndices, isAtomicCounter);
    }

    public DataProtocolRuntimeException unexpectedIndex(Object index, String expectedType)
    {
        // The exception is thrown here rather than returned; its message names the expected type
        // and the class of the index, or null.
        if (index == null)
        {
            throw new DataProtocolRuntimeException("Unexpected requested index when " + expectedType + " promised: null");
        }
        else
        {
            throw new DataProtocolRuntimeException("Unexpected requested index when " + expectedType + " promised: " + index.getClass());
        }
    }

    public boolean isValidPatch()
    {
        // setPatchVersion rejects negative values, so this check can only fail for a key parsed
        // from a string such as "x@-1".
        return patchVersion >= 0;
    }

    public int getPatchVersion()
    {
        return patchVersion;
    }

    /**
     * A negative version, possible only after parsing, counts as neither versioned nor
     * unversioned.
     */
    public boolean isVersioned()
    {
        return patchVersion > 0;
    }

    public boolean isUnversioned()
    {
        return patchVersion == 0;
    }

    public DataProtocolKey appendSynthetic(String synthetic)
    {
        if (synthetic == null)
        {
            return this;
        }
        // A key holds at most one synthetic. The new key starts with an empty requested list, so
        // pending requested indices are not carried over.
        if (this.synthetic == null)
        {
            return new DataProtocolKey(patchVersion, scope, innerScope, queryPrefix, base, indices, DataProtocolKey.validateSynthetic(synthetic), new ArrayList<>(), isAtomicCounter);
        }
        else
        {
            throw new DataProtocolRuntimeException("Cannot append multiple synthetics: [" + this.synthetic + "] and [" + synthetic + "]");
        }
    }

    public String getSynthetic()
    {
        return synthetic;
    }

    public boolean hasSynthetic()
    {
        return synthetic != null;
    }

    public boolean hasSynthetic(String requestedSynthetic)
    {
        // Uses a substring match, so a key with synthetic "pc" also answers true for "c" and "p".
        return synthetic != null && synthetic.contains(requestedSynthetic);
    }

    public boolean isAtomicCounter()
    {
        return isAtomicCounter;
    }

    public DataProtocolKey setPatchVersion(int patchVersion)
    {
        // Returns this when the version is unchanged; the value is validated only when a new key
        // is built.
        return patchVersion == this.patchVersion ? this : new DataProtocolKey(DataProtocolKey.validatePatchVersion(patchVersion),
        		scope, innerScope, queryPrefix, base, indices, synthetic, requestedIndices, isAtomicCounter);
    }

    public DataProtocolKey setAtomicCounter(boolean isAtomicCounter)
    {
        // Returns this when the flag already matches; otherwise every other part is copied into a
        // new key.
        return isAtomicCounter == this.isAtomicCounter ? this : new DataProtocolKey(patchVersion,
                scope, innerScope, queryPrefix, base, indices, synthetic, requestedIndices, isAtomicCounter);
    }

    /**
     * Key for the patch completion details of the data associated with this key's scope.
     */
    public DataProtocolKey patchCompletionKey()
    {
        // Keeps scope, patch version, requested indices and the atomic flag, and drops inner
        // scope, query prefix, base and indices. Scope "s" at version 3 serialises as "<s>#pc@3".
        return new DataProtocolKey(patchVersion, scope, null, null, null, null, DataProtocolKey.PATCH_COMPLETE_KEY, requestedIndices, isAtomicCounter);
    }

    /**
     * Key for the patch keys details of the data associated with this key's scope.
     */
    public DataProtocolKey patchKeysKey()
    {
        return new DataProtocolKey(patchVersion, scope, null, null, null, null, DataProtocolKey.PATCH_KEYS_KEY, requestedIndices, isAtomicCounter);
    }

    public DataProtocolKey patchTypesKey()
    {
        // Built the same way as patchCompletionKey, but with "pt" as the synthetic.
        return new DataProtocolKey(patchVersion, scope, null, null, null, null, DataProtocolKey.PATCH_KEY_TYPES_KEY, requestedIndices, isAtomicCounter);
    }

    // COMPARISON
    @Override
    public int compareTo(DataProtocolKey other)
    {
        if (other == null)
        {
            // sort null last
            return -1;
        }
        if (other.getClass() != this.getClass())
        {
            // sort unknown classes last
            return -1;
        }

        // Parts are compared in the order scope, query prefix, base, inner scope, indices,
        // synthetic, patch version, atomic flag. Requested indices are not compared.
        int compare = DataProtocolKey.compareString(scope, other.scope);
        if (compare != 0)
        {
            return compare;
        }

        compare = DataProtocolKey.compareString(queryPrefix, other.queryPrefix);
        if (compare != 0)
        {
            return compare;
        }

        compare = DataProtocolKey.compareString(base, other.base);
        if (compare != 0)
        {
            return compare;
        }

        // Get inner scope
        compare = DataProtocolKey.compareString(innerScope, other.innerScope);
        if (compare != 0)
        {
            return compare;
        }

        // Get the generic indices
        compare = DataProtocolKey.compareIndicesList(indices, other.indices);
        if (compare != 0)
        {
            return compare;
        }

        // Get synthetic
        compare = DataProtocolKey.compareString(synthetic, other.synthetic);
        if (compare != 0)
        {
            return compare;
        }

        // Get patch information
        compare = Integer.compare(patchVersion, other.patchVersion);
        if (compare != 0)
        {
            return compare;
        }

        compare = Boolean.compare(isAtomicCounter, other.isAtomicCounter);
        return compare;
    }

    /**
     * A null list sorts after a non-null one. Size is compared before contents, so [5] sorts
     * before ["a", "b"] whatever the elements are.
     */
    private static int compareIndicesList(List<Object> left, List<Object> right)
    {
        if (left == null)
        {
            return right == null ? 0 : 1;
        }

        if (right == null)
        {
            return -1;
        }

        int compare = Integer.compare(left.size(), right.size());
        if (compare != 0)
        {
            return compare;
        }

        // Compare element by element
        for (int i = 0, size = left.size(); i < size; i++)
        {
            Object leftElement = left.get(i);
            Object rightElement = right.get(i);
            if (leftElement == null)
            {
                if (rightElement != null)
                {
                    return 1;
                }
                continue;
            }
            else if (rightElement == null)
            {
                return -1;
            }

            // Elements of different kinds sort Integer first, then String, then Value.
            if (leftElement instanceof Integer)
            {
                if (!(rightElement instanceof Integer))
                {
                    return -1;
                }
                compare = ((Integer) leftElement).compareTo((Integer) rightElement);
            }
            else if (leftElement instanceof String)
            {
                if (!(rightElement instanceof String))
                {
                    // A String sorts after an Integer and before a Value.
                    return rightElement instanceof Integer ? 1 : -1;
                }
                compare = ((String) leftElement).compareTo((String) rightElement);
            }
            else if (leftElement instanceof Value)
            {
                if (!(rightElement instanceof Value))
                {
                    // A Value sorts after both Integer and String elements.
                    return 1;
                }
                compare = ((Value) leftElement).compareTo((Value) rightElement);
            }
            else
            {
                // Any element type other than Integer, String or Value throws instead of being
                // ordered.
                throw new DataProtocolRuntimeException(
                    "Index unexpected instance of class [" + leftElement.getClass() + "], expected Integer or String");
            }

            if (compare != 0)
            {
                return compare;
            }
        }

        return 0;
    }

    /**
     * Null sorts after any string; two nulls are equal. Non-null strings use natural String order.
     */
    private static int compareString(String left, String right)
    {
        if (left == null)
        {
            return right == null ? 0 : 1;
        }

        if (right == null)
        {
            return -1;
        }

        return left.compareTo(right);
    }

    /**
     * Return a consistent string of the DataProtocolKey.
     *
     * @return The String which can be used to regenerating a Key.
     */
    public String getKeyAsString()
    {
    	StringBuilder sb = new StringBuilder();

        // The scope is written only when present, and the rest of the key is always appended after
        // it.
        if (scope != null)
        {
            sb.append(DataProtocolKey.PRE_SCOPE_CHAR).append(scope).append(DataProtocolKey.POST_SCOPE_CHAR);
        }

        sb.append(getKeyAsStringWithoutScope());

        return sb.toString();
    }

    /**
     * Return a consistent string of the DataProtocolKey without the Connected System prefix.
     *
     * @return The String which can be used to regenerating a Key without it's Connected System prefix.
     */
    public String getKeyAsStringWithoutScope()
    {
    	// Parts are written in the order the parsing constructor peels them from the outside in,
    	// so a key made of String and Integer indices round-trips through new
    	// DataProtocolKey(getKeyAsString()).
    	StringBuilder sb = new StringBuilder();
        if (queryPrefix != null)
        {
   	        sb.append(DataProtocolKey.PRE_QUERY_PREFIX_CHAR).append(queryPrefix).append(DataProtocolKey.POST_QUERY_PREFIX_CHAR);
        }
    	if (base != null)
        {
            sb.append(base);
        }
        if (innerScope != null)
        {
            sb.append(DataProtocolKey.PRE_INNER_SCOPE_CHAR).append(innerScope).append(DataProtocolKey.POST_INNER_SCOPE_CHAR);
        }
        if (indices != null)
        {
            for (Object index : indices)
            {
                if (index instanceof Integer)
                {
                    sb.append(DataProtocolKey.INDEX_SEPARATOR).append(index);
                }
                else if (index instanceof String)
                {
                    sb.append(DataProtocolKey.FIELD_SEPARATOR).append(index);
                }
                else
                {
                    // A Value element, although accepted by getIndicesAsValues and
                    // compareIndicesList, has no string form and throws here.
                    throw new DataProtocolRuntimeException(
                        "Index unexpected instance of class [" + index.getClass() + "], expected Integer or String");
                }
            }
        }

        if (synthetic != null)
        {
            sb.append(DataProtocolKey.PRE_SYNTHETIC_CHAR).append(synthetic);
        }

        // Any non-zero version is written, including a negative one that came from parsing.
        if (patchVersion != 0)
        {
            sb.append(DataProtocolKey.PRE_PATCH_CHAR).append(patchVersion);
        }

        if (isAtomicCounter)
        {
            sb.append(DataProtocolKey.PRE_ATOMIC_CHAR);
        }

        return sb.toString();
    }

    public String getQueryPrefix(){
        return queryPrefix;
    }

    /*
     * Parse a DataProtocolKey from a String, or null if the String is null.
     */
    public static DataProtocolKey fromString(String string)
    {
        // Only a null string gives null; an empty string gives a key equivalent to empty().
        return string != null ? new DataProtocolKey(string) : null;
    }

    /**
     * Helper method to parse an array of strings to an array of DataProtocol keys.
     *
     * @param strings Array of strings to parse.
     * @return If the DataProtocol strings were valid, will output an array of DataProtocolKeys.
     */
    public static DataProtocolKey[] fromString(String[] strings)
    {
        // A null array gives null. Each null element becomes a null entry, and other elements are
        // parsed one by one.
        if (strings == null)
        {
            return null;
        }

        int length = strings.length;
        DataProtocolKey[] result = new DataProtocolKey[length];
        for (int i = 0; i < length; i++)
        {
            result[i] = DataProtocolKey.fromString(strings[i]);
        }
        return result;
    }


    // OBJECT FUNCTIONS

    @Override
    public String toString()
    {
        return getKeyAsString();
    }

    @Override
    public int hashCode()
    {
        // Each present part multiplies the running value by 7 before adding its own hash. For
        // scope "a" (hash 97), no other parts, version 2 and the flag set, the result is 97*7 + 2
        // + 1 = 682.
        int hc = scope != null ? scope.hashCode() : 0;

        if (innerScope != null)
        {
            hc *= 7;
            hc += innerScope.hashCode();
        }

        if (queryPrefix != null)
        {
            hc *= 7;
            hc += queryPrefix.hashCode();
        }

        if (base != null)
        {
            hc *= 7;
            hc += base.hashCode();
        }

        if (indices != null)
        {
            hc *= 7;
            hc += indices.hashCode();
        }

        if (synthetic != null)
        {
            hc *= 7;
            hc += synthetic.hashCode();
        }

        hc *= 7;
        hc += patchVersion;
        hc += isAtomicCounter ? (1) : (0);

        return hc;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }
        if (getClass() != o.getClass())
        {
            return false;
        }
        DataProtocolKey other = (DataProtocolKey)o;
        // Compares the same parts that hashCode uses and leaves out requested indices, so keys
        // differing only in pending requests are equal, hash alike and compare as 0.
        return
            patchVersion == other.patchVersion &&
            Objects.equals(scope, other.scope) &&
            Objects.equals(innerScope, other.innerScope) &&
            Objects.equals(queryPrefix, other.queryPrefix) &&
            Objects.equals(base, other.base) &&
            Objects.equals(indices, other.indices) &&
            Objects.equals(isAtomicCounter, other.isAtomicCounter) &&
            Objects.equals(synthetic, other.synthetic);
    }

    /**
     * A single shared instance, which is safe to hand out from empty() because every change method
     * returns a new key.
     */
    private static final DataProtocolKey EMPTY = new DataProtocolKey();

    public static DataProtocolKey empty()
    {
        return EMPTY;
    }
}
