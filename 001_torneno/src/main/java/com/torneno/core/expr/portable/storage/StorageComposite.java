/*
 * Base storage for composite values. A sparse element is read by probing both its own key and a
 * synthetic "n" child key. If neither key is present, the type's default is returned; otherwise
 * the value is rebuilt piecemeal.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.ReadDataProtocol;

public abstract class StorageComposite<T> extends Storage<T> {

  @Override
  protected Value<T> selectSparseElement(
      final ReadDataProtocol dp,
      final KeyPrefs keyPrefs,
      final DataProtocolKey key,
      final Type<T> type,
      final Session session,
      final ReadDataProtocol.KeyStatus containedStatus) {
    final ReadDataProtocol.KeyStatus[] containedStatuses = resolveKeyStatus(dp, new DataProtocolKey[] {
        key,
        key.appendSynthetic("n")}, containedStatus);
    // Either key being present is enough to attempt a read; only when both are missing is the
    // stored value treated as absent.
    if (!containedStatuses[0].isContained() && !containedStatuses[1].isContained()) {
      return type.getDefault();
    }
    return selectPiecemealValue(dp, keyPrefs, key, type, session);
  }

}
