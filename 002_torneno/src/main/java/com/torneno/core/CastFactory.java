/*
 * Looks up Cast overrides by (to, from) type pair through a chain of factories. Each factory
 * checks its own map and then defers to its parent, so a child's entry shadows its parent's entry
 * for the same pair. The Builder collects entries into a fresh HashMap. If nothing was added,
 * build returns the parent itself instead of creating an empty link in the chain.
 */
package com.torneno.core;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Extensible cast factory where {@link Cast} implementations can be overridden via entries via a {@link Map}.
 */
public class CastFactory {

  private CastFactory parent;
  private Map<CastKey, Cast> castOverrideMap;

  CastFactory(final CastFactory parent, final Map<CastKey, Cast> castOverrideMap) {
    this.parent = parent;
    this.castOverrideMap = castOverrideMap;
  }

  public Cast get(final Type<?> to, final Type<?> from) {
    // The walk goes from this factory up through its parents; the first factory holding the pair
    // wins, and null is returned if none does.
    for (CastFactory factory = this; factory != null; factory = factory.parent) {
      // A new CastKey is built at each level; null types fail its checkNotNull with
      // NullPointerException.
      final Cast override = factory.castOverrideMap.get(new CastKey(to, from));
      if (override != null) {
        return override;
      }
    }
    return null;
  }

  public static Builder builder() {
    return new Builder(Maps.<CastKey, Cast>newHashMap());
  }

  public static class Builder {

    private Map<CastKey, Cast> baseMap;
    private CastFactory parent;

    private Builder(final Map<CastKey, Cast> baseMap) {
      this.baseMap = baseMap;
    }

    public Builder parent(final CastFactory parent) {
      this.parent = parent;
      return this;
    }

    public Builder addCast(Type<?> to, Type<?> from, Cast cast) {
      baseMap.put(new CastKey(to, from), cast);
      return this;
    }

    public CastFactory build() {
      if (baseMap.isEmpty()) {
        // With no entries and no parent, the result is a factory with an empty map whose get
        // always returns null.
        return parent == null ? new CastFactory(null, baseMap) : parent;
      } else {
        return new CastFactory(parent, baseMap);
      }
    }
  }

  private static class CastKey {

    final Type<?> to;
    final Type<?> from;

    CastKey(final Type<?> to, final Type<?> from) {
      this.to = Preconditions.checkNotNull(to);
      this.from = Preconditions.checkNotNull(from);
    }

    /**
     * Both hashCode and equals use the same two fields, so keys built separately for the same pair
     * find the same entry.
     */
    @Override public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + from.hashCode();
      result = prime * result + to.hashCode();
      return result;
    }

    @Override public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      final CastKey other = (CastKey) obj;
      if (!from.equals(other.from)) return false;
      if (!to.equals(other.to)) return false;
      return true;
    }
  }
}
