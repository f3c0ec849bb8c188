/*
 * Records the info for each local variable assignment, keyed by parse id, as the evaluator reports
 * it through the LetAssignmentHandler callbacks, and sets flags when load/with or looping-function
 * assignments are seen. Later, getSortedInfoList orders the collected entries by lexical index,
 * keeps at most rowLimit of them and turns each into a dictionary. A fresh converter for each
 * listing adds up the memory weight of with-like values and omits any value that would push the
 * total past the limit, then reports how many were omitted as a product metric.
 */
package com.torneno.core.expr;

import com.torneno.common.monitoring.ProductMetricsPortableUtils;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.assertions.Preconditions;
import com.torneno.core.expr.portable.string.Strings;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code LocalVariablesCollector} is used to collect information about local variable declarations during expression evaluation.
 * Each parse id may be collected only once; collecting it again throws an {@link IllegalStateException}.
 */
public class LocalVariablesCollector implements LetAssignmentHandler {
  private static final Logger LOG = LoggerFactory.getLogger(LocalVariablesCollector.class);

  private static final String GUARDRAIL_PRODUCT_METRIC_KEY = ".localVariables.guardrail.memoryLimit";
  /**
   * Budget for the summed memory weight of all with-like values shown in one getSortedInfoList
   * call.
   */
  private static final long DEFAULT_MAX_WITHLIKE_MEMORY_WEIGHT = 10_000_000L;

  private final long maxWithlikeMemoryWeight;
  /**
   * Concurrent so that putIfAbsent stays atomic when callbacks arrive from several threads.
   */
  private final Map<Id, LocalVariableInfo> localVariablesDataMap = new ConcurrentHashMap<>();
  private final String productMetricsPrefix;
  /**
   * Written only by getSortedInfoList, so it reads 0 until the first listing and then reflects the
   * latest one.
   */
  private int truncatedCount;
  private volatile boolean hasLoadWith = false;
  private volatile boolean hasLoopingVariables = false;

  public LocalVariablesCollector(String productMetricsPrefix) {
    this.maxWithlikeMemoryWeight = DEFAULT_MAX_WITHLIKE_MEMORY_WEIGHT;
    this.productMetricsPrefix = productMetricsPrefix;
  }

  LocalVariablesCollector(String productMetricsPrefix, long maxWithlikeMemoryWeight) {
    this.maxWithlikeMemoryWeight = maxWithlikeMemoryWeight;
    this.productMetricsPrefix = productMetricsPrefix;
  }

  @Override
  public void onLocalVariableAssignment(LocalVariableInfo info, Id parseId) {
    Preconditions.checkNotNull(info, "Local variable info cannot be null");
    Preconditions.checkNotNull(parseId, "Parse id cannot be null");
    // On a duplicate id the first info stays stored; the exception message names the rejected
    // info.
    LocalVariableInfo previousValue = localVariablesDataMap.putIfAbsent(parseId, info);
    if (previousValue != null) {
      throw new IllegalStateException(
          String.format(
            "Info for the following variable has already been collected. [name: %s]",
            info.getName().getOriginalKey(Domain.LOCAL)));
    }
  }

  @Override
  public void onLoadOrWithVariableAssignment() {
    this.hasLoadWith = true;
  }

  @Override
  public void onLoopingFnLocalVariableAssignment() {
    this.hasLoopingVariables = true;
  }

  public ImmutableDictionary[] getSortedInfoList(int rowLimit, Locale locale) {
    // For example, 12 collected entries with rowLimit 10 give 2; 8 entries give 0.
    truncatedCount = localVariablesDataMap.size() > rowLimit ? localVariablesDataMap.size() - rowLimit : 0;

    // A new converter per call restarts the weight budget and the omitted count for every listing.
    LocalVariableInfoToMapValueConverter localVariableInfoToMapValueConverter = new LocalVariableInfoToMapValueConverter(maxWithlikeMemoryWeight);

    ImmutableDictionary[] sortedInfoList = localVariablesDataMap.values()
        .stream()
        .sorted(LocalVariableInfo::sortByLexicalIndex)
        .limit(rowLimit)
        .map(localVariableInfo -> localVariableInfoToMapValueConverter.convert(localVariableInfo, locale))
        .toArray(ImmutableDictionary[]::new);
    // Runs after toArray because the stream is lazy and the omitted count is only complete once
    // every row is converted.
    localVariableInfoToMapValueConverter.recordProductMetric(productMetricsPrefix);

    return sortedInfoList;
  }

  private static final class LocalVariableInfoToMapValueConverter {
    private final long maxWithlikeMemoryWeight;
    private final AtomicLong totalWithlikeMemoryWeight = new AtomicLong();
    private final AtomicInteger variableWithoutValueCount = new AtomicInteger();

    private LocalVariableInfoToMapValueConverter(long maxWithlikeMemoryWeight) {
      this.maxWithlikeMemoryWeight = maxWithlikeMemoryWeight;
    }
  
    private ImmutableDictionary convert(LocalVariableInfo localVariableInfo, Locale locale) {
      if (!localVariableInfo.isWithLike()) {
        return localVariableInfo.toMapValue(false, locale);
      }

      return addWithlikeVariableToMap(localVariableInfo, locale);
    }

    /**
     * Keeps the value if the running total stays at or under the limit. For example, with a limit
     * of 10,000,000 and a total of 9,500,000, a 600,000 value gives 10,100,000 and is omitted. A
     * later 400,000 value still fits at 9,900,000.
     */
    private ImmutableDictionary addWithlikeVariableToMap(LocalVariableInfo localVariableInfo, Locale locale) {
      long valueMemoryWeight = localVariableInfo.getValue().getMemoryWeight();

      long currentTotal;
      long newMemoryWeight;
      do {
        currentTotal = totalWithlikeMemoryWeight.get();
        newMemoryWeight = currentTotal + valueMemoryWeight;
        // Omission does not touch the total, so smaller later values can still fit.
        if (newMemoryWeight > maxWithlikeMemoryWeight) {
          variableWithoutValueCount.incrementAndGet();
          return localVariableInfo.toMapValue(true, locale);
        }
      } while (!totalWithlikeMemoryWeight.compareAndSet(currentTotal, newMemoryWeight));
      return localVariableInfo.toMapValue(false, locale);
    }

    private void recordProductMetric(String productMetricsPrefix) {
      int count = variableWithoutValueCount.get();
      // Nothing is recorded when no value was omitted; without a prefix, only a log line is
      // written.
      if (count > 0) {
        if(!Strings.isBlank(productMetricsPrefix)) {
          ProductMetricsPortableUtils.recordData(productMetricsPrefix + GUARDRAIL_PRODUCT_METRIC_KEY, count);
        } else {
          LOG.info("Did not record product metric because a productMetricsPrefix was not provided");
        }
      }
    }
  }

  public int getTruncatedCount() {
    return truncatedCount;
  }

  public boolean hasLoadWith() {
    return hasLoadWith;
  }

  public boolean hasLoopingVariables() {
    return hasLoopingVariables;
  }
}
