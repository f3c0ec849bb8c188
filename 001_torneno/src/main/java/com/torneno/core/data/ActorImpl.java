/*
 * Wraps a UUID as an actor and reads it two ways. A UUID whose most significant 64 bits are zero
 * is a K id: its least significant bits hold a type in the upper 32 bits and a signed 32-bit id in
 * the lower 32. The private helpers chain kPayload into kType or kValue, and the process and task
 * queries compare that type with the process and task type constants. Equality, hashing and
 * ordering use only the UUID.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.storage.StorageActor;
import com.torneno.type.AppianTypeLong;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class ActorImpl implements Actor {
    private final UUID uuid;
    private static final Long APPIAN_PROCESS_ID = AppianTypeLong.PROCESS;
    private static final Long APPIAN_TASK_ID = AppianTypeLong.TASK;

    ActorImpl(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean isK() {
        return uuid.getMostSignificantBits() == 0;
    }

    private Optional<Long> kPayload() {
        return isK() ? Optional.of(uuid.getLeastSignificantBits()) : Optional.empty();
    }

    private Optional<Long> kType() {
        Optional<Long> kPayload = kPayload();
        // The arithmetic shift keeps the upper 32 bits, sign-extended.
        return kPayload.isPresent() ? Optional.of(kPayload().get() >> 32) : Optional.empty();
    }

    private Optional<Long> kValue() {
        Optional<Long> kPayload = kPayload();
        // Shifting left and then arithmetically right by 32 sign-extends the low half, so stored
        // bits 0xFFFFFFFF read back as -1.
        return kPayload.isPresent() ? Optional.of((kPayload().get() << 32) >> 32) : Optional.empty();
    }

    @Override
    public boolean isKProcess() {
        Optional<Long> kType = kType();
        return kType.isPresent() ? kType.get().equals(APPIAN_PROCESS_ID) : false;
    }

    @Override
    public Optional<Long> getKProcessId() {
        return isKProcess() && kValue().isPresent() ? kValue() : Optional.empty();
    }

    @Override
    public boolean isKTask() {
        Optional<Long> kType = kType();
        return kType.isPresent() ? kType.get().equals(APPIAN_TASK_ID) : false;
    }

    @Override
    public Optional<Long> getKTaskId() {
        return isKTask() && kValue().isPresent() ? kValue() : Optional.empty();
    }

    /**
     * An actor is null when its K id equals Integer.MIN_VALUE.
     * @return If the ActorImpl is null or not
     */
    @Override
    public boolean isNull() {
        Optional<Long> kValue = kValue();
        // ActorFactory.uuidFromLongType stores Integer.MIN_VALUE for a null id. The type is not
        // checked, so any K UUID with that low half counts as null.
        return kValue.isPresent() ? kValue().get() == (long) Integer.MIN_VALUE : false;
    }

    @Override
    public UUID getUuid() {
        return this.uuid;
    }

    @Override
    public String toString() {
        return this.uuid.toString();
    }

    @Override
    public Object asParameter() {
        return StorageActor.getInstance().toActorTypeUuid(this).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals an ActorImpl.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Actor actor = (Actor) o;
        return this.uuid.equals(actor.getUuid());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.uuid);
    }

    @Override
    public int compareTo(Actor other) {
        // UUID.compareTo compares the most significant bits first, as signed longs.
        return this.getUuid().compareTo(other.getUuid());
    }
}
