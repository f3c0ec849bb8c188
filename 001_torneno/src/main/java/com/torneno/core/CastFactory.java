/*
 * Resolves type-cast overrides by target and source type through a chain of factories, each
 * holding its own override map and a link to its parent. A Builder collects overrides and an
 * optional parent, then build() yields either a new chain level or, when nothing was added, the
 * parent itself. Lookups walk from the called factory toward the root, so an override at a lower
 * level shadows one for the same pair higher up.
 */
package com.torneno.core;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.util.PortablePreconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom cast factory.
 *
 * Holds cast overrides keyed by target and source type; lookups fall back to the parent factory
 * when no override is registered here.
 */
public class CastFactory {

  /**
   * Next factory to search when this one has no override for a pair; null marks the root.
   */
  private CastFactory       parent;
  /**
   * This is the builder's own map, not a copy, so casts added to the same Builder after build()
   * also show up here.
   */
  private Map<CastKey, Cast> castOverrideMap;

  CastFactory(CastFactory parent, Map<CastKey, Cast> castOverrideMap) {
    this.parent = parent;
    this.castOverrideMap = castOverrideMap;
  }

  /**
   * Returns the first override found walking child to root, or null when no level registers the
   * (to, from) pair; callers must handle null.
   */
  public Cast get(Type<?> to, Type<?> from) {
    CastFactory factory = this;
    while (factory != null) {
      Cast override = factory.castOverrideMap.get(new CastKey(to, from));
      if (override != null) {
        return override;
      } else {
        factory = factory.parent;
      }
    }
    return null;
  }

  public static Builder builder() {
    return new Builder(new HashMap<CastKey, Cast>());
  }

  public static final class Builder {
    private Map<CastKey, Cast> baseMap;

    private CastFactory parent;

    private Builder(Map<CastKey, Cast> base) {
      this.baseMap = base;
    }

    public Builder parent(CastFactory parent) {
      this.parent = parent;
      return this;
    }

    public Builder addCast(Type<?> to, Type<?> from, Cast cast) {
      // A second cast for the same (to, from) pair replaces the first.
      baseMap.put(new CastKey(to, from), cast);
      return this;
    }

    /**
     * With no overrides added, no new level is created: the parent is returned as is, or an empty
     * root factory if there is no parent.
     */
    public CastFactory build() {
      if (baseMap.isEmpty()) {
        return parent == null ? new CastFactory(null, baseMap) : parent;
      } else {
        return new CastFactory(parent, baseMap);
      }
    }
  }

  /**
   * Map key for an ordered (target, source) type pair; hashCode and equals dereference both
   * fields, so both types must be non-null.
   */
  private static class CastKey {

    final Type<?> to;
    final Type<?> from;

    CastKey(Type<?> to, Type<?> from) {
      this.to = PortablePreconditions.checkNotNull(to);
      this.from = PortablePreconditions.checkNotNull(from);
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Order matters: with from hashing to 2 and to hashing to 3 the result is 31*(31+2)+3 =
      // 1026, while the swapped pair gives 31*(31+3)+2 = 1056.
      result = prime * result + from.hashCode();
      result = prime * result + to.hashCode();
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      // Exact class comparison, so only another CastKey can be equal.
      if (getClass() != obj.getClass()) {
        return false;
      }
      CastKey other = (CastKey) obj;
      if (!from.equals(other.from)) {
        return false;
      }
      if (!to.equals(other.to)) {
        return false;
      }
      return true;
    }
  }

}
