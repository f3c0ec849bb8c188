package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Optional;

/**
 * A {@link ContextReference} to a local variable that only accepts values which allow serialization.
 */
public final class SerializableContextReference extends ContextReference {
  /**
   * Filled with the local variable's id, then the offending type.
   */
  private static final String DEFAULT_EXCEPTION_MESSAGE_FORMAT = "An error occurred when creating %s. "
      + "A value of type \"%s\" cannot be stored in a local variable unless \"refreshAlways\" is true "
      + "for that local variable using the a!refreshVariable() function.";

  private static final String REACTION_ERROR_MESSAGE = "An error occurred when creating %s. a!save() and smart service functions cannot be used in a local variable"
      + " unless \"refreshAlways\" is true for that local variable using the a!refreshVariable() function.";

  /**
   * Used only in error messages and passed on to aliases.
   */
  private final Id localId;

  private SerializableContextReference(Referable indexed, AppianScriptContext context,
      Type cast, boolean lockedCastType, Id localId) {
    super(indexed, context, cast, lockedCastType);
    this.localId = localId;
  }

  private SerializableContextReference(Referable referable, AppianScriptContext context, Id localId) {
    super(referable, context);
    this.localId = localId;
  }

  private SerializableContextReference(ContextReference referable, AppianScriptContext context,
      Type castType, boolean lockedCastType, Id localId) {
    super(referable, context, castType, lockedCastType);
    this.localId = localId;
  }

  /**
   * Create a ContextReference to the given Referable.
   * @param referable the referable that this ContextReference will refer to
   * @param context the Context that contains the variable
   * @param localId the Id of this local variable
   * @return a new SerializableContextReference with the given Id
   */
  public static SerializableContextReference create(Referable referable, AppianScriptContext context, Id localId) {
    // The check runs before construction, so a reference is never created around a value that
    // fails allowsSerialization.
    Value value = referable.getValue();
    if (!value.allowsSerialization()) {
      throw buildException(localId, value.getNonSerializaedTypeOrNull());
    }
    return new SerializableContextReference(referable, context, localId);
  }

  public static SerializableContextReference create(Referable indexed, AppianScriptContext context,
      Type cast, boolean lockedCastType, Id localId) {
    Value value = indexed.getValue();
    if (!value.allowsSerialization()) {
      throw buildException(localId, value.getNonSerializaedTypeOrNull());
    }
    return new SerializableContextReference(indexed, context, cast, lockedCastType, localId);
  }

  /**
   * Stores the value in the context and creates a new context reference to it.
   * @param parseId the Id of the local variable or parameter for which this
   * context reference was created
   * @param context the context in which the variable or parameter value is
   * stored
   * @param value the value of the local variable or parameter
   * @param localId the Id of this local variable
   * @throws FunctionException if the value does not allow serialization
   */
  public static SerializableContextReference createAndAddToContext(Id parseId, AppianScriptContext context,
      Value value, Id localId) {
    // The check runs before setAttribute, so a rejected value is never written to the context.
    if (value.allowsSerialization()) {
      context.setAttribute(parseId, value);
      return new SerializableContextReference(new IdReferable(parseId, context), context, localId);
    }
    throw buildException(localId, value.getNonSerializaedTypeOrNull());
  }

  /**
   * Sets the value for this SerializableContextReference so long as the value is serializable.
   *
   * @param newValue
   *          The new value for this SerializableContextReference
   * @param currentSaveRequestNotNull
   *          If there is a current save request or not
   * @param localSideEffectListener
   *          The listener responsible for handling local side effects
   * @param saveRequest
   *          The Save Request
   * @throws FunctionException
   *           When the value is not serializable
   */
  @Override
  public SetValueResult<ContextReference> setValue(Value newValue, boolean currentSaveRequestNotNull,
      LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) {
    // Rejection happens before delegating, so on failure nothing is passed to the parent and the
    // exception is thrown instead.
    if (newValue.allowsSerialization()) {
      return super.setValue(newValue, currentSaveRequestNotNull, localSideEffectListener,
          saveRequest);
    }

    throw buildException(localId, newValue.getNonSerializaedTypeOrNull());
  }

  /**
   * Sets the value for this SerializableContextReference so long as the value is serializable.
   * <p>No external writes are made. See {@link #setValue(Value, boolean, LocalSideEffectListener, SaveRequest)}.
   *
   * @param newValue
   *          The new value for this SerializableContextReference
   * @param indices
   *          The indices to Set the value at (if providing an index)
   * @param currentSaveRequestNotNull
   *          If there is a current save request or not
   * @param localSideEffectListener
   *          The listener responsible for handling local side effects
   * @param saveRequest
   *          The Save Request
   * @throws FunctionException
   *           When the value is not serializable
   */
  @Override
  public SetValueResult<ContextReference> setValueNoExternalWrites(Value newValue,
      Optional<Value[]> indices, boolean currentSaveRequestNotNull,
      LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) {

    // The whole new value is checked, even when indices target just one element of a list or
    // dictionary.
    if(newValue.allowsSerialization()) {
      return super.setValueNoExternalWrites(newValue, indices, currentSaveRequestNotNull,
          localSideEffectListener, saveRequest);
    }

    throw buildException(localId, newValue.getNonSerializaedTypeOrNull());
  }

  /**
   * Aliases stay SerializableContextReference and keep this localId, so writes made through an
   * alias are checked as well. A ContextReference source goes to the parent's ContextReference
   * constructor; any other Referable goes to the Referable one.
   */
  @Override
  protected ContextReference getAlias(Referable referable, AppianScriptContext context,
      Type aliasCastType, boolean lockedCastType) {
    if (referable instanceof ContextReference) {
      return new SerializableContextReference((ContextReference) referable, context, aliasCastType,
          lockedCastType, localId);
    }
    return new SerializableContextReference(referable, context, aliasCastType, lockedCastType, localId);
  }

  /**
   * Delegates to the parent. localId takes no part in equality, so references that differ only by
   * localId compare equal.
   */
  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * Reaction tree types, single or list, get the message about a!save() and smart service
   * functions. Any other type gets the general message that names the type, for example: An error
   * occurred when creating <localId>. A value of type "<type>" cannot be stored…
   */
  private static FunctionException buildException(Id localId, Type nonSerializableType) {
    String message;
    if (nonSerializableType.equals(Type.REACTION_TREE)
        || nonSerializableType.equals(Type.LIST_OF_REACTION_TREE))  {
      message = String.format(REACTION_ERROR_MESSAGE, localId);
    } else {
      message = String.format(DEFAULT_EXCEPTION_MESSAGE_FORMAT, localId, nonSerializableType);
    }
    return new FunctionException(message);
  }

}
