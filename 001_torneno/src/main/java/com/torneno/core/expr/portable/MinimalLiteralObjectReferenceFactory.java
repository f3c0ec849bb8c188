/*
 * Answers every lookup of PortableLiteralObjectReferenceFactory with nothing: the two
 * single-reference methods return null and the two map builders return empty maps, whatever tokens
 * or counter they get.
 */
package com.torneno.core.expr.portable;

import com.torneno.common.monitoring.LiteralObjectReferenceCounter;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.util.Collections;
import java.util.Map;

/**
 * The factory of an environment without design objects: no literal object reference resolves.
 */
public class MinimalLiteralObjectReferenceFactory implements PortableLiteralObjectReferenceFactory {

  /**
   * The counter is never touched, since no reference is created.
   */
  @Override
  public LiteralObjectReference createReferenceFromStoredForm(TokenText source, String storedForm,
      LiteralObjectReferenceCounter counter) {
    return null;
  }

  @Override
  public Map<String, LiteralObjectReference> createStoredFormToReferenceMapForExpressionTransformation(
      TokenCollection tokenCollection, LiteralObjectReferenceCounter counter) {
    // The map from Collections.emptyMap is immutable, so a caller that adds entries gets an
    // UnsupportedOperationException.
    return Collections.emptyMap();
  }

  @Override
  public LiteralObjectReference createReferenceFromId(TokenText source, Id id, LiteralObjectReferenceCounter counter) {
    // Null is the interface's answer for an id that cannot be resolved, so every id is treated as
    // no literal object reference.
    return null;
  }

  @Override
  public Map<Id, LiteralObjectReference> createIdToReferenceMapForExpressionTransformation(
      TokenCollection tokenCollection, LiteralObjectReferenceCounter counter) {
    return Collections.emptyMap();
  }
}
