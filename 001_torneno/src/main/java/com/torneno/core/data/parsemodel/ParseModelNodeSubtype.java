/*
 * Defines an enum-like set of parse model node subtypes, which are either fixed named constants or
 * subtypes backed by a data type id. It also converts between these subtypes and the values stored
 * in the parse model CDT. Named constants carry typeId -1. Type-backed subtypes are made on demand
 * by fromTypeId and cached by id, with the local part of the type's QName as their name. The
 * transient fields are filled lazily on first use and again after deserialization. Equality rests
 * on name and typeId, so a deserialized copy still equals the matching constant.
 */
package com.torneno.core.data.parsemodel;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentValueList;
import com.torneno.type.AppianTypeLong;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.xml.namespace.QName;

/**
 * Looks like a Java enum, creates the subtype field on Parse Model.
 */
public final class ParseModelNodeSubtype implements Serializable {
  public static final ParseModelNodeSubtype RECORD_FIELD_METADATA_CALL = new ParseModelNodeSubtype("recordFieldMetadataCall");

  private static final long serialVersionUID = 4387604318670577062L;

  public static final ParseModelNodeSubtype RULE = new ParseModelNodeSubtype("rule");

  public static final ParseModelNodeSubtype FUNCTION = new ParseModelNodeSubtype("function");

  public static final ParseModelNodeSubtype SYSTEMRULE = new ParseModelNodeSubtype("systemrule");

  public static final ParseModelNodeSubtype VALUE = new ParseModelNodeSubtype("value");

  public static final ParseModelNodeSubtype UNLIMITED = new ParseModelNodeSubtype("unlimited");

  /**
   * Cache for fromTypeId, keyed by type id. Entries are only ever added, so one instance exists
   * per id that has been requested.
   */
  private static final Map<Long, ParseModelNodeSubtype> literalSubtypes = new HashMap<Long, ParseModelNodeSubtype>();

  /**
   * Used only by fromName, which scans it linearly so that keys match without regard to case. Each
   * key equals the name given to its constant.
   */
  private static final Map<String, ParseModelNodeSubtype> textSubtypeMap = Collections.unmodifiableMap(new HashMap<String, ParseModelNodeSubtype>() {{
    put("rule", RULE);
    put("function", FUNCTION);
    put("systemrule", SYSTEMRULE);
    put("value", VALUE);
    put("unlimited", UNLIMITED);
    put("recordFieldMetadataCall", RECORD_FIELD_METADATA_CALL);
  }});

  /**
   * Transient, so after deserialization it is null and getCorrespondingType looks it up again.
   */
  private transient Type<?> correspondingType;

  private final String name;

  /**
   * -1 marks a named subtype with no backing type; doesCorrespondToType depends on this sentinel.
   */
  private final long typeId;

  /**
   * A null Boolean means the result is not computed yet; isList fills it on first call.
   */
  private transient Boolean isList;

  /**
   * Cached result of toValue, rebuilt lazily after deserialization.
   */
  private transient Value<?> asValue;

  private ParseModelNodeSubtype(String name) {
    this(name, -1);
  }

  private ParseModelNodeSubtype(@CheckForNull String name, long typeId) {
    this.name = name;
    this.typeId = typeId;
  }

  public String getName() {
    return name;
  }

  public boolean doesCorrespondToType() {
    return typeId != -1;
  }

  public long getCorrespondingTypeId() {
    return typeId;
  }

  public boolean isList() {
    if (isList == null) {
      // The short-circuit keeps named subtypes, whose typeId is -1, from ever calling
      // Type.getType(-1).
      isList = typeId != -1 && Type.getType(typeId).isListType();
    }
    return isList.booleanValue();
  }

  public Value<?> toValue() {
    if (asValue == null) {
      if (doesCorrespondToType()) {
        // Type-backed subtypes are stored as an integer id, which toSubtype reads back through its
        // Integer branch into fromTypeId.
        asValue = Type.INTEGER.valueOf((int) typeId);
      }
      else {
        // Named subtypes are stored as their name, so RULE becomes "rule", which fromName maps
        // back to RULE.
        asValue = Type.STRING.valueOf(toString());
      }
    }
    return asValue;
  }

  public boolean isVariant() {
    // True only when typeId equals the variant type's id, so it is false for named subtypes.
    return Type.VARIANT.getTypeId().equals(typeId);
  }

  public Type<?> getCorrespondingType() {
    if (!doesCorrespondToType()) {
      // Named subtypes have no type, so callers must check doesCorrespondToType first.
      throw new IllegalArgumentException("Precondition failure: subtype.correspondsToType() was false.");
    }
    if (correspondingType == null) {
      correspondingType = Type.getType(typeId);
    }
    return correspondingType;
  }

