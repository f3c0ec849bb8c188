/*
 * Runs deferred immutability checks on Values once the garbage collector finds them unreachable.
 * register pairs a Value with a phantom reference and a validation captured at that moment. A
 * single daemon thread, started when the lazily built singleton is created, blocks on the
 * reference queue and runs each enqueued reference's validation once.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.ImmutabilityValidation;
import com.torneno.core.expr.portable.Value;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImmutabilityValidationReferenceTracker implements Runnable {
  private static ImmutabilityValidationReferenceTracker INSTANCE;

  private final ReferenceQueue<Value> referenceQueue = new ReferenceQueue<>();
  /**
   * The set keeps each phantom reference strongly reachable until processed, since a reference
   * object that is itself collected is never enqueued; the concurrent map lets register and the
   * tracker thread use it at once.
   */
  private final Set<ImmutabilityValidationPhantomReference> validationSet = Collections.newSetFromMap(new ConcurrentHashMap<>());

  private ImmutabilityValidationReferenceTracker(ExecutorService executorService) {
    executorService.submit(this);
  }

  /**
   * Synchronized so concurrent first calls build only one instance and start only one tracker
   * thread.
   */
  public synchronized static ImmutabilityValidationReferenceTracker get() {
    if (INSTANCE == null) {
      final ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
            final Thread t = new Thread(r);
            t.setDaemon(true);
            t.setName("Appian Immutability Validation Reference Tracker Daemon");
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
          }
      );
      INSTANCE = new ImmutabilityValidationReferenceTracker(executorService);
    }
    return INSTANCE;
  }

  @Override
  public void run() {
    while (true) {
      try {
        ImmutabilityValidationPhantomReference reference = (ImmutabilityValidationPhantomReference) referenceQueue.remove();
        processReference(reference);
      } catch (Exception e) {
        // exceptions are ignored here to ensure that the
        // reference tracker continues to run
      }
    }
  }

  public void register(Value value) {
    if (!ImmutabilityValidation.shouldSkip(value)) {
      ImmutabilityValidationPhantomReference phantomReference = new ImmutabilityValidationPhantomReference(value, referenceQueue);
      validationSet.add(phantomReference);
    }
  }

  private void processReference(ImmutabilityValidationPhantomReference reference) {
    reference.clear();
    // Validation runs only when this call removed the reference from the set, so each reference is
    // validated at most once.
    boolean removed = validationSet.remove(reference);
    if (removed) {
      reference.immutabilityValidation.validate();
    }
  }

  private void clearRemainingValues() {
    while (!validationSet.isEmpty()) {
      for (ImmutabilityValidationPhantomReference reference : validationSet) {
        processReference(reference);
      }
    }
  }

  public static void clear() {
  }

  private static final class ImmutabilityValidationPhantomReference extends PhantomReference<Value> {
    private final ImmutabilityValidation immutabilityValidation;

    ImmutabilityValidationPhantomReference(Value value, ReferenceQueue<Value> q) {
      super(value, q);
      // Captured at registration because PhantomReference.get always returns null, so the value
      // cannot be reached later.
      immutabilityValidation = ImmutabilityValidation.of(value);
    }
  }
}
