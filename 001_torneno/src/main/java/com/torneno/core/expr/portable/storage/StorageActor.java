/*
 * Storage for Actor values, held directly as immutable objects. Typed-value storage may arrive as
 * an Actor, a UUID as bytes or as a string, or a legacy process id, while storageValueOf takes an
 * Actor or the UTF-8 bytes of a UUID. Actors that ActorUtils reports as the null actor become Java
 * null on conversion and JSON null on output. Byte and JSON output both use the string built by
 * toActorTypeUuid, and JSON input is passed to ActorFactory.fromUuid.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Actor;
import com.torneno.core.data.ActorFactory;
import com.torneno.core.data.ActorUtils;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Storage for an Actor.
 */
public final class StorageActor extends StorageAtom<Actor> {
  private static final long serialVersionUID = 1L;
  private final static StorageActor INSTANCE = new StorageActor();
  /**
   * Package-visible so StorageActorArray can return the same empty array as its default.
   */
  final static Actor[] EMPTY_ARRAY = new Actor[0];
  private static final int MEMORY_WEIGHT = 1;

  private StorageActor() {
  }

  public static StorageActor getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageActorArray getArrayStorage() {
    return StorageActorArray.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return Actor.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof Actor;
  }

  @Override
  public Actor[] newArray(int size) {
    // A size of zero, or a negative size, yields the shared empty array instead of a new one.
    return size > 0 ? new Actor[size] : EMPTY_ARRAY;
  }

  @Override
  public final boolean isImmutable() {
    return true;
  }

  @Override
  public long getMemoryWeight(Actor storageValue) {
    return storageValue == null ? 0L : MEMORY_WEIGHT;
  }

  @Override
  public Actor toTypedValueStorage(Type<Actor> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }

    if (storageValue instanceof Actor) {
      // The null actor is normalized to Java null here, so this conversion never returns it.
      return ActorUtils.isNullActor((Actor) storageValue) ? null : (Actor) storageValue;
    }
    throw new IllegalArgumentException(String.format("No conversion from %s to %s", storageValue.getClass(), expectedType.toString()));
  }

  @Override
  public Actor fromTypedValueStorage(Type<Actor> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }

    if (typedValueStorage instanceof byte[]) {
      // Bytes are handed to ActorFactory as they are, whereas storageValueOf first decodes bytes
      // as a UTF-8 string.
      return ActorFactory.fromUuid((byte[]) typedValueStorage);
    } else if (typedValueStorage instanceof Actor) {
      return ActorUtils.isNullActor((Actor) typedValueStorage) ? null : (Actor) typedValueStorage;
    } else if (typedValueStorage instanceof String) {
      return ActorFactory.fromUuid((String) typedValueStorage);
    } else if (typedValueStorage instanceof Long) {
      // A Long is taken as a legacy process id rather than a UUID.
      return ActorFactory.fromLegacyProcessId((Long) typedValueStorage);
    }
    throw new IllegalArgumentException(String.format("No conversion from %s to %s", typedValueStorage.getClass(), expectedType.toString()));
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    return ((Actor) storageValue).asParameter();
  }

  @Override
  public Actor storageValueOf(
      Type expectedType, Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Actor) {
      return (Actor) value;
    } else if (value instanceof byte[]) {
      return ActorFactory.fromUuid(new String((byte[]) value, StandardCharsets.UTF_8));
    } else {
      throw storageValueOfError(expectedType, value);
    }
  }

  @Override
  public Actor deepCopyOf(Actor object) {
    // Returning the same object suffices because Actor storage is declared immutable.
    return object;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<Actor> type, Actor value) {
    // The byte form is the same string that toJson writes for a non-null actor.
    outputStream.writeString(toActorTypeUuid(value));
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Actor value, Type type)
      throws IOException {
    // The null actor becomes JSON null; any other actor is written as the string from
    // toActorTypeUuid.
    if (ActorUtils.isNullActor(value)) {
      writer.write("null");
    } else {
      StorageString.toJsonWriter(writer, toActorTypeUuid(value));
    }
  }

  @Override
  public Actor fromJson(Type type, JsonReader reader) {
    String string = reader.nextString();
    if (string == null) {
      return null;
    }
    // Double quotes are stripped from the read string before parsing, and a null from nextString
    // gives a null result.
    return ActorFactory.fromUuid(string.replaceAll("\"", ""));
  }

  public String toActorTypeUuid(Actor actor){
    // K actors are encoded by id with a one-letter prefix, "p" for a process (checked first) and
    // "t" for a task; for example, a K process with id 12 becomes "p12". A K actor whose matching
    // id is absent throws IllegalArgumentException. Other actors use their UUID string.
    if(actor.isK()){
      if(actor.isKProcess() && actor.getKProcessId().isPresent()){
        StringBuilder processString = new StringBuilder("p");
        return processString.append(actor.getKProcessId().get()).toString();
      }
      else if(actor.isKTask() && actor.getKTaskId().isPresent()){
        StringBuilder taskString = new StringBuilder("t");
        return taskString.append(actor.getKTaskId().get()).toString();
      }
      else{
        throw new IllegalArgumentException("K Process or task with no Id");
      }
    }
    else{
      return actor.getUuid().toString();
    }
  }

}
