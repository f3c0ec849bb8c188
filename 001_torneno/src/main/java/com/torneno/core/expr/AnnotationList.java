/*
 * Holds a set of annotations keyed by each annotation's key, with at most one annotation per key.
 * The valueOf factories hand back the one shared empty instance whenever their input is null or
 * empty. The two-list valueOf merges lists and keeps the left entry when a key appears in both.
 * Lookup, rendering, equality and storage all read the single backing map. validateAgainst and
 * exceptionIfPresent check a list against the keys allowed at the place where it appears.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.annotations.ActorAnnotation;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Immutable
 */
public class AnnotationList implements Serializable, Iterable<Annotation> {

  /**
   * Shared result for every empty input to valueOf, so empty lists from these factories are one
   * instance.
   */
  private static final AnnotationList EMPTY_ANNOTATION_LIST = new AnnotationList();

  /**
   * The key is annotation.getKey(). This map is the only state, and equality, hashing, iteration
   * and output all derive from it.
   */
  protected final Map<String, Annotation> annotationsMap = new HashMap<>();

  private AnnotationList(Annotation... annotations) {
    for (Annotation annotation: annotations) {
      // A non-null return from put means an earlier annotation had the same key. A duplicate key
      // is rejected rather than overwritten.
      if (annotationsMap.put(annotation.getKey(), annotation) != null) {
        throw invalidAnnotation(annotation, annotations);
      }
    }
  }
  
  private AnnotationList(Collection<Annotation> annotations) {
    for (Annotation annotation: annotations) {
      if (annotationsMap.put(annotation.getKey(), annotation) != null) {
        throw invalidAnnotation(annotation, annotations.toArray(new Annotation[0]));
      }
    }
  }

  /**
   * Builds the message from the expression text of every annotation passed in, then throws
   * InvalidAnnotationRuntimeException itself.
   */
  private IllegalArgumentException invalidAnnotation(Annotation annotation, Annotation[] annotations) {
    StringBuilder sb = new StringBuilder();
    for (Annotation errorAnnotation : annotations) {
      sb.append(errorAnnotation.toExpressionString());
    }
    throw new InvalidAnnotationRuntimeException("Attempt to add [" + annotation.getKey()
        + "] multiple times to same list of annotations in [" + sb + "]");
  }

  /**
   * Add leftAnnotationList first, then add only the new ones from rightAnnotationList.
   * This will also have the affect of de-duping the annotations
   */
  private AnnotationList(AnnotationList leftAnnotationList, AnnotationList rightAnnotationList) {
    // Left entries go in first, and right entries are added only for keys not yet present. For
    // example, left {a:1} and right {a:2, b:3} give {a:1, b:3}.
    annotationsMap.putAll(leftAnnotationList.annotationsMap);
    for (Annotation annotation: rightAnnotationList) {
      if (!annotationsMap.containsKey(annotation.getKey())) {
        annotationsMap.put(annotation.getKey(), annotation);
      }
    }
  }

  protected AnnotationList(AnnotationList annotationList) {
    annotationsMap.putAll(annotationList.annotationsMap);
  }

  /* Factories */

  public static AnnotationList valueOf() {
    return EMPTY_ANNOTATION_LIST;
  }

  public static AnnotationList valueOf(Annotation... annotations) {
    return annotations != null && annotations.length > 0
      ? new AnnotationList(annotations)
      : EMPTY_ANNOTATION_LIST;
  }
  
  public static AnnotationList valueOf(Collection<Annotation> annotations) {
    return annotations != null && annotations.size() > 0
      ? new AnnotationList(annotations)
      : EMPTY_ANNOTATION_LIST;
  }

  /**
   * Returns the argument itself when it is non-empty, and no copy is made.
   */
  public static AnnotationList valueOf(AnnotationList annotations) {
    return annotations != null && annotations.size() > 0
      ? annotations
      : EMPTY_ANNOTATION_LIST;
  }

  /**
   * When only one side has entries, that side's instance is returned unchanged. A new merged list
   * is built only when both sides are non-empty.
   */
  public static AnnotationList valueOf(AnnotationList annotationsLeft, AnnotationList annotationsRight) {
    boolean blankLeft = annotationsLeft == null || annotationsLeft.size() == 0;
    boolean blankRight = annotationsRight == null || annotationsRight.size() == 0;
    if (blankLeft && blankRight) {
      return EMPTY_ANNOTATION_LIST;
    } else if (blankLeft) {
      return annotationsRight;
    } else if (blankRight) {
      return annotationsLeft;
    } else {
      return new AnnotationList(annotationsLeft, annotationsRight);
    }
  }

  public static AnnotationList withoutLocalAnnotation(AnnotationList annotations) {
    // Returns the same instance when there is no LOCAL key, so a copy is made only when something
    // is removed.
    if (!annotations.hasAnnotation(ActorAnnotation.LOCAL.getKey())) {
      return annotations;
    }
    List<Annotation> filteredAnnotations = new ArrayList<>();
    for (Annotation annotation : annotations.getAnnotationsList()) {
      if (!ActorAnnotation.LOCAL.getKey().equals(annotation.getKey())) {
        filteredAnnotations.add(annotation);
      }
    }
    // Goes through valueOf, so a list whose only annotation was LOCAL comes back as the shared
    // empty instance.
    return valueOf(filteredAnnotations);
  }

