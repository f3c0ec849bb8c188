/*
 * Detects in-place changes to a value's storage. of records the type, its epoch, the creating
 * thread, the storage reference and, in the active HASHCODE_ONLY mode, a 64-bit hash. validate
 * later hashes the same storage again and compares the two. Callers consult shouldSkip before
 * calling of. Mismatches are logged and counted in static counters shared by all instances, and
 * statusAndReset zeroes both counters and turns a nonzero violation count into an
 * ImmutabilityViolation.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.reaction.LiveSave;
import com.torneno.core.op.TypeCast;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that a {@link Value}'s storage has not changed between construction and
 * {@link #validate()}, and counts violations.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ImmutabilityValidation<T> {
  public static final boolean CHECK_IMMUTABILITY = false;

  private static final Logger LOG = LoggerFactory.getLogger(ImmutabilityValidation.class);

  // Each mode decides whether the constructor computes the initial hash, keeps a deep copy of the
  // storage, or does both. The copy is used only for the EQUALS comparison and for the expected
  // side of a report.
  private static enum CheckMode {
    /**
     * Compare the {@link com.torneno.core.expr.portable.Value#calculate64BitHash()} of the
     * original value with a recalculated hash.
     */
    HASHCODE_ONLY(true, false),

    /**
     * Same as {@link #HASHCODE_ONLY} but also keeps a deep copy of the initial value for
     * reporting.
     */
    HASHCODE_WITH_INITIAL_VALUE(true, true),

    /**
     * Do not use a hash but instead keep a deep copy of the original value and compare it for
     * equality.
     */
    EQUALS(false, true);

    /**
     * Include calculate64BitHash in tracking
     */
    private final boolean trackHash;

    /**
     * Include deepCopyOf of the initial value
     */
    private final boolean trackInitialValue;

    private CheckMode(boolean trackHash, boolean trackInitialValue) {
      this.trackHash = trackHash;
      this.trackInitialValue = trackInitialValue;
    }
  };

  private static final CheckMode CHECK_MODE = CheckMode.HASHCODE_ONLY;

  private static final AtomicInteger immutabilityViolation = new AtomicInteger(0);
  private static final AtomicInteger immutabilityChecked = new AtomicInteger(0);

  private final String testLocation = System.getProperty("test.location");
  private final String testConfigName = System.getProperty("test.configName");

  private final String initialThread;
  private final int initialTypeEpoch;
  private final Type<T> type;
  private final long initialHash;
  private T storageValue;
  private T initialStorageValue;

  // storageValue holds the same object the Value holds, not a copy, so a later change to that
  // object shows up when validate hashes it again.
  private ImmutabilityValidation(Value<T> v) {
    type = v.getType();
    initialTypeEpoch = type.getEpoch();
    initialThread = Thread.currentThread().getName();

    storageValue = v.getValue();
    initialHash = CHECK_MODE.trackHash ? v.calculate64BitHash() : 0L;
    if (CHECK_MODE.trackInitialValue) {
      initialStorageValue = type.getStorage().deepCopyOf(storageValue);
    }
  }

  // Returns true for values that cannot or need not be checked: dynamic values, a null type or
  // value, empty object arrays, storage already flagged immutable, and the intentionally changing
  // UNSAFE_COUNTER type. In the hash modes it also skips context references, LiveSave values and
  // any value when no evaluation environment is configured.
  public static boolean shouldSkip(Value<?> v) {
    if (v.isDynamicValue()) {
      return true;
    }
    if (v.getType() == null) {
      return true;
    }
    if (v.getValue() == null) {
      return true;
    }
    if (v.getValue() instanceof Object[]) {
      if (((Object[]) v.getValue()).length == 0) {
        return true;
      }
    }

    if (v.isStorageImmutable()) {
      return true;
    }

    Type<?> t = v.getType();
    // is an intentionally changing value
    if (Type.UNSAFE_COUNTER.equals(t)) {
      return true;
    }

    if (CHECK_MODE == CheckMode.EQUALS) {
      return false;
    } else {
      return !EvaluationEnvironment.isConfigured()
          || Type.CONTEXT_REFERENCE.equals(v.getType())
          || v.getValue() instanceof LiveSave;
    }
  }

  public static <T> ImmutabilityValidation<T> of(Value<T> v) {
    return new ImmutabilityValidation(v);
  }

  private static void out(String msg) {
    out(msg, null);
  }

  private static void out(String msg, Throwable t) {
    LOG.error(msg, t);
    if (t != null) {
      t.printStackTrace();
    }
  }

  // Any exception from the check is logged rather than thrown. The finally block drops both
  // storage references, so this instance no longer keeps the value reachable.
  public void validate() {
  		try {
  			validateInternal();
  		} catch (Exception e) {
  			out("Failed to perform Immutability validation for: " + safeValueToString(), e);
  		} finally {
          initialStorageValue = null;
          storageValue = null;
  		}
  }


  private String safeValueToString() {
    try {
      // Concatenation calls toString on the type and on the value, and either may throw; in that
      // case a placeholder is returned.
      return type + ": " + storageValue;
    } catch (Exception e) {
      return "<Unknown value>";
    }
  }

  private void validateInternal() {
    long currentHash = 0L;
    // The checked count goes up even when the check is skipped below because the type epoch
    // changed.
    immutabilityChecked.incrementAndGet();

    if (initialTypeEpoch != type.getEpoch()) {
      // Skip values whose type changed since construction
      return;
    }

    boolean pass;
    if (CHECK_MODE == CheckMode.EQUALS) {
      currentHash = -1;
      pass = Value.eq(storageValue, type, initialStorageValue, type);
    } else {
      // A temporary Value wrapping the current storage is hashed and compared with the hash taken
      // at construction; any difference counts as a violation.
      Value<T> currentValue = new Value<T>(type, storageValue, WithImmutabilityValidation.DISABLED, false);
      currentHash = currentValue.recalculate64BitHash();
      pass = initialHash == currentHash;
    }

    if (pass) {
      // Only report failures
      return;
    }

    handleViolation(currentHash);
  }

  private void handleViolation(long currentHash) {
    // The shared counter value prefixes every log line of this report, so lines from concurrent
    // violations can be told apart.
    int count = immutabilityViolation.incrementAndGet();
    out(count + "***!!! IMMUTABILITY VIOLATION !!!***");
    out(
        count + "***: " + testLocation + (testConfigName == null ? "" : "[" + testConfigName + "]"));
    // For variant storage, the type of the inner value is reported as well.
    if (storageValue != null && type.isVariant()) {
      out(
          count
              + "***: type="
              + type
              + " of "
              + ((Variant) storageValue).getType()
              + " from thread "
              + initialThread);
    } else {
      out(count + "***: type=" + type + " from thread " + initialThread);
    }
    StringBuilder actual = new StringBuilder();
    StringBuilder expect = new StringBuilder();
    // Converting the value to a string can itself fail. That case is shown as [exception] so the
    // rest of the report is still written.
    try {
      actual.append(
          TypeCast.cast(Type.STRING, type, storageValue, DefaultSession.getDefaultSession()));
    } catch (Exception e) {
      actual.append("[exception]");
    }
    // In HASHCODE_ONLY mode there is no initial copy, so the expected side shows only the hash.
    if (CHECK_MODE.trackInitialValue) {
      try {
        expect.append(
            TypeCast.cast(Type.STRING, type, initialStorageValue, DefaultSession.getDefaultSession()));
      } catch (Exception e) {
        expect.append("[exception]");
      }
    }
    if (CHECK_MODE.trackHash) {
      actual.append(" (hash:" + currentHash + ")");
      expect.append(" (hash:" + initialHash + ")");
    }
    out(count + "***: actual=" + actual);
    out(count + "***: expect=" + expect);
  }

  public static void statusAndReset() {
    // getAndSet reads and zeroes each counter in one step, so checks made concurrently count
    // toward the next round. The two counters are not read together atomically.
    int violationsCount = immutabilityViolation.getAndSet(0);
    int checked = immutabilityChecked.getAndSet(0);

    if (violationsCount > 0) {
      throw new ImmutabilityViolation(
          "ImmutabilityViolation ("
              + violationsCount
              + " violations of "
              + checked
              + " checked)");
    }
  }
}