  /**
   * The first call for an id builds a subtype named after the type, and later calls return that
   * same cached instance.
   */
  public static ParseModelNodeSubtype fromTypeId(long typeId) {
    ParseModelNodeSubtype subtype = literalSubtypes.get(typeId);
    if (subtype == null) {
      String shortName = toShortName(Type.getType(typeId).getQName());
      subtype = new ParseModelNodeSubtype(shortName, typeId);
      literalSubtypes.put(typeId, subtype);
    }
    return subtype;
  }

  public static ParseModelNodeSubtype fromName(String name) {
    for (Map.Entry<String, ParseModelNodeSubtype> entry : textSubtypeMap.entrySet()) {
      // The match ignores case, so "SystemRule" returns SYSTEMRULE; a null name matches nothing
      // and reaches the throw.
      if (entry.getKey().equalsIgnoreCase(name)) {
        return entry.getValue();
      }
    }
    throw new IllegalStateException("Unable to find ParseModelNodeSubtype value matching " + name);
  }

  /**
   * Maps only the SYS, RULE and FN domains; any other domain throws.
   */
  public static ParseModelNodeSubtype fromCallableDomain(Domain callableDomain) {
    if (callableDomain.equals(Domain.SYS)) {
      return SYSTEMRULE;
    }
    else if (callableDomain.equals(Domain.RULE)) {
      return RULE;
    }
    else if (callableDomain.equals(Domain.FN)) {
      return FUNCTION;
    }
    else {
      throw new IllegalArgumentException("The domain " + callableDomain + " was none of fn!, a! or rule!");
    }
  }

  /**
   * Compares by equality against the three constants, whereas isRule and its siblings compare
   * names case-insensitively.
   */
  public boolean isCallable() {
    return RULE.equals(this) || FUNCTION.equals(this) || SYSTEMRULE.equals(this);
  }

  public boolean isRule() {
    // Compares names only, so typeId plays no part in the result.
    return name.equalsIgnoreCase(RULE.name);
  }

  public boolean isFunction() {
    return name.equalsIgnoreCase(FUNCTION.name);
  }

  public boolean isSystemRule() {
    return name.equalsIgnoreCase(SYSTEMRULE.name);
  }

  private static String toShortName(QName qName) {
    return qName.getLocalPart();
  }

  @Override
  public String toString() {
    if (doesCorrespondToType()) {
      // A type-backed subtype prints as its id, so typeId 5 gives "5".
      return "" + typeId;
    }
    else {
      return name;
    }
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so the two stay consistent.
    return hashCode(name, typeId);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (!(obj instanceof ParseModelNodeSubtype)) return false;
    final ParseModelNodeSubtype other = (ParseModelNodeSubtype) obj;
    return equal(name, other.name) && equal(typeId, other.typeId);
  }

  private boolean equal(@CheckForNull Object a, @CheckForNull Object b) {
    return a == b || (a != null && a.equals(b));
  }

  private int hashCode(@CheckForNull Object... objects) {
    return Arrays.hashCode(objects);
  }

  /**
   * Translates a subtype list to and from the list-of-variant value kept in the parse model CDT's
   * subtype field.
   */
  public static class ParseModelNodeSubtypeValueConverter {
    private static final String CONVERSION_ERROR_MESSAGE = "Expected the subtype stored in the Parse Model CDT to be a "
        + "Variant wrapping a Value of either a String or an Integer. Recieved: %s";

    public static Value<?> toValue(List<ParseModelNodeSubtype> subtypes) {
      // Folds each subtype's toValue into one list. The combiner is not called on this sequential
      // stream. The result is then typed as a list of variants.
      return subtypes.stream().reduce(FluentValueList.create(),
          (FluentValueList list, ParseModelNodeSubtype subtype) -> {
            return list.add(subtype.toValue());
          }, (list, ignore) -> {
            return list;
          }).toValue(AppianTypeLong.VARIANT.longValue());
    }

    public static List<ParseModelNodeSubtype> toSubtypeList(List<Object> subtypes) {
      ParseModelNodeSubtype[] subtypeArray = subtypes.stream()
          .map(subtype -> toSubtype(subtype))
          .toArray(ParseModelNodeSubtype[]::new);
      // Copies into an ArrayList so callers get a list they can modify.
      return new ArrayList<ParseModelNodeSubtype>(Arrays.asList(subtypeArray));
    }

    private static ParseModelNodeSubtype toSubtype(Object subtype) {
      // Stored elements may come wrapped in a Variant, so it is unwrapped before the type check.
      if (subtype instanceof Variant) {
        subtype = ((Variant) subtype).getValue();
      }
      if (subtype instanceof String) {
        return ParseModelNodeSubtype.fromName((String) subtype);
      }
      else if (subtype instanceof Integer) {
        return ParseModelNodeSubtype.fromTypeId((Integer) subtype);
      }
      else {
        // A null element reaches getClass here and throws NullPointerException instead.
        throw new IllegalArgumentException(String.format(CONVERSION_ERROR_MESSAGE, subtype.getClass()));
      }
    }
  }
}
