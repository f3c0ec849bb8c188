package com.torneno.type;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

/**
 * The type service as the server's own code sees it: the look-ups of {@link TypeService}, where an
 * unknown id gives null (a null entry for getTypes) instead of an InvalidTypeException. It is
 * handed to the helpers that read datatypes, such as com.torneno.type.util.Datatypes.
 */
public interface ExtendedDataTypeProvider extends TypeService {

  /**
   * The datatype with the given id, or null if no type has that id.
   */
  @Override
  Datatype getType(Long id);

  /**
   * The datatypes with the given ids, in the same order; an unknown id gives a null entry.
   */
  @Override
  Datatype[] getTypes(Long[] ids);
}
