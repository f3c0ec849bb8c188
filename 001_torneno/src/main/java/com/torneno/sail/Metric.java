/*
 * Records one node of a timed metrics tree. Each node has a kind, a key, a microsecond duration
 * taken from a Guava stopwatch, and two child lists, params and body. Callers grow the tree
 * through startParam, addParam, addBody and the merge methods, and bracket work with start and
 * stop. snapshot copies a node, and asMap recursively turns the tree into ImmutableDictionary
 * values for the expression layer. Both child lists begin as one shared empty immutable list and
 * become a LinkedList on first write. The params list and currentArgument are read and changed
 * under the instance's monitor.
 */
package com.torneno.sail;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.util.StringInterner;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Metric implements ConfigurableSnapshot {

    private static final Logger LOG = LoggerFactory.getLogger(Metric.class);
    /**
     * Shared immutable placeholder for both child lists. Mutators must first swap in a LinkedList
     * through initializeBodyIfEmpty or initializeParamsIfEmpty. Body emptiness is tested by
     * identity against this object.
     */
    private static final List<Metric> EMPTY_METRICS = ImmutableList.of();
    /**
     * Key layouts for asMap output: KEYS_KO when durations are included, KEYS_DEBUG_KO when they
     * are ignored. asMap supplies five values in a fixed order (code, key, duration, params, body)
     * that must line up with these key arrays.
     */
    protected static final KeysOptimized KEYS_KO = KeysOptimized.of(ReevaluationMetrics.KEYS_STRING,
            ImmutableDictionary.DEFAULT_KEY_CONFIG);
    protected static final KeysOptimized KEYS_DEBUG_KO = KeysOptimized.of(ReevaluationMetrics.KEYS_DEBUG_STRING,
            ImmutableDictionary.DEFAULT_KEY_CONFIG);

    final   ReevaluationMetrics.Kind            type;
    protected String key;
    private final Stopwatch                     stopWatch;
    /**
     * Stopwatch time already added into duration, so each stop adds only the interval since the
     * previous stop.
     */
    private long elapsedCounted;
    final boolean isDesignerSpecifiedAppliedFunction;
    /**
     * Microseconds, summed across start/stop pairs or set directly.
     */
    protected long duration;

    private List<Metric> params = EMPTY_METRICS;
    /**
     * Both markers are negative, so any non-negative argument number compares larger than either.
     */
    private static final byte NO_PARAMS = -2;
    private static final byte ONLY_KEYWORD_PARAMS = -1;
    /**
     * currentArgument denotes the highest positional argument number currently held in {@code params}. It can also
     * have the following special values:
     * <ul>
     *   <li>{@code NO_PARAMS} if {@code params} is empty and has no invariants</li>
     *   <li>{@code ONLY_KEYWORD_PARAMS} if {@code params} only contains keyword parameters</li>
     * </ul>
     */
    private volatile byte currentArgument = NO_PARAMS;
    private List<Metric> body = EMPTY_METRICS;

    public Metric(ReevaluationMetrics.Kind type) {
        this(type, null);
    }

    public Metric(ReevaluationMetrics.Kind type, String key) {
        this(type, key, false);
    }

    public Metric(ReevaluationMetrics.Kind type, String key, boolean isDesignerSpecifiedAppliedFunction){
        this.type = type;
        // A null key falls back to the kind's default key.
        this.key = key != null ? key : type.getDefaultKey();
        this.stopWatch = Stopwatch.createUnstarted();
        this.isDesignerSpecifiedAppliedFunction = isDesignerSpecifiedAppliedFunction;
    }

    /**
     * Used by snapshot. The child lists are copied into new LinkedLists, so later additions to the
     * template do not show in the copy, but the child Metric objects themselves are shared. Params
     * are copied under the template's lock.
     */
    Metric(Metric template) {
        this(template.type, template.key, template.isDesignerSpecifiedAppliedFunction);
        if (template.hasParams()) {
            synchronized (template) {
                currentArgument = template.currentArgument;
                params = new LinkedList<>(template.params);
            }
        }
        if (template.body != EMPTY_METRICS) {
            body = new LinkedList<>(template.body);
        }
        // Taken from the template's stopwatch, not from template.duration. For example, a template
        // whose stopwatch reads 500 µs yields a copy with duration 500, even if setDuration had
        // stored another value.
        duration = template.stopWatch.elapsed(TimeUnit.MICROSECONDS);
    }

    /**
     * Guava's Stopwatch throws if started while running, so start and stop must strictly
     * alternate.
     */
    final Metric start() {
        stopWatch.start();
        return this;
    }

    final Metric stop() {
        // The stopwatch keeps accumulating across start/stop pairs. Example: a first pair of 300
        // µs adds 300 and sets elapsedCounted to 300. A second pair bringing the total to 450 adds
        // only 150.
        long elapsed = stopWatch.stop().elapsed(TimeUnit.MICROSECONDS);
        duration += elapsed - elapsedCounted;
        elapsedCounted = elapsed;
        return this;
    }

    /**
     * Zeroes the stopwatch and its counter but keeps duration, so a reused param metric adds new
     * intervals on top of the time already recorded.
     */
    private Metric reset() {
        stopWatch.reset();
        elapsedCounted = 0;
        return this;
    }

    final Metric snapshot() {
        return new Metric(this);
    }

    @Override
    public String toString() {
        return toValue().toString();
    }

    @Override
    public Value<ImmutableDictionary> toValue() {
        return toValueWithKeyTransformation(null);
    }

    @Override
    public Value<ImmutableDictionary> toValueWithKeyTransformation(Function<Metric, String> keyTransformation) {
        // Includes the duration and uses the KEYS_KO layout.
        return Type.MAP.valueOf(asMapUseDuration(keyTransformation));
    }

    @Override
    public Value<ImmutableDictionary> toValueIgnoreDuration() {
        return toValueWithKeyTransformationIgnoreDuration(null);
    }

    @Override
    public Value<ImmutableDictionary> toValueWithKeyTransformationIgnoreDuration(Function<Metric, String> keyTransformation) {
        // Writes 0 for the duration and uses the KEYS_DEBUG_KO layout.
        return Type.MAP.valueOf(asMapIgnoreDuration(keyTransformation));
    }

    protected ImmutableDictionary asMapIgnoreDuration(Function<Metric, String> keyTransformation) {
        return asMap(keyTransformation, false);
    }

    protected ImmutableDictionary asMapUseDuration(Function<Metric, String> keyTransformation) {
        return asMap(keyTransformation, true);
    }

    protected ImmutableDictionary asMap(Function<Metric, String> keyTransformation, boolean useDuration) {
        // A supplied transformation replaces the stored key for this node and, through the
        // recursive calls, for every descendant.
        String effectiveKey = keyTransformation != null ? keyTransformation.apply(this) : key;
        Value<ImmutableDictionary[]> paramMetrics;
        if (hasParams()) {
            synchronized (this) {
                paramMetrics = Type.LIST_OF_MAP.valueOf(asMapInternal(params, keyTransformation, useDuration));
            }
        } else {
            paramMetrics = ImmutableDictionary.emptyValueList();
        }
        Value<ImmutableDictionary[]> bodyMetrics;
        if (body != EMPTY_METRICS) {
            // sanitizeMetrics rewrites this node's body list in place, so serializing also
            // flattens the tree permanently.
            bodyMetrics = Type.LIST_OF_MAP.valueOf(
                    asMapInternal(sanitizeMetrics(body), keyTransformation, useDuration));
        } else {
            bodyMetrics = ImmutableDictionary.emptyValueList();
        }
        Value[] values = new Value[]{
                Type.STRING.valueOf(type.getCode()),
                Type.STRING.valueOf(effectiveKey),
                Type.INTEGER.valueOf(useDuration ? (int) getDuration() : 0),
                paramMetrics,
                bodyMetrics
        };
        KeysOptimized keys = useDuration ?
                KEYS_KO : KEYS_DEBUG_KO;
        return ImmutableDictionary.of(keys, values);
    }

    /**
     * Fills the array in list iteration order, recursing with the same transformation and duration
     * flag.
     */
    private static ImmutableDictionary[] asMapInternal(List<Metric> metrics, Function<Metric, String> keyTransformation,
            boolean useDuration) {
        int size = metrics.size();
        ImmutableDictionary[] values = new ImmutableDictionary[size];
        int i = 0;
        for (Metric metric : metrics) {
            values[(i++)] = metric.asMap(keyTransformation, useDuration);
        }
        return values;
    }

    /**
     * Replaces each designinfo metric in the body with the body of its component parameter
     */
    private static List<Metric> sanitizeMetrics(List<Metric> body) {
        // Works in place, treating body as a queue. Each designinfo metric is dropped, and the
        // body of its first param keyed "1" or "component" is pushed to the front, so nested
        // designinfo entries are flattened too. Example: [A, D(component body [B, C]), E] becomes
        // [A, B, C, E]. A designinfo with no such param disappears along with its children.
        if (body.isEmpty()) {
            return body;
        }
        List<Metric> sanitizedBody = new LinkedList<>();
        while (!body.isEmpty()) {
            Metric m = body.remove(0);
            if (!m.getKey().equals("expd_designinfo")) {
                sanitizedBody.add(m);
            } else {
                for (Metric p : m.getParams()) {
                    if ("1".equals(p.key) ||
                        "component".equals(p.key)) {
                        body.addAll(0, p.getBody());
                        break;
                    }
                }
            }
        }
        // Kept metrics go back into the now-drained original list, so the caller's field keeps the
        // same list object.
        body.addAll(0, sanitizedBody);
        return body;
    }

    public ReevaluationMetrics.Kind getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public long getDurationMs() {
        // Truncates toward zero, so 1999 µs gives 1 ms.
        return TimeUnit.MICROSECONDS.toMillis(duration);
    }

    public void setDuration(long durationInMicroSeconds) {
        this.duration = durationInMicroSeconds;
    }

    public void calculateDurationFromChildren() {
        calculateDurationFromChildren(new HashMap<>());
    }

    /**
     * A node with a positive duration is left as is, and its children are not visited. Otherwise
     * each body child and then each param child is computed first, and the positive results are
     * added. Example: a node at 0 whose body holds 40 and a 0 child that itself has a child of 10
     * ends at 50. The overrides map is only passed down here; subclasses use it.
     */
    public void calculateDurationFromChildren(Map<String, Long> durationOverrides) {
        if (getDuration() > 0) {
            return;
        }

        for (Metric bodyChild : body) {
            bodyChild.calculateDurationFromChildren(durationOverrides);
            if (bodyChild.getDuration() > 0) {
                duration += bodyChild.getDuration();
            }
        }

        if (!hasParams()) {
            return;
        }
        synchronized (this) {
            for (Metric paramChild : params) {
                paramChild.calculateDurationFromChildren(durationOverrides);
                if (paramChild.getDuration() > 0) {
                    duration += paramChild.getDuration();
                }
            }
        }
    }

    private boolean hasParams() {
        return currentArgument != NO_PARAMS;
    }

    /**
     * Positional params are keyed by the interned argument number, keyword params by the keyword.
     * Keyword params are always appended and never move currentArgument. A positional number at or
     * below currentArgument is treated as re-evaluation: an existing param with the same key is
     * reset and returned, and the reuse is reported. If no such param exists, a new one is
     * appended without moving the marker. Example: after arguments 0, 1 and 2, currentArgument is
     * 2, and startParam(1, null) returns the existing "1" metric.
     */
    public Metric startParam(int argNumber, String keyword) {
        String keyString = keyword != null ? keyword : StringInterner.get(argNumber);
        Metric metric = new Metric(ReevaluationMetrics.Kind.PARAM, keyString);
        synchronized (this) {
            initializeParamsIfEmpty();
            // If positional
            if (keyword == null) {
                // If currentArg is the same or larger than argNumber, the param metric may be reused
                if (currentArgument >= argNumber) {
                    // Search currently held params for possible reuse of metric
                    for (Metric m : params) {
                        // Same key
                        if (m.key.equals(keyString)) {
                            EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(
                                    IllegalStateMetric.REUSED_PARAM_METRIC, keyString);
                            // Reset metric to account for new start/stop calls from re-evaluation
                            return m.reset();
                        }
                    }
                    params.add(metric);
                    return metric;
                }
                // The byte cast keeps only the low 8 bits, so argument numbers above 127 become
                // negative here.
                currentArgument = (byte) argNumber;
            }
            params.add(metric);
            return metric;
        }
    }

    public void addBody(Metric currentMetric) {
        if (currentMetric == null) {
            return;
        }
        initializeBodyIfEmpty();
        body.add(currentMetric);
    }

    /**
     * Appends without touching currentArgument beyond the initial ONLY_KEYWORD_PARAMS, so
     * startParam only reuses a param added here if the marker already covers its number.
     */
    public void addParam(Metric param) {
        if (param == null) {
            return;
        }
        synchronized (this) {
            initializeParamsIfEmpty();
            params.add(param);
        }
    }

    public void mergeBody(Metric other) {
        if (other == null || other == this || other.body == EMPTY_METRICS) {
            return;
        }
        initializeBodyIfEmpty();
        // Shares the other node's child objects rather than copying them, and leaves the other
        // node's body intact.
        body.addAll(other.body);
    }

    /**
     * Note: does not merge duration.
     */
    public void mergeParams(Metric other) {
        if (other == null || other == this || !other.hasParams()) {
            return;
        }
        // Both monitors are always taken in identity-hash order, so two threads merging the same
        // pair in opposite directions cannot lock in opposite orders. Equal hashes take the else
        // branch.
        if (System.identityHashCode(this) > System.identityHashCode(other)) {
            synchronized (other) {
                synchronized (this) {
                    initializeParamsIfEmpty();
                    params.addAll(other.params);
                    // Keeps the higher marker, so later positional startParam calls still detect
                    // reuse of arguments from either side.
                    if (other.currentArgument > currentArgument) {
                        currentArgument = other.currentArgument;
                    }
                }
            }
        } else {
            synchronized (this) {
                synchronized (other) {
                    initializeParamsIfEmpty();
                    params.addAll(other.params);
                    if (other.currentArgument > currentArgument) {
                        currentArgument = other.currentArgument;
                    }
                }
            }
        }
    }

    public List<Metric> removeAndReturnParams(Predicate<Metric> metricPredicate) {
        if (metricPredicate == null || !hasParams()){
            return EMPTY_METRICS;
        }
        synchronized (this) {
            try {
                // The finally block runs after the removed list is built. If nothing is left,
                // params return to the NO_PARAMS state and hasParams becomes false.
                return removeAndReturnMetrics(metricPredicate, params);
            } finally {
                if (params.isEmpty()) {
                    clearParams();
                }
            }
        }
    }

    public List<Metric> removeAndReturnBody(Predicate<Metric> metricPredicate) {
        if (metricPredicate == null || body == EMPTY_METRICS){
            return EMPTY_METRICS;
        }
        try {
            return removeAndReturnMetrics(metricPredicate, body);
        } finally {
            if (body.isEmpty()) {
                clearBody();
            }
        }
    }

    /**
     * One pass removes matches through the iterator and keeps their order. The shared empty list
     * is returned when nothing matched.
     */
    private static List<Metric> removeAndReturnMetrics(Predicate<Metric> metricPredicate, List<Metric> metrics) {
        List<Metric> result = new LinkedList<>();
        ListIterator<Metric> metricsIterator = metrics.listIterator();
        while (metricsIterator.hasNext()) {
            Metric param = metricsIterator.next();
            if (metricPredicate.test(param)) {
                result.add(param);
                metricsIterator.remove();
            }
        }
        if (result.isEmpty()) {
            return EMPTY_METRICS;
        }
        return ImmutableList.copyOf(result);
    }

    /**
     * Returns an immutable copy, so later changes to this node are not reflected and callers
     * cannot change the tree through it.
     */
    public List<Metric> getBody() {
        if (body==EMPTY_METRICS){
            return EMPTY_METRICS;
        }
        return ImmutableList.copyOf(body);
    }

    public List<Metric> getParams() {
        if (!hasParams()) {
            return EMPTY_METRICS;
        }
        synchronized (this) {
            return ImmutableList.copyOf(params);
        }
    }

    public void clearBody() {
        body = EMPTY_METRICS;
    }

    /**
     * Removes metrics that are not instance of {@link SyntheticMetric} from the body
     *
     */
    public void removeNonSyntheticMetricsFromBody() {
        // isEmpty also covers the shared empty placeholder. Kept metrics stay in their original
        // order.
        if (body.isEmpty()){
            return;
        }

        List<Metric> syntheticMetrics = new LinkedList<>();
        for (Metric m : body) {
            if (m instanceof SyntheticMetric) {
                syntheticMetrics.add(m);
            }
        }
        body = syntheticMetrics.isEmpty() ? EMPTY_METRICS : syntheticMetrics;
    }

    public void clearParams() {
        if (!hasParams()) {
            return;
        }
        synchronized (this) {
            params = EMPTY_METRICS;
            currentArgument = NO_PARAMS;
        }
    }

    private void initializeBodyIfEmpty() {
        if (body == EMPTY_METRICS) {
            body = new LinkedList<>();
        }
    }

    /**
     * Moving from NO_PARAMS to ONLY_KEYWORD_PARAMS (-1) means the first positional startParam, for
     * argument 0, compares -1 >= 0 as false and raises the marker.
     */
    private void initializeParamsIfEmpty() {
        if (!hasParams()) {
            params = new LinkedList<>();
            currentArgument = ONLY_KEYWORD_PARAMS;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Metric metric = (Metric) o;
        // duration takes part in equality, so two trees with the same structure but different
        // timings are unequal. The body and params comparisons recurse into every child.
        if (isDesignerSpecifiedAppliedFunction != metric.isDesignerSpecifiedAppliedFunction
                || duration != metric.duration || type != metric.type || !Objects
                .equals(key, metric.key) || !Objects.equals(body, metric.body)) {
            return false;
        }
        // Avoid deadlock by synchronizing on the metric with the smaller identity first:
        if (System.identityHashCode(this) > System.identityHashCode(metric)) {
            synchronized (metric) {
                synchronized (this) {
                    return currentArgument == metric.currentArgument && Objects.equals(params, metric.params);
                }
            }
        } else {
            synchronized (this) {
                synchronized (metric) {
                    return currentArgument == metric.currentArgument && Objects.equals(params, metric.params);
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Without params, the hash uses the fixed placeholder values and needs no lock.
        if (!hasParams()) {
            return Objects
                    .hash(type, key, isDesignerSpecifiedAppliedFunction, duration, NO_PARAMS, EMPTY_METRICS,
                            body);
        }
        synchronized (this) {
            return Objects
                    .hash(type, key, isDesignerSpecifiedAppliedFunction, duration, currentArgument, params,
                            body);
        }
    }
}
