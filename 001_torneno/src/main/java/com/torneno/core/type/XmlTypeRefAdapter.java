package com.torneno.core.type;

import com.torneno.core.expr.portable.Type;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Types are written by reference and read back by looking up the stored qualified name.
 */
public class XmlTypeRefAdapter extends XmlAdapter<Type, Type> {
  @Override
  public Type marshal(Type v) throws Exception {
    if (v == null) {
      return null;
    }
    // Store the qualified name as the uuid so the reference can be resolved on unmarshal
    v.setUuid(v.getQNameAsString());
    return v;
  }
  @Override
  public Type unmarshal(Type v) throws Exception {
    // The uuid read back holds the qualified name written by marshal.
    return v == null ? null : Type.getType(v.getUuid());
  }
}
