/*
 * Checks how a literal object reference key is split into segments and how a braced uuid is read
 * from a segment. It also checks how an id in the TS domain is classed as a translation string or
 * a translation variable reference.
 */
package com.torneno.core.expr.portable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;

import org.junit.Test;

public class LiteralObjectReferenceKeyTest {

  @Test
  public void splitsAKeyIntoSegmentsKeepingEscapedPeriodsAndUuids() {
    // Single periods separate segments, a doubled period is an escape, and the period inside
    // braces belongs to the uuid.
    String[] segments = PortableLiteralObjectReferenceFactory.parseLiteralObjectReferenceIntoSegments(
        "{u.1}My..Case.fields.{f1}status", false);
    assertArrayEquals(new String[] {"{u.1}My..Case", "fields", "{f1}status"}, segments);
    // With true, the escaped doubled period is collapsed to one.
    assertEquals("{u.1}My.Case",
        PortableLiteralObjectReferenceFactory.parseLiteralObjectReferenceIntoSegments("{u.1}My..Case", true)[0]);
    assertEquals("u.1", PortableLiteralObjectReferenceFactory.getUuidFromSegment(segments[0]));
    // fields has no leading braces, so no uuid comes back.
    assertNull(PortableLiteralObjectReferenceFactory.getUuidFromSegment(segments[1]));
  }

  @Test
  public void aTranslationVariableIdIsReadAsAVariableReference() {
    assertEquals(LiteralObjectReferenceType.TRANSLATION_VARIABLE_REFERENCE,
        LiteralObjectReferenceType.fromId(new Id(Domain.TS, "{u1}greeting.tvs.{v1}name")));
    assertEquals(LiteralObjectReferenceType.TRANSLATION_STRING_REFERENCE,
        LiteralObjectReferenceType.fromId(new Id(Domain.TS, "{u1}greeting")));
  }
}
