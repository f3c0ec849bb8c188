package com.torneno.core.data;

/**
 * Checks on Actor values.
 */
public final class ActorUtils {

  private ActorUtils() {
  }

  /**
   * True for a missing actor and for an actor that stands for null.
   */
  public static boolean isNullActor(Actor actor) {
    return actor == null || actor.isNull();
  }
}
