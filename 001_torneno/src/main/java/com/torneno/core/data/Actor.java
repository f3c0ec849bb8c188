package com.torneno.core.data;

import java.util.Optional;
import java.util.UUID;

/**
 * The Actor type in the Expression Engine.
 *
 * <p>The representation is a UUID (128 bits).</p>
 */
public interface Actor extends CoreData, Comparable<Actor> {
    UUID getUuid();

    /**
     * The K accessors refer to the UUID form with zero most significant bits that ActorFactory
     * builds from a type and an id.
     */
    boolean isK();
    boolean isKProcess();
    boolean isKTask();
    Optional<Long> getKTaskId();
    Optional<Long> getKProcessId();

    boolean isNull();

    /**
     * Provides a representation of this actor for use as a parameter.
     *
     * @return a parameter representation of this actor.
     */
    @Override
    Object asParameter();

    @Override
    int compareTo(Actor other);
}
