/*
 * Builds a Lens over a data protocol key by stacking lens levels until the key's requested indices
 * run out or a storage ends the lens. It first steps through scalar levels one requested index at
 * a time, then through vector levels, where each element must slice down to a scalar. Once the
 * vector loop is entered, the scalar loop is not run again. When no storage ends the lens, the
 * latest level is asked to confirm that every key request was handled.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.ReadDataProtocol;
import com.torneno.core.expr.portable.storage.lens.Lens;
import com.torneno.core.expr.portable.storage.lens.LensLevel;
import com.torneno.core.expr.portable.storage.lens.LensLevelKeyVector;
import com.torneno.core.expr.portable.storage.lens.LensLevelScalar;
import com.torneno.core.expr.portable.storage.lens.LensLevelVector;
import com.torneno.core.expr.tree.Select;

public class LensGenerator {

  /**
   * Both fields are passed into every Lens this generator builds.
   */
  private final KeyPrefs keyPrefs;
  private final AnnotationList annotationList;

  public LensGenerator(KeyPrefs keyPrefs, AnnotationList annotationList) {
    this.keyPrefs = keyPrefs;
    this.annotationList = annotationList;
  }

  public KeyPrefs getKeyPrefs() {
    return keyPrefs;
  }

  public AnnotationList getAnnotationList() {
    return annotationList;
  }

  /**
   * Returns early, skipping validation, whenever the current level's storage ends the lens,
   * starting with the base level.
   */
  public Lens lens(ReadDataProtocol dataProtocol, DataProtocolKey baseKey, Type declaredType) {
    Lens lens = new Lens(dataProtocol, keyPrefs, baseKey, annotationList, declaredType);
    LensLevel previousLensLevel = lens.getLatestLensLevel();
    if (previousLensLevel.getType().getStorage().terminatesLens()) {
      return lens;
    }

    while (previousLensLevel instanceof LensLevelScalar && previousLensLevel.hasRequestedIndices()) {
      LensLevel lensLevel = lensScalar((LensLevelScalar) previousLensLevel, lens);
      lens.addLensLevel(lensLevel);
      previousLensLevel = lensLevel;
      if (previousLensLevel.getType().getStorage().terminatesLens()) {
        return lens;
      }
    }
    while (previousLensLevel instanceof LensLevelVector && previousLensLevel.hasRequestedIndices()) {
      LensLevelVector lensLevelVector = (LensLevelVector) previousLensLevel;
      LensLevel lensLevel = lensVector(lensLevelVector, lens);
      lens.addLensLevel(lensLevel);
      previousLensLevel = lensLevel;
      if (previousLensLevel.getType().getStorage().terminatesLens()) {
        return lens;
      }
    }
    // Reached only when no storage ended the lens; the latest level checks that all key requests
    // were consumed.
    lens.getLatestLensLevel().validateKeyRequestsHandled();
    return lens;
  }

  /**
   * Storage comes from the lens's current type, while the support check gets the previous level's
   * type; if the index is supported it is stripped from the key and one element is selected,
   * otherwise the whole content is lensed and the key keeps its requested index.
   */
  private static LensLevel lensScalar(LensLevelScalar previousLensLevel, Lens lens) {
    Type containingType = lens.getType();
    Storage lensIntoContainingTypeStorage = containingType.getStorage();
    DataProtocolKey key = previousLensLevel.getKey();
    Select.SelectIndex requestedIndex = key.getRequestedIndex();
    LensLevel lensLevel;
    if (lensIntoContainingTypeStorage.supportsRequestedIndex(lens.getDataProtocol(), key,
        previousLensLevel.getType(), requestedIndex)) {
      key = key.removeRequestedIndex();
      lensLevel = lensIntoContainingTypeStorage.lensInto(lens, containingType, requestedIndex, key);
    } else {
      lensLevel = lensIntoContainingTypeStorage.lensAllInto(lens, containingType, key);
    }
    return lensLevel;
  }

  /**
   * Slices each element of the vector level by its own key's requested index; every element must
   * support slicing and must yield a scalar level, or a DataProtocolRuntimeException is thrown.
   * Types, keys and key values are gathered by position, so a vector of n elements yields a key
   * vector of n.
   */
  private static LensLevelVector lensVector(LensLevelVector previousLensLevel, Lens lens) {
    int length = previousLensLevel.size();
    Type[] vectorTypes = new Type[length];
    DataProtocolKey[] vectorKeys = new DataProtocolKey[length];
    Object[] keyValues = new Object[length];
    for (int i = 0; i < length; ++i) {
      Type lensIntoContainingTypeOfElement = previousLensLevel.getType(i);
      Storage lensIntoContainingTypeStorage = lensIntoContainingTypeOfElement.getStorage();
      DataProtocolKey key = previousLensLevel.getKey(i);
      Select.SelectIndex requestedIndex = key.getRequestedIndex();
      if (!lensIntoContainingTypeStorage.supportsRequestedIndex(lens.getDataProtocol(), key,
          previousLensLevel.getType(i), requestedIndex)) {
        throw new DataProtocolRuntimeException("Cannot slice into list on [" + previousLensLevel.getType() + "]");
      }
      key = key.removeRequestedIndex();
      LensLevel lensLevel = lensIntoContainingTypeStorage.lensInto(lens, lensIntoContainingTypeOfElement,
          requestedIndex, key);
      if (!(lensLevel instanceof LensLevelScalar)) {
        throw new DataProtocolRuntimeException("Cannot generate list into list");
      }
      LensLevelScalar lensLevelScalar = (LensLevelScalar) lensLevel;
      vectorTypes[i] = lensLevelScalar.getType();
      vectorKeys[i] = lensLevelScalar.getKey();
      keyValues[i] = lensLevelScalar.getKeyValue();
    }
    return new LensLevelKeyVector<>(keyValues, vectorTypes, vectorKeys);
  }

}
