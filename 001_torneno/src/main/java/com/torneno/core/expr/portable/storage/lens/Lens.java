/*
 * Tracks a path of lens levels over a read data protocol, along with the key preferences, base key
 * and annotations it was opened with. The constructor seeds the list with a base level built from
 * the base key and type. Callers then append further levels in order, and the lens's current type
 * is always that of the newest level.
 */
package com.torneno.core.expr.portable.storage.lens;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.ReadDataProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Lens {
  private final ReadDataProtocol dataProtocol;
  private final KeyPrefs keyPrefs;
  private final DataProtocolKey baseKey;
  private final AnnotationList annotationList;
  private final List<LensLevel> lensLevelList = new ArrayList<LensLevel>();

  public Lens(final ReadDataProtocol dataProtocol, final KeyPrefs keyPrefs, final DataProtocolKey baseKey,
      final AnnotationList annotationList, final Type baseType) {
    this.dataProtocol = dataProtocol;
    this.keyPrefs = keyPrefs;
    this.baseKey = baseKey;
    this.annotationList = annotationList;
    addLensLevel(new LensLevelBase(baseType, baseKey));
  }

  public DataProtocolKey getBaseKey() {
    return baseKey;
  }

  public List<LensLevel> getLensLevels() {
    // Read-only view over the live list, so levels appended later still show through it.
    return Collections.unmodifiableList(lensLevelList);
  }

  public KeyPrefs getKeyPrefs() {
    return keyPrefs;
  }

  public ReadDataProtocol getDataProtocol() {
    return dataProtocol;
  }

  public void addLensLevel(final LensLevel lensLevel) {
    lensLevelList.add(lensLevel);
  }

  public AnnotationList getAnnotationList() {
    return annotationList;
  }

  public LensLevel getLatestLensLevel() {
    // Cannot fail on an empty list because the constructor always adds the base level first;
    // returns the last level appended.
    return lensLevelList.get(lensLevelList.size() - 1);
  }

  public Type getType() {
    return getLatestLensLevel().getType();
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (LensLevel lensLevel : lensLevelList) {
      sb.append(lensLevel);
    }
    sb.append(']');
    return sb.toString();
  }
}
