/*
 * Builds Text, Integer, a list of Text and a union TextOrNumber in memory and registers them in a
 * MapBackedTypeService. It then checks the Datatypes helpers against them: external QNames,
 * atomic, union and simple type tests, union member lookup, splitting a list into items and
 * joining them back, condensing type ids into one, and nillable flags. The helpers that take the
 * service use it to look up related types; asTypedValueList throws NullPointerException when given
 * none.
 */
package com.torneno.type.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.MapBackedTypeService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.junit.Test;

public class DatatypesTest {

  private static final String TYPES_NS = "http://www.appian.com/ae/types/2009";

  /**
   * base and foundation are both set to the same value, and flags is passed through as given.
   */
  private static Datatype datatype(Long id, Long foundation, Long typeof, String name, int flags) {
    Datatype dt = new Datatype();
    dt.setId(id);
    dt.setBase(foundation);
    dt.setFoundation(foundation);
    dt.setTypeof(typeof);
    dt.setNamespace(TYPES_NS);
    dt.setNameWithinNamespace(name);
    dt.setFlags(flags);
    return dt;
  }

  private final Datatype text = datatype(AppianTypeLong.STRING, AppianTypeLong.STRING, AppianTypeLong.STRING, "Text", 8);
  private final Datatype integer = datatype(AppianTypeLong.INTEGER, AppianTypeLong.INTEGER, AppianTypeLong.INTEGER, "Integer", 8);
  private final Datatype listOfText = datatype(AppianTypeLong.LIST_OF_STRING, AppianTypeLong.LIST, AppianTypeLong.STRING, "Text?list", 8);
  /**
   * The union uses its own id 1000 as typeof, and its members are given below.
   */
  private final Datatype textOrNumber = datatype(1000L, AppianTypeLong.UNION, 1000L, "TextOrNumber", 0);
  {
    // The initializer runs in textual order, after the fields above and before the service below,
    // so Text is linked to its list type and the union has its members by then.
    text.setList(AppianTypeLong.LIST_OF_STRING);
    // keys and types line up by position: "text" is STRING and "number" is INTEGER.
    textOrNumber.setTypeProperties(new NamedTypedValue[] {
        new NamedTypedValue("keys", AppianTypeLong.LIST_OF_STRING, new String[] {"text", "number"}),
        new NamedTypedValue("types", AppianTypeLong.LIST_OF_INTEGER, new Long[] {AppianTypeLong.STRING, AppianTypeLong.INTEGER})});
  }
  private final MapBackedTypeService types = new MapBackedTypeService(Arrays.asList(text, integer, listOfText, textOrNumber));

  @Test
  public void answersListUnionAndXsdQuestions() {
    // Text maps to the XML Schema string type, while the list type keeps its own namespace and
    // name.
    assertEquals(new QName("http://www.w3.org/2001/XMLSchema", "string"), Datatypes.getDatatypeExternalQName(text));
    assertEquals(new QName(TYPES_NS, "Text?list"), Datatypes.getDatatypeExternalQName(listOfText));
    assertTrue(Datatypes.isXsdAtomicType(text, types));
    assertFalse(Datatypes.isXsdAtomicType(listOfText, types));

    assertTrue(Datatypes.isUnionType(textOrNumber));
    assertFalse(Datatypes.isUnionType(text));
    assertArrayEquals(new Long[] {AppianTypeLong.STRING, AppianTypeLong.INTEGER}, Datatypes.getUnionTypes(textOrNumber));
    assertTrue(Datatypes.isXsdUnionType(textOrNumber, types));
    assertTrue(Datatypes.isXsdSimpleType(textOrNumber, types));

    // The list is split into one TypedValue per item, each typed STRING.
    TypedValue[] items = Datatypes.asListOfVariantValue(types, new TypedValue(AppianTypeLong.LIST_OF_STRING, new Object[] {"a", "b"}));
    assertEquals(Arrays.asList(new TypedValue(AppianTypeLong.STRING, "a"), new TypedValue(AppianTypeLong.STRING, "b")), Arrays.asList(items));
    // Joining the items again gives LIST_OF_STRING with the same values in the same order.
    TypedValue list = Datatypes.asTypedValueList(Arrays.asList(items), types, false);
    assertEquals(AppianTypeLong.LIST_OF_STRING, list.getInstanceType());
    assertArrayEquals(new Object[] {"a", "b"}, (Object[]) list.getValue());
  }

  @Test
  public void rejectsNonUnionsAndMissingProvider() {
    try {
      Datatypes.getUnionTypes(text);
      fail();
    } catch (IllegalArgumentException expected) {
      assertTrue(expected.getMessage().startsWith("The datatype provided is not a valid union type"));
    }
    try {
      // Passing null instead of a type service throws NullPointerException.
      Datatypes.asTypedValueList(Collections.singletonList(new TypedValue(AppianTypeLong.STRING, "a")), null, false);
      fail();
    } catch (NullPointerException expected) {
    }
  }

  @Test
  public void condensesMixedTypes() {
    // DATE and TIMESTAMP condense to TIMESTAMP, and NULL is ignored.
    assertEquals(AppianTypeLong.TIMESTAMP, Datatypes.condenseType(Arrays.asList(AppianTypeLong.DATE, AppianTypeLong.TIMESTAMP, AppianTypeLong.NULL)));
    assertEquals(AppianTypeLong.STRING, Datatypes.condenseType(Arrays.asList(AppianTypeLong.STRING, AppianTypeLong.NULL)));
    // Text and integer have no common type, so the result is VARIANT.
    assertEquals(AppianTypeLong.VARIANT, Datatypes.condenseType(Arrays.asList(AppianTypeLong.STRING, AppianTypeLong.INTEGER)));
    // INTEGER with DOUBLE widens to DOUBLE.
    assertEquals(AppianTypeLong.DOUBLE, Datatypes.condenseType(Set.of(AppianTypeLong.INTEGER, AppianTypeLong.DOUBLE)));
    Set<Long> given = new HashSet<>(Arrays.asList(AppianTypeLong.STRING, AppianTypeLong.NULL));
    assertEquals(AppianTypeLong.STRING, Datatypes.condenseType(given));
    // The caller's set still holds both ids, so condenseType does not remove NULL from what it is
    // given.
    assertEquals(2, given.size());
  }

  @Test
  public void fieldsAreNotNillableWithoutAnIsNillableProperty() {
    Datatype person = datatype(1001L, AppianTypeLong.RECORD, 1001L, "Person", 0);
    person.setInstanceProperties(new NamedTypedValue[] {new NamedTypedValue("name", AppianTypeLong.STRING)});
    // A property with no isNillable type property is reported as not nillable, both in the array
    // form and for the single index.
    assertArrayEquals(new boolean[] {false}, Datatypes.getXsdNillableFlagForInstanceProperties(person));
    assertFalse(Datatypes.getXsdNillableFlagForInstanceProperty(person, 0));
  }
}
