/*
 * Holds one client save: a decrypted target, split into an assign id and an optional trap id,
 * together with the value to assign. The static factories decrypt the client token through
 * SaveEncryption before they construct a request. While the save is applied, onAppliedSave records
 * each LocalSideEffect in order. handled later hands that same list, inside a SaveRequestEvent, to
 * a listener so the effects can be undone or redone. assertStillOnSavePath and
 * setDistanceToActivationPoint track, on the creating thread, how close evaluation is to the
 * save's target, and end save mode once it moves away.
 */
package com.torneno.core.expr;

import static com.torneno.core.util.PortablePreconditions.checkNotNull;
import static com.torneno.core.util.PortableStrings.isNullOrEmpty;

import com.torneno.core.API;
import com.torneno.core.data.Record;
import com.torneno.core.expr.exceptions.DismissalEvent;
import com.torneno.core.expr.exceptions.SaveNotFoundEvent;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.PortableNamedTypedValue;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortableHashCodeBuilder;
import com.torneno.tempo.util.FeatureContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SaveRequest {
  private static final Logger LOG = LoggerFactory.getLogger(SaveRequest.class);
  /**
   * Spaced arrow that separates the target from the value in toString.
   */
  private static final String LEFT_ARROW = " \u2190 ";
  private final Id assignId;
  private final Value assignValue;

  private final String trapId;
  private Record fullSave;
  /**
   * Set by handled, by a dismissal, or by assertStillOnSavePath ending save mode. Once true, a
   * second call to handled throws.
   */
  private boolean handled;

  private final EvalPathSegmentEncoder context;
  /**
   * Starts at 0 until setDistanceToActivationPoint is called. assertStillOnSavePath only ever
   * lowers it.
   */
  private int distanceToActivationPoint;
  /**
   * Captures the thread that built the request. Distance checks made from any other thread are
   * ignored.
   */
  private final Thread saveThread = Thread.currentThread();
  private final boolean isBatchEnd;
  private final boolean isUserEdited;

  /**
   * Kept in the order the effects were applied. SaveRequestEvent undoes them in reverse and redoes
   * them in this order.
   */
  private final List<LocalSideEffect> sideEffects = new ArrayList<>();


  /**
   * Records a side effect applied during this save so that it may later be
   * completely reverted.
   */
  public final void onAppliedSave(LocalSideEffect localSideEffect) {
    checkNotNull(localSideEffect);
    this.sideEffects.add(localSideEffect);
  }

  /**
   * Only onNewAssignValue uses this. The copy keeps the ids and encoder but not fullSave or the
   * recorded side effects, and resets the flags to false and true.
   */
  private SaveRequest(Id assignId, Value assignValue, String trapId, EvalPathSegmentEncoder context) {
    this.assignId = assignId;
    this.assignValue = assignValue;
    this.trapId = trapId;
    this.context = context;
    this.fullSave = null;
    isBatchEnd = false;
    isUserEdited = true;
  }

  public SaveRequest(String decryptedSaveInto, Value assignValue, EvalPathSegmentEncoder context) {
    this.trapId = getTrapId(decryptedSaveInto);
    // A target with no trap id, for example one containing "!", becomes a plain id. Otherwise the
    // whole string becomes the trap id under Domain.PARSE, so "abc" gives trapId "abc".
    this.assignId = trapId == null ? new Id(decryptedSaveInto) : new Id(Domain.PARSE, trapId);
    this.assignValue = assignValue;
    this.context = context;
    this.fullSave = null;
    isBatchEnd = false;
    isUserEdited = true;
  }

  public SaveRequest(String decryptedSaveInto,
                     Value assignValue,
                     AppianScriptContext context,
                     Record fullSave,
                     boolean isBatchEnd,
                     boolean isUserEdited){
    this.trapId = getTrapId(decryptedSaveInto);
    this.assignId = trapId == null ? new Id(decryptedSaveInto) : new Id(Domain.PARSE, trapId);
    this.assignValue = assignValue;
    this.context = context;
    this.fullSave = fullSave;
    this.isBatchEnd = isBatchEnd;
    this.isUserEdited = isUserEdited;
  }

  /**
   * Returns a fresh request that is not handled and has an empty side-effect list. The thread and
   * distance state start over.
   */
  public SaveRequest onNewAssignValue(Value assignValue){
    return new SaveRequest(assignId, assignValue, trapId, context);
  }

  @Deprecated
  public static SaveRequest generateSaveRequest(PortableNamedTypedValue clientUpdate, AppianScriptContext context) {
    // The client token travels as the value's name, and the value itself becomes the assigned
    // value.
    final String encryptedSaveInto = clientUpdate.getName();
    if (isNullOrEmpty(encryptedSaveInto)) {
      return null;
    }
    final String decryptedSaveInto = SaveEncryption.prepareSaveForServer(encryptedSaveInto, context);
    return new SaveRequest(decryptedSaveInto, API.typedValueToValue(clientUpdate), context, null, false,true);
  }

  public static SaveRequest createSaveRequest(String encryptedSaveInto, Value update, AppianScriptContext context) {
    // A missing token means there is nothing to save, so the caller gets null instead of an
    // exception. Decryption failures still throw from prepareSaveForServer.
    if (isNullOrEmpty(encryptedSaveInto)) {
      return null;
    }
    final String decryptedSaveInto = SaveEncryption.prepareSaveForServer(encryptedSaveInto, context);
    return new SaveRequest(decryptedSaveInto, update, context);
  }

  public static SaveRequest createSaveRequest(String encryptedSaveInto,
                                              Value update,
                                              AppianScriptContext context,
                                              Record fullSave,
                                              boolean isBatchEnd,
                                              boolean isUserEdited){
    if (isNullOrEmpty(encryptedSaveInto)) {
      return null;
    }
    final String decryptedSaveInto = SaveEncryption.prepareSaveForServer(encryptedSaveInto, context);
    return new SaveRequest(decryptedSaveInto, update, context, fullSave, isBatchEnd, isUserEdited);
  }

  /**
   * Null or empty input yields null, and so does any string containing "!". Every other string is
   * its own trap id.
   */
  private String getTrapId(String decryptedSaveInto) {
    return isNullOrEmpty(decryptedSaveInto) || decryptedSaveInto.contains("!") ?
        null
        : decryptedSaveInto;
  }

  public void handled(AppianScriptContext context,
                      LocalSideEffectListener localSideEffectListener) {
    FeatureContext.beginMethod(SaveRequest.class, "handled");
    try {
      // A request can be handled only once. The message includes this request's toString.
      if (this.handled) {
        throw new IllegalArgumentException("Already marked as handled. " + this);
      }
      // With no listener, the request is simply marked handled and completion is signalled.
      if (localSideEffectListener != null) {
        // A plain assignment has no trap, so its target id is the event's source.
        SaveRequestEvent saveRequestEvent = new SaveRequestEvent(
                context,
                trapId != null ? trapId : assignId,
                sideEffects
        );
        try {
          // The context is told first, then the listener gets the event.
          context.onSaveRequest();
          localSideEffectListener.onSaveRequest(saveRequestEvent);
        } catch (DismissalEvent e1) {
          // A dismissal still counts as handled, so a retry cannot fire the listener twice.
          // SaveCompleted is not signalled on this path.
          this.handled = true;
          throw e1;
        }
      }
      this.handled = true;
      SaveCompleted.signal();
    } finally {
      // Runs on every exit, including the thrown exceptions, so the beginMethod above is always
      // paired.
      FeatureContext.endMethod();
    }
  }

  protected EvalPathSegmentEncoder getEvalPathSegmentEncoder() {
    return context;
  }

  public boolean isHandled() {
    return this.handled;
  }

  public String getTrapId() {
    return this.trapId;
  }

  public Id getAssignId() {
    return this.assignId;
  }

  public Value getAssignValue() {
    return this.assignValue;
  }

  public Record getFullSave(){
    return this.fullSave;
  }

  public boolean isBatchEnd(){
    return this.isBatchEnd;
  }

  public boolean isUserEdited(){
    return this.isUserEdited;
  }

  /**
   * Compares the trap id, which may be null, against the given coded path through
   * EvalPath.isPrefix.
   */
  public boolean doesTrapIdStartWith(String evalIsolatedCodedPath) {
    String codedEvalPath = this.getTrapId();

    return EvalPath.isPrefix(codedEvalPath, evalIsolatedCodedPath);
  }

  /**
   * If the distance grows, evaluation has moved away from the target. For example, with a current
   * distance of 3, a new distance of 5 marks the request handled and signals SaveNotFoundEvent, a
   * new distance of 2 becomes the current one, and 3 changes nothing.
   */
  public void assertStillOnSavePath(int newDistanceToActivationPoint) {
    if (!Thread.currentThread().equals(saveThread)) {
      return;
    }
    if (newDistanceToActivationPoint > this.distanceToActivationPoint) {
      LOG.debug("Terminating save mode: new distance {}, current distance {}",
          newDistanceToActivationPoint, distanceToActivationPoint);
      this.handled = true;
      SaveNotFoundEvent.signal();
    } else if (newDistanceToActivationPoint < this.distanceToActivationPoint) {
      LOG.debug("Reducing distance from {} to {}", distanceToActivationPoint, newDistanceToActivationPoint);
      this.distanceToActivationPoint = newDistanceToActivationPoint;
    }
  }

  public void setDistanceToActivationPoint(int distanceToActivationPoint) {
    LOG.debug("Changing distance from {} to {}", this.distanceToActivationPoint, distanceToActivationPoint);
    this.distanceToActivationPoint = distanceToActivationPoint;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (this.assignId != null) {
      sb.append(this.assignId.toString());
    } else if (this.trapId != null) {
      sb.append("<trap on " + this.trapId + ">");
    }
    if (this.assignValue != null) {
      sb.append(LEFT_ARROW).append(ConvertToAppianExpression.of(this.assignValue));
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SaveRequest)) {
      return false;
    }
    SaveRequest other = (SaveRequest) o;
    if (!Objects.equals(this.assignId, other.assignId)) {
      return false;
    }
    if (!Objects.equals(this.assignValue, other.assignValue)) {
      return false;
    }
    if (!Objects.equals(this.trapId, other.trapId)) {
      return false;
    }
    if (!Objects.equals(this.handled, other.handled)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares.
    return PortableHashCodeBuilder.hash(this.assignId, this.assignValue, this.trapId, this.handled);
  }

  /**
   * Works only on requests built with a fullSave. Other requests throw IllegalStateException.
   */
  public Record getWorldState(){
    if (this.fullSave == null){
      throw new IllegalStateException("Unable to access worldState without a fullSave object.");
    }
    return (Record)this.fullSave.get("worldState");
  }

  public void setWorldState(com.torneno.core.data.Record worldState){
    if (this.fullSave == null){
      throw new IllegalStateException("Unable to access worldState without a fullSave object.");
    }
    // Wraps the record in a Value of its own type, then stores the record returned by set as the
    // new fullSave.
    Value<Record> worldStateRecord = worldState.getType().valueOf(worldState);
    this.fullSave = this.fullSave.set("worldState", worldStateRecord);
  }
}
