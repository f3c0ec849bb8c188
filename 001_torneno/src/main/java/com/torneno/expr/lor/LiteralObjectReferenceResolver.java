package com.torneno.expr.lor;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.tree.LiteralObjectReference;

/**
 * Implementations return null for input they cannot resolve. The composite resolver relies on that
 * to move on to the next resolver.
 */
public interface LiteralObjectReferenceResolver {

  /**
   * This attempts to create or retrieve a {@link LiteralObjectReference} from a previously generated String
   * that was created through the asStoredForm() method of a {@link LiteralObjectReference}.
   *
   * @param source the source text from the expression for the LOR
   * @param encodedForm the arguments encoded in a String form
   * @return the literal object reference represented by the source and string, or null if
   *         a valid literal object reference can not be derived
   */
  LiteralObjectReference resolveFromStoredForm(TokenText source, String encodedForm);

  /**
   * Attempts to resolve a {@link LiteralObjectReference} from an Id.
   *
   * @param source the source text from the expression for the LOR
   * @param id the id of the LOR
   * @return the literal object reference represented by the source and id, or null
   *         if a valid literal object reference can not be derived
   */
  LiteralObjectReference resolveFromIdForm(TokenText source, Id id);
}