  /* End factories */

  public Optional<Annotation> getAnnotation(String annotationKey) {
    Annotation annotation = annotationsMap.get(annotationKey);
    return annotation != null ? Optional.of(annotation) : Optional.empty();
  }

  @ObjectiveCName("getAnnotationOrNullKey:")
  public Annotation getAnnotationOrNull(String annotationKey) {
    return annotationsMap.get(annotationKey);
  }

  @ObjectiveCName("getActorAnnotationOrNullKey:")
  public Annotation getAnnotationOrNull(ActorAnnotation actorAnnotation) {
    return getAnnotationOrNull(actorAnnotation.getKey());
  }

  public boolean hasAnnotation(String annotationKey) {
    return annotationsMap.containsKey(annotationKey);
  }

  public Set<String> keySet() {
    return annotationsMap.keySet();
  }

  public AnnotationListNamed named(String name) {
    if (name == null) throw new NullPointerException("name");
    if (name.length() == 0) throw new IllegalArgumentException("empty name");
    return new AnnotationListNamed(name, this);
  }

  public List<Annotation> getAnnotationsList() {
    ArrayList list = new ArrayList();
    for (Annotation annotation: annotationsMap.values()) {
      list.add(annotation);
    }
    return list;
  }

  public Annotation[] toArray() {
    return annotationsMap.values().toArray(new Annotation[0]);
  }

  public int size() {
    return annotationsMap.size();
  }

  public String toExpressionString() {
    return toExpressionString(false);
  }

  public String toExpressionString(boolean newline) {
    String separator = newline ? "\n" : " ";
    return toExpressionString(separator);
  }

  public String toExpressionString(String separator) {
    int size = size();
    if (size == 0) {
      return "";
    }

    // Keys are sorted so the output does not depend on the map's iteration order.
    String[] annotationKeys = annotationsMap.keySet().toArray(new String[0]);
    Arrays.sort(annotationKeys);

    StringBuilder sb = new StringBuilder();
    for (String annotationKey: annotationKeys) {
      if (sb.length() > 0) {
        sb.append(separator);
      }
      sb.append(annotationsMap.get(annotationKey).toExpressionString());
    }
    // A separator also follows the last annotation. For keys b and a with a space separator, the
    // result is a's text, a space, b's text and a space.
    sb.append(separator);

    return sb.toString();
  }

  @Override
  public String toString() {
    return toExpressionString();
  }

  @Override
  public Iterator<Annotation> iterator() {
    return annotationsMap.values().iterator();
  }

  @Override
  public int hashCode() {
    return annotationsMap.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    // Compares only the maps, so two lists holding the same annotations are equal whatever their
    // construction order. A subclass instance can equal a plain AnnotationList.
    if (!(o instanceof AnnotationList)) return false;
    AnnotationList other = (AnnotationList) o;
    return annotationsMap.equals(other.annotationsMap);
  }

  public void validateAgainst(AnnotationListNamed validAnnotationList) {
    // shortcut, no need to validate if there aren't any annotations
    if (size() == 0) return;

    // Only keys are compared, so the annotation values are not checked against the valid list.
    Set<String> valid = validAnnotationList.keySet();
    // A non-empty list checked against an empty valid list fails at once, with a message naming
    // the valid list.
    if (valid.size() == 0) {
      throw new InvalidAnnotationRuntimeException("Invalid annotation not in empty valid annotations of [" + validAnnotationList.getName() + "]");
    }

    // The first key missing from the valid set throws. Which key is reported depends on the map's
    // iteration order.
    for (String key: keySet()) {
      if (!valid.contains(key)) {
        throw new InvalidAnnotationRuntimeException("Invalid annotation [" + key + "]; not in valid annotations of [" + validAnnotationList.getName() + "]: [" + validAnnotationList.keySet() + "]");
      }
    }
  }
  
  /**
   * Used where annotations are not allowed at all. Any annotation causes an exception.
   */
  public void exceptionIfPresent() {
    if(size() > 0) {
      throw new InvalidAnnotationRuntimeException("Invalid annotation location");
    }
  }

  public com.torneno.core.data.Record[] toStorageValue() {
    Annotation[] annotationsArray = toArray();
    int length = annotationsArray.length;
    com.torneno.core.data.Record[] annotationsRecordArray = new com.torneno.core.data.Record[length];
    for (int i = 0; i < length; i++) {
      Annotation annotation = annotationsArray[i];
      // A null entry stays null in the result, and each other entry maps to its own storage record
      // at the same index.
      annotationsRecordArray[i] = annotation != null ? annotation.toStorageValue() : null;
    }
    return annotationsRecordArray;
  }

}
