package com.torneno.core.expr;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Equality, hashing and ordering use only the key, so two annotations with the same key but
 * different values are equal. Values keep insertion order, which fixes their order in
 * toExpressionString.
 */
public final class Annotation implements Serializable, Comparable<Annotation> {
  /**
   * Written before the key in toExpressionString.
   */
  public static final char ANNOTATION_CHAR = 0x60;
  public static final String ANNOTATION_STRING = String.valueOf(ANNOTATION_CHAR);

  private final String key;
  private final Map<String, Value> map = new LinkedHashMap<String, Value>();

  static final String DEFAULT_KEY = "value";

  private Annotation(String key, AnnotationKeyValue... annotationKeyValues) {
    if (key == null) {
      throw new NullPointerException("annotation key");
    }
    if (!IdentifierValidity.isSimple(key)) {
      throw new IllegalArgumentException("Annotation key [" + key + "] must be simple");
    }
    this.key = key;
    // A null or empty array adds no values; a repeated value key throws IllegalArgumentException.
    if (annotationKeyValues != null && annotationKeyValues.length > 0) {
      for (AnnotationKeyValue annotationKeyValue : annotationKeyValues) {
        setAnnotation(annotationKeyValue.getKey(), annotationKeyValue.getValue());
      }
    }
  }

  private Annotation(String key, ImmutableDictionary immutableDictionary) {
    if (key == null) {
      throw new NullPointerException("annotation key");
    }
    if (!IdentifierValidity.isSimple(key)) {
      throw new IllegalArgumentException("Annotation key [" + key + "] must be simple");
    }
    this.key = key;
    // The dictionary must be non-null, since its entrySet is read unconditionally.
    setAllAnnotation(immutableDictionary);
  }

  public void setAllAnnotation(ImmutableDictionary immutableDictionary) {
    for (Map.Entry<String, Value> entry : immutableDictionary.entrySet()) {
      setAnnotation(entry.getKey(), entry.getValue());
    }
  }

  /**
   * @param key non-null
   * @param annotationKeyValues 0 or more
   * @return Annotation instance
   */
  public static Annotation valueOf(String key, AnnotationKeyValue... annotationKeyValues) {
    return new Annotation(key, annotationKeyValues);
  }

  /**
   * @param actorAnnotation Must be non-null
   * @param annotationKeyValues 0 or more
   * @return Annotation instance
   */
  public static Annotation valueOf(ActorAnnotation actorAnnotation, AnnotationKeyValue... annotationKeyValues) {
    return new Annotation(actorAnnotation.getKey(), annotationKeyValues);
  }

  /**
   * @param key non-null
   * @param annotationKeyValues 0 or more
   * @return Annotation instance
   */
  public static Annotation valueOf(String key, ImmutableDictionary annotationKeyValues) {
    return new Annotation(key, annotationKeyValues);
  }

  /**
   * @param annotationRecord Can be null
   * @return Annotation instance
   * @throws IllegalArgumentException If type is not annotation
   */
  public static Annotation valueOf(com.torneno.core.data.Record annotationRecord) {
    if (annotationRecord == null) {
      return null;
    }
    // Take a Record with type Annotation and return a populated Annotation record
    // This record should have only two properties:  annotationKey, annotationValueMap
    if (Type.ANNOTATION != annotationRecord.getType()) {
      throw new IllegalArgumentException("Must be type annotation, but received type [" + annotationRecord.getType() + "]");
    }
    // Index 0 must hold the String key and index 1 the dictionary. This is the same layout toValue
    // and toStorageValue produce, so the forms round-trip.
    return valueOf((String) annotationRecord.getAtIndex(0), (ImmutableDictionary) annotationRecord.getAtIndex(1));
  }

  public String getKey() {
    return key;
  }

  public void setAnnotation(String key, Value value) {
    if (!IdentifierValidity.isSimple(key)) {
      throw new IllegalArgumentException("Annotation value key [" + key + "] must be simple");
    }
    // previous is used only in the error message. put runs before the check, so when a duplicate
    // throws, the map already holds the new value.
    final Value previous = map.get(key);
    if (map.put(key, value) != null) {
      throw new IllegalArgumentException("Cannot set same value key [" + key + "] multiple times in annotation; previous [" + previous + "], current [" + value + "]");
    }
  }

  public void setAnnotation(Value value) {
    setAnnotation(DEFAULT_KEY, value);
  }

  public Value getAnnotation(String key) {
    return map.get(key);
  }

  /**
   * Returns the live map; writes made through it skip the simple-key and duplicate checks.
   */
  public Map<String, Value> getMap() {
    return map;
  }

  public boolean hasExpressions() {
    for (final Value ruleInput : map.values()) {
      if (Type.STRING.equals(ruleInput.getType())) {
        final String lambdaCandidate = (String) ruleInput.getValue();
        // Only STRING values starting with "=" count: "=a+b" does, "a=b" does not.
        if (lambdaCandidate != null && lambdaCandidate.startsWith("=")) {
          return true;
        }
      }
    }
    return false;
  }

  public Value getAnnotation() {
    return getAnnotation(DEFAULT_KEY);
  }

  public String toString() {
    return toExpressionString();
  }

  public String toExpressionString() {
    StringBuilder sb = new StringBuilder();
    sb.append(ANNOTATION_STRING).append(getKey());
    int size = map.size();
    if (size > 0) {
      sb.append('(');
      if (size == 1 && map.containsKey(DEFAULT_KEY)) {
        // A lone default value is written without its key
        sb.append(convertToAppianExpression(map.get(DEFAULT_KEY)));
      } else {
        // Non-default or multiple values print as key(a:x, b:y), separated by ", ".
        int counter = 0;
        for (Map.Entry<String, Value> entry : map.entrySet()) {
          if (counter > 0) {
            sb.append(", ");
          }
          String key = entry.getKey();
          Value value = entry.getValue();
          sb.append(key).append(':').append(convertToAppianExpression(value));
          counter++;
        }
      }
      sb.append(')');
    }
    return sb.toString();
  }

  /**
   * Converts the value to an Appian expression string of limited length.
   */
  private static String convertToAppianExpression(Value value) {
    return ConvertToAppianExpression.of(value, 1024, null);
  }

  /*
   * This still returns a Value<Record> since there is no true Value for Annotations. The annotation Type only
   * acts as a dummy type.
   */
  public Value<com.torneno.core.data.Record> toValue() {
    return Type.ANNOTATION.valueOf(new com.torneno.core.data.Record(Type.ANNOTATION, new Object[] { key, ImmutableDictionary.of(map) }));
  }

  public com.torneno.core.data.Record toStorageValue() {
    return new com.torneno.core.data.Record(Type.ANNOTATION, new Object[] { key, ImmutableDictionary.of(map) });
  }

  public int size() {
    return map.size();
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public boolean equals(Object object) {
    // we use exact class match here because if a method overrides Subtype.equals(Supertype),
    // then a.equals(b) may be true, but b.equals(a) may then be false.
    // we need A to always equal A, and Subtype.equals to always by false.
    return (object != null && object.getClass() == Annotation.class && key.equals(((Annotation) object).key));
  }

  @Override
  public int compareTo(Annotation other) {
    // A null argument makes this annotation sort first.
    if (other == null) {
      return -1;
    }
    return key.compareTo(other.getKey());
  }
}
