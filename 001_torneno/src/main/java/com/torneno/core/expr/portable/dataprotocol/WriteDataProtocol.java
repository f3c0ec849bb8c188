package com.torneno.core.expr.portable.dataprotocol;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.ValueArithmetic;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

/**
 * Writes typed values under {@link DataProtocolKey}s.
 */
public interface WriteDataProtocol extends ReadDataProtocol {

  <T> void upsert(DataProtocolKey key, Type<T> type, T value, AnnotationList annotationList,
      ReadDataProtocol.KeyStatus keyStatus);

  <T> void upsert(DataProtocolKey key, Type<T> type, T value, AnnotationList annotationList);

  <T> void insert(DataProtocolKey key, Type<T> type, T value, AnnotationList annotationList);

  <T> void update(DataProtocolKey key, Type<T> type, T value, AnnotationList annotationList);

  /**
   * Combines the value held under the key with the given one by the assignment operator (for
   * example "+:" adds them) and stores the result under the key as castTo.
   */
  default <P> void update(DataProtocolKey key, KeyPrefs keyPrefs, Type<P> type, Type castTo, P value,
      AnnotationList annotationList, Lex.Token operator, Session session) {
    Value existing = castTo.getStorage().selectPiecemealValue(this, keyPrefs, key, castTo, session);
    Value operand = type.valueOf(value);
    Value result;
    switch (operator) {
      case ASSIGN_PLUS:
        result = ValueArithmetic.assignPlus(existing, operand, session);
        break;
      case ASSIGN_MINUS:
        result = ValueArithmetic.assignMinus(existing, operand, session);
        break;
      case ASSIGN_MULTIPLY:
        result = ValueArithmetic.assignMultiply(existing, operand, session);
        break;
      case ASSIGN_DIVIDE:
        result = ValueArithmetic.assignDivide(existing, operand, session);
        break;
      case ASSIGN_POWER:
        result = ValueArithmetic.assignPower(existing, operand, session);
        break;
      case ASSIGN_CONCAT:
        result = castTo.isListType()
            ? ValueArithmetic.assignConcatArray(existing, operand, session)
            : ValueArithmetic.assignConcatString(existing, operand, session);
        break;
      default:
        result = operand;
    }
    result.updatePiecemeal(this, key, keyPrefs, castTo, annotationList, Lex.Token.ASSIGN, session);
  }

  void deleteKeyOfType(DataProtocolKey key, Type type);

  void deleteKeyOfType(DataProtocolKey[] keys, Type[] typeOfKeyValue);

  /**
   * Deletes each key, all holding values of one type.
   */
  default void deleteKeyOfType(DataProtocolKey[] keys, Type typeOfKeyValue) {
    for (DataProtocolKey key : keys) {
      deleteKeyOfType(key, typeOfKeyValue);
    }
  }

  /**
   * Adds delta to the counter under the key.
   *
   * @return the counter after the addition
   */
  int addAndGet(DataProtocolKey key, int delta);

  void setAtomicCounter(DataProtocolKey key, int value);

  /**
   * @return the largest value, in bytes, that one key may hold
   */
  long getValueSizeLimitBytes();
}
