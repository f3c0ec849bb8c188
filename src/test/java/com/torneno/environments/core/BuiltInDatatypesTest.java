/*
 * Checks BuiltInDatatypes.ALL_DATATYPES: the ids are unique, and each type that names a list type
 * points to a list type of itself called "<name>?list". It also checks that MinimalThunk reads
 * back the same base and foundation for each id.
 */
package com.torneno.environments.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.core.type.PortableDatatype;
import com.torneno.environments.minimal.MinimalThunk;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BuiltInDatatypesTest {

  @Test
  public void everyTypeIsPairedWithItsListType() {
    Map<Long, PortableDatatype> byId = new HashMap<>();
    for (PortableDatatype datatype : BuiltInDatatypes.ALL_DATATYPES) {
      // Map.put returns the earlier entry, so null means the id is new; a duplicate id fails here.
      assertEquals(null, byId.put(datatype.getId(), datatype));
    }
    for (PortableDatatype datatype : BuiltInDatatypes.ALL_DATATYPES) {
      if (datatype.getList() != null) {
        // An id with no entry gives null here, and the next line then throws, which fails the
        // test.
        PortableDatatype listType = byId.get(datatype.getList());
        assertTrue(datatype.getName(), listType.isListType());
        assertEquals(datatype.getId(), listType.getTypeof());
        assertEquals(datatype.getName() + "?list", listType.getName());
      }
    }
  }

  @Test
  public void datatypesSerIsMadeFromTheBuiltInDatatypes() {
    MinimalThunk thunk = new MinimalThunk();
    for (PortableDatatype datatype : BuiltInDatatypes.ALL_DATATYPES) {
      PortableDatatype read = thunk.getDatatype(datatype.getId());
      // Each type's name is used as the assertion message, so a mismatch names the type.
      assertEquals(datatype.getName(), datatype.getBase(), read.getBase());
      assertEquals(datatype.getName(), datatype.getFoundation(), read.getFoundation());
    }
  }
}
