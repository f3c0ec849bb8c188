package com.torneno.core.expr.portable.dataprotocol;

/**
 * Points at data kept under a data protocol; its value is the text form of the pointer.
 */
public interface DataPointer {
  String value();
}
