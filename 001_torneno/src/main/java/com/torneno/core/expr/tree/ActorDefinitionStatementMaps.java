package com.torneno.core.expr.tree;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

public final class ActorDefinitionStatementMaps {

  private ActorDefinitionStatementMaps() {}

  private static final Id[] EMPTY_ID_ARRAY = new Id[0];

  public static final String DEF_KEY = "def";
  public static final String USE_KEY = "use";


  /**
   * Convenience method for generating an ImmutableDictionary with a def/use statement map.
   * Since these statements are optional, only provided values will be populated.
   * @return {@code ImmutableDictionary} containing the def and use parameters if they are present
   */
  public static ImmutableDictionary statementMap(final Optional<Id> def, final Set<Id> use) {
    // A null Optional or null set counts as absent. The set is copied to an array so both
    // overloads share one path.
    return statementMap(def == null ? Optional.empty() : def,
            use == null ? EMPTY_ID_ARRAY : use.toArray(new Id[use.size()]));
  }

  /**
   * Convenience method for generating an ImmutableDictionary with a def/use statement map.
   * Since these statements are optional, only provided values will be populated.
   * @return {@code ImmutableDictionary} containing the def and use parameters if they are present
   */
  public static ImmutableDictionary statementMap(final Optional<Id> def, Id[] use) {
    // An empty use array behaves like null, and USE_KEY is omitted.
    if (use != null && use.length > 0) {
      // Sorts in place, so the caller's array is reordered. Sorting makes the use list independent
      // of input order, e.g. {b, a} and {a, b} give the same map.
      Arrays.sort(use);
      if (def != null && def.isPresent()) {
        // use and def are both present
        return ImmutableDictionary.of(USE_KEY, Type.LIST_OF_ID_REFERENCE.valueOf(use),
                                      DEF_KEY, Type.ID_REFERENCE.valueOf(def.get()));
      } else {
        // only use will be in the map
        return ImmutableDictionary.of(USE_KEY, Type.LIST_OF_ID_REFERENCE.valueOf(use));
      }
    } else if (def != null && def.isPresent()) {
      // only def will be in the map
      return ImmutableDictionary.of(DEF_KEY, Type.ID_REFERENCE.valueOf(def.get()));
    } else {
      // empty map
      return ImmutableDictionary.empty();
    }
  }
}
