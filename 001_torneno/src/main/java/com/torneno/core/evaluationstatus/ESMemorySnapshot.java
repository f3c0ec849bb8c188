package com.torneno.core.evaluationstatus;

import com.torneno.tracing.SafeTracer;

import java.util.function.Function;

/**
 * Used to describe a current memory usage snapshot
 */
public abstract class ESMemorySnapshot extends EvaluationStatusSnapshot {
	
	/**
	 * The abstract methods are package-private, so concrete subclasses must be declared in this
	 * package.
	 */
	public ESMemorySnapshot(EvaluationStatus evaluationStatus, long timestampMs) {
		super(evaluationStatus, timestampMs);
	}

	/**
	 * Number of bindings currently in the outermost local map in the evaluation
	 */
	abstract int getTopBindingCount();

	/**
	 * @return the memory consumption of persisted bindings in the evaluation at the time of the rule
	 */
	abstract long getPersistedBindingsMemoryWeight();

	/**
	 * @return maximum value of {@link #getPersistedBindingsMemoryWeight()}  seen so far
	 */
	abstract long getPersistedBindingsMemoryWeightMax();
	
	/**
	 * @return either 0 or the sizes of the general local values map and top local values map captured at the time of node evaluation
	 */
	abstract long getPersistedBindingsMemoryWeightMaxForLogging();
	
	/**
	 * @return the memory consumption of temporary bindings in the evaluation at the time of the rule
	 */
	abstract long getTemporaryMemoryWeight();
	
	/**
	 * @return maximum value of {@link #getTemporaryMemoryWeight()}  seen so far
	 */
	abstract long getTemporaryMemoryWeightMax();
	
	/**
	 * @return either 0 or the sizes of the general local values map and top local values map captured at the time of node evaluation
	 */
	abstract long getTemporaryMemoryWeightMaxForLogging();
	
	/**
	 * @return maximum total memory weight seen so far
	 */
	abstract long getTotalMemoryWeightMax();
	
	/**
	 * @return either 0 or the sizes of the general local values map and top local values map captured at the time of node evaluation
	 */
	abstract long getTotalMemoryWeightMaxForLogging();

	/**
	 * @return the number of plugin calls currently active in the evaluation
	 */
	abstract long getActivePluginCallCount();

	/**
	 * @return maximum value of {@link #getActivePluginCallCount()}  seen so far
	 */
	abstract long getActivePluginCallCountMax();

	/**
	 * Only the temporary weight maximum and the current persisted weight become span tags; the
	 * other getters are not tagged here.
	 */
	enum EvaluationTag {
		MEMORY_WEIGHT_TMP_MAX("memoryWeight.temporary.max", ESMemorySnapshot::getTemporaryMemoryWeightMax),
		MEMORY_WEIGHT_PERSISTED("memoryWeight.persisted", ESMemorySnapshot::getPersistedBindingsMemoryWeight),
		;

		private final String tag;
		private final Function<ESMemorySnapshot, Long> valueGetter;

		EvaluationTag(String tag, Function<ESMemorySnapshot, Long> valueGetter) {
			this.tag = tag;
			this.valueGetter = valueGetter;
		}

		public void tagSpanWithValue(SafeTracer tracer, ESMemorySnapshot snapShot) {
			// The getters return long, which the method references box to Long; it is unboxed
			// again here.
			long value = valueGetter.apply(snapShot);
			// Non-positive values are skipped, so a missing tag means the value was zero or below.
			if (value > 0) {
				tracer.setTag(this.tag, value);
			}
		}

		@Override
		public String toString() {
			// Returns the tag name, so printing a constant shows the span key.
			return this.tag;
		}
	}
}
