package com.torneno.core.data;

import com.torneno.type.AppianTypeLong;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Creates {@link Actor} objects from the Type and Id of the Task or Process actors, or from a
 * UUID.
 *
 * <p>
 *     Legacy actors use a UUID in the "Namespace EPEX", whose most significant bits are 0.
 * </p>
 *
 * <p>
 *     The least significant bits hold a 32-bit type identifier in the upper half and a 32-bit id
 *     in the lower half.
 * </p>
 */
public final class ActorFactory {
    private ActorFactory() {}

    private static final long EPEX_MOST_SIGNIFICANT = 0L;
    /**
     * TYPE_MASK keeps the upper 32 bits of the least significant half, and ID_MASK the lower 32.
     */
    private static final long TYPE_MASK = 0xFFFFFFFF00000000L;

    private static final long ID_MASK = 0xFFFFFFFFL;
    private static final Long PROCESS_ID = AppianTypeLong.PROCESS;

    private static final Long TASK_ID = AppianTypeLong.TASK;

    /**
     * A null processId yields the null actor through uuidFromLongType.
     */
    public static Actor fromLegacyProcessId(Long processId) {
        return new ActorImpl(uuidFromLongType(PROCESS_ID, processId));
    }

    public static Actor fromLegacyTaskId(Long taskId) {
            return new ActorImpl(uuidFromLongType(TASK_ID, taskId));
    }

    /**
     * Creates an Actor from the UTF-8 encoding of a UUID string with optional type prefix.
     *
     * @param uuidByteArray UTF-8 encoding of uuid value with optional type prefix
     * @return An Actor, or null if the array is empty
     */
    public static Actor fromUuid(byte[] uuidByteArray) {
        // A null array throws NullPointerException. An empty array decodes to "" and returns null.
        return fromUuid(new String(uuidByteArray, StandardCharsets.UTF_8));
    }

    public static Actor fromUuid(UUID uuid) {
        return new ActorImpl(uuid);
    }

    /**
     * This method assumes that the input is the UUID string with optional type prefix.
     * @param optionalifiedUuid a UUID string, or a legacy id prefixed with 'p' (process) or 't' (task)
     * @return a ActorImpl object, or null if the input is null or empty
     */
    public static Actor fromUuid(String optionalifiedUuid) {
        // UUID strings use only hex digits and dashes, so a leading 'p' or 't' cannot clash with
        // them. The rest must parse as a long, or NumberFormatException is thrown. Any other text
        // goes to UUID.fromString, which rejects a malformed value.
        if (optionalifiedUuid != null && !optionalifiedUuid.isEmpty()) {
            switch (optionalifiedUuid.charAt(0)) {
                // LEGACY
                case 'p':
                    Long processId = Long.valueOf(optionalifiedUuid.substring(1));
                    return fromLegacyProcessId(processId);
                case 't':
                    Long taskId = Long.valueOf(optionalifiedUuid.substring(1));
                    return fromLegacyTaskId(taskId);
                // STANDARD case
                default:
                    return new ActorImpl(UUID.fromString(optionalifiedUuid));
            }
        }
        return null;
    }

    /**
     *
     * @param type The Namespace Type
     * @param longId The Namespace Id, or null for the null actor
     * @return a UUID combining the type and the id
     */
    public static UUID uuidFromLongType(Long type, Long longId) {
        long combinedLong;
        if (longId == null) {
            // epex null value
            longId = (long) Integer.MIN_VALUE;
        }
        // Example: type 2 and id 5 give least significant bits 0x0000000200000005. Only the low 32
        // bits of the id survive, so the marker Integer.MIN_VALUE is stored as 0x80000000.
        combinedLong = ((type << 32L) & TYPE_MASK) | (longId & ID_MASK);
        return new UUID(EPEX_MOST_SIGNIFICANT, combinedLong);
    }

    /**
     * Attempts to extract an integer from a UUID based on the expectation that the UUID  will have a particular
     * long value representing a Namespace Type.
     *
     * @param uuid
     *     The UUID to extract from.
     * @param expectedType
     *     The expected Namespace Type
     * @return an {@code Optional} containing an {@code int} matching the 32-bit Namespace ID associated with
     * the Namespace Type identified by an expected long ({@code expectedType}), or an empty {@code Optional}
     * if no such ID exists in the {@code uuid}.
     */
    public static Optional<Integer> idOfExpectedType(UUID uuid, long expectedType) {

        //assert 0 to lead value, no bits beyond that
        long most = uuid.getMostSignificantBits();
        if (most != 0) {
            return Optional.empty();
        }

        //Keep the top 32 bits of the 64-bit least sig bit long
        //Shift by 32, leaving the 32 bits of the type
        long least = uuid.getLeastSignificantBits();
        // The shift is arithmetic, so a type with bit 63 set comes out negative and must be
        // compared as such.
        long typeId = ((least) & TYPE_MASK) >> 32;

        if (typeId != expectedType) {
            return Optional.empty();
        }
        //Mask off and return the remaining 32 bits as an int
        long id = (least) & ID_MASK;
        // The cast reads the low 32 bits as signed, so the null marker returns Integer.MIN_VALUE.
        return Optional.of((int) id);
    }

    /**
     * Creates a universally unique ActorImpl that will be a (quasi)standard implementation that is generally not parsable
     * to know if Actor is process or task related.
     *
     * @return a new random Actor
     */
    public static Actor newActor() {
        UUID uuid = UUID.randomUUID();
        // If MSB is 0 then it would be read as EPEX. Replace it with a non-zero random value to make sure that
        // we don't misinterpret it
        if (uuid.getMostSignificantBits() == 0L) {
            long nextRandom = ThreadLocalRandom.current().nextLong(Long.MIN_VALUE, Long.MAX_VALUE);
            // Extra sanity check to avoid replacing 0 with 0
            UUID newUuid = new UUID(nextRandom == 0L ? Long.MAX_VALUE : nextRandom, uuid.getLeastSignificantBits());
            return new ActorImpl(newUuid);
        } else {
            return new ActorImpl(uuid);
        }
    }


}
