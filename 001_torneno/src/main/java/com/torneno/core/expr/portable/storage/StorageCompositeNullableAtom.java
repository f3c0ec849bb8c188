/*
 * Storage base for nullable atoms that are stored as composites. Reads use the same two-key probe
 * as the composite storage. Writes choose between insert and update according to the resolved
 * status of the key.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Nullable;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.ReadDataProtocol;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocol;

/**
 * Storage base class for composite nullable atoms.
 *
 * @param <T> the nullable storage value type
 */
public abstract class StorageCompositeNullableAtom<T extends Nullable> extends StorageNullableAtom<T> {

  @Override
  protected Value<T> selectSparseElement(
      final ReadDataProtocol dp,
      final KeyPrefs keyPrefs,
      final DataProtocolKey key,
      final Type<T> type,
      final Session session,
      final ReadDataProtocol.KeyStatus containedStatus) {
    // Probes the key itself and its synthetic "n" child in one call, passing along the status the
    // caller already holds.
    final ReadDataProtocol.KeyStatus[] containedStatuses = resolveKeyStatus(dp, new DataProtocolKey[] {
        key,
        key.appendSynthetic("n")}, containedStatus);
    // The type default is returned only when neither key is contained; one present key suffices to
    // attempt a piecemeal read.
    if (!containedStatuses[0].isContained() && !containedStatuses[1].isContained()) {
      return type.getDefault();
    }
    return selectPiecemealValue(dp, keyPrefs, key, type, session);
  }

  @Override
  public <P> void upsertPiecemeal(
      final WriteDataProtocol dp,
      final KeyPrefs keyPrefs,
      final DataProtocolKey key,
      final Type<P> type,
      final Type castTo,
      final P value,
      final AnnotationList annotationList,
      final ReadDataProtocol.KeyStatus containedStatus,
      final Lex.Token operator,
      final Session session) {
    // Unlike the read path, only the base key is resolved here, not the "n" child.
    final ReadDataProtocol.KeyStatus resolvedStatus = resolveKeyStatus(dp, key, containedStatus);

    // A new key gets a plain insert; an existing key goes through update, which alone receives the
    // operator token and session.
    if (resolvedStatus.isNew()) {
      insertPiecemeal(dp, keyPrefs, key, type, castTo, value, annotationList);
    } else {
      updatePiecemeal(dp, keyPrefs, key, type, castTo, value, annotationList, operator, session);
    }
  }
}
