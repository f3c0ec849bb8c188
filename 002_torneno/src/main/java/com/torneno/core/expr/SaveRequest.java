/*
 * Builds a request to assign a client-supplied value to an expression target, and fires it once as
 * a save event. The factory methods take the target string from the client update and decrypt it
 * for the given parse context. An edn vector target becomes an eval-path trap id; any other text
 * is used as a plain id. During evaluation, side effects are collected through onAppliedSave. A
 * single handled call then wraps them in a SaveRequestEvent for the context's listener and marks
 * the request as handled.
 */
package com.torneno.core.expr;

import clojure.lang.EdnReader;
import clojure.lang.IPersistentVector;
import clojure.lang.PersistentHashMap;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.DismissalEvent;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class SaveRequest {
  /**
   * Placed between the target id and the value expression in toString, giving text such as "x ←
   * 1".
   */
  private static final String LEFT_ARROW = " \u2190 ";

  private final Id assignId;
  private final Value assignValue;
  /**
   * An EvalPath when the decrypted target read as an edn vector, otherwise null.
   */
  private final Object trapId;
  /**
   * Not final because handled() flips it from false to true exactly once; a second call throws.
   */
  private boolean handled;
  /**
   * This exact list is handed to SaveRequestEvent, so effects added later are visible through the
   * event.
   */
  private final List<LocalSideEffect> sideEffects = new ArrayList<>();

  public final void onAppliedSave(final LocalSideEffect localSideEffect) {
    Preconditions.checkNotNull(localSideEffect);
    sideEffects.add(localSideEffect);
  }

  private SaveRequest(final Id assignId, final Value assignValue, final Object trapId, final boolean handled) {
    this.assignId = assignId;
    this.assignValue = assignValue;
    this.trapId = trapId;
    this.handled = handled;
  }

  private SaveRequest(final String decryptedSaveInto, final Value assignValue) {
    this.trapId = getTrapId(decryptedSaveInto);
    // With a trap, the id lives in Domain.PARSE and is named by the trap's string form; without
    // one, the raw decrypted text is the id.
    this.assignId = trapId == null ? new Id(decryptedSaveInto) : new Id(Domain.PARSE, trapId.toString());
    this.assignValue = assignValue;
  }

  /**
   * Copies the id, trap and handled flag but starts with a new, empty side-effect list.
   */
  public SaveRequest onNewAssignValue(final Value assignValue) {
    return new SaveRequest(assignId, assignValue, trapId, handled);
  }

  /**
   * Generate a SaveRequest from the client update, decrypting its SaveInto field.
   *
   * @param clientUpdate raw update from the client
   * @param parseContext the current parse context
   */
  @Deprecated
  public static SaveRequest generateSaveRequest(final NamedTypedValue clientUpdate,
      final String parseContext) {
    final String encryptedSaveInto = clientUpdate.getName();
    // An unnamed update yields null, so the list from generateSaveRequests can hold null entries.
    if (Strings.isNullOrEmpty(encryptedSaveInto)) {
      return null;
    }
    final String decryptedSaveInto = SaveEncryption.prepareSaveForServer(encryptedSaveInto, parseContext);
    return new SaveRequest(decryptedSaveInto, API.typedValueToValue(clientUpdate));
  }

  /**
   * Generate SaveRequests from the client CDT updates.
   *
   * @param clientUpdates raw updates from the client
   * @param parseContext the current parse context
   */
  public static List<SaveRequest> generateSaveRequests(
      List<com.torneno.type.cdt.SaveRequest> clientUpdates,
      final String parseContext) {
    return clientUpdates.stream().map(x -> generateSaveRequest(x, parseContext))
        .collect(Collectors.toList());
  }

  /**
   * Generate a SaveRequest from the client CDT update.
   *
   * @param clientUpdate raw update from the client
   * @param parseContext the current parse context
   */
  public static SaveRequest generateSaveRequest(
      final com.torneno.type.cdt.SaveRequest clientUpdate,
      final String parseContext) {
    TypedValue tv = clientUpdate.getValue();
    // Only the first element of saveInto is used, and it must be a String or the cast fails.
    String saveInto = (String) clientUpdate.getSaveInto().get(0);

    NamedTypedValue nameTypedValue;

    if (tv != null) {
      nameTypedValue = new NamedTypedValue(saveInto, tv.getInstanceType(), tv.getValue());
    } else {
      // No value given: save an empty string
      nameTypedValue = new NamedTypedValue(saveInto, AppianTypeLong.STRING, "");
    }
    return generateSaveRequest(nameTypedValue, parseContext);
  }

  private final Object getTrapId(final String decryptedSaveInto) {
    // Null or empty input skips edn reading and leaves the request without a trap.
    if (Strings.isNullOrEmpty(decryptedSaveInto)) {
      return null;
    }

    // Decode as edn; a vector denotes an eval path
    Object o = EdnReader.readString(decryptedSaveInto, PersistentHashMap.EMPTY);

    if (o instanceof IPersistentVector) {
      // For example, a target reading as the vector [0 2] becomes that eval path; a bare symbol or
      // number returns null.
      return EvalPath.valueOf((IPersistentVector) o);
    } else {
      return null;
    }
  }

  /**
   * Marks this set of side effects as having been handled
   */
  public void handled(final AppianScriptContext context) {
    // Paired with endMethod in the finally block, so the method scope closes even when an
    // exception escapes.
    FeatureContext.beginMethod(SaveRequest.class, "handled");
    try {
      if (handled) {
        throw new IllegalArgumentException("Already marked as handled. " + this);
      }
      final LocalSideEffectListener localSideEffectListener = context.getLocalSideEffectListener();
      if (localSideEffectListener != null) {
        // A plain assignment has no trap, so its target id is the event's source.
        final SaveRequestEvent saveRequestEvent = new SaveRequestEvent(context, trapId != null ? trapId : assignId, sideEffects);
        try {
          // The context is told first, then the listener receives the event.
          context.onSaveRequest();
          localSideEffectListener.onSaveRequest(saveRequestEvent);
        } catch (final DismissalEvent e) {
          // A dismissal still counts as handled, but the rethrow skips SaveCompleted.signal.
          handled = true;
          throw e;
        }
      }
      // With no listener, the request is still marked handled and completion is signalled.
      handled = true;
      SaveCompleted.signal();
    } finally {
      FeatureContext.endMethod();
    }
  }

  @VisibleForTesting
  public boolean isHandled() {
    return handled;
  }

  public boolean isTrapIdMatch(EvalPath currentEvalPath) {
    // Always false for a plain assignment, because it has no trap.
    return trapId != null && currentEvalPath.equals(trapId);
  }

  public Object getTrapId() {
    return trapId;
  }

  public Id getAssignId() {
    return assignId;
  }

  public Value getAssignValue() {
    return assignValue;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    // The id text comes first, then the arrow and the value as an expression when a value is
    // present.
    if (assignId != null) {
      builder.append(assignId.toString());
    } else if (trapId != null) {
      builder.append("<trap on " + trapId + ">");
    }
    if (assignValue != null) {
      builder.append(LEFT_ARROW).append(assignValue.toExpression());
    }
    return builder.toString();
  }
}
