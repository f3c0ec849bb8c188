package com.torneno.core.expr;

import com.torneno.suiteapi.type.Datatype;

/**
 * Maps a type referenced by id to the type that references to it resolve to, such as the latest
 * version of a deactivated type.
 */
public interface DatatypeMapper {

  Datatype getLatestDatatype(Long typeId);
}
