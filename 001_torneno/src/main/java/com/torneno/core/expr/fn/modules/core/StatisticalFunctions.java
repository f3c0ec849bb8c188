/*
 * Binds statistical function names to their classes with many aliases. Ten of the twenty-one
 * classes answer to more than one name, and each name gets its own new instance. Names ending in
 * a, such as averagea, counta, maxa and stdeva, are bound to the same classes as their plain
 * forms, with nothing here to set them apart.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.stat.Average;
import com.torneno.core.expr.fn.stat.AverageDeviation;
import com.torneno.core.expr.fn.stat.Count;
import com.torneno.core.expr.fn.stat.CountZeroOnNull;
import com.torneno.core.expr.fn.stat.Frequency;
import com.torneno.core.expr.fn.stat.GeometricMean;
import com.torneno.core.expr.fn.stat.GreatestCommonDenominator;
import com.torneno.core.expr.fn.stat.HarmonicMean;
import com.torneno.core.expr.fn.stat.LeastCommonMultiple;
import com.torneno.core.expr.fn.stat.Max;
import com.torneno.core.expr.fn.stat.Median;
import com.torneno.core.expr.fn.stat.Min;
import com.torneno.core.expr.fn.stat.Mode;
import com.torneno.core.expr.fn.stat.Percentile;
import com.torneno.core.expr.fn.stat.Quartile;
import com.torneno.core.expr.fn.stat.Rank;
import com.torneno.core.expr.fn.stat.StandardDeviation;
import com.torneno.core.expr.fn.stat.StandardDeviationPopulation;
import com.torneno.core.expr.fn.stat.Subtotal;
import com.torneno.core.expr.fn.stat.Variance;
import com.torneno.core.expr.fn.stat.VariancePopulation;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the statistical functions.
 */
public class StatisticalFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // average, avg and averagea all build Average.
    repository.register("average", new Average());
    repository.register("avg", new Average());
    repository.register("averagea", new Average());
    repository.register("avedev", new AverageDeviation());
    // count and counta share Count, while the internal zero-on-null variant is its own class,
    // CountZeroOnNull.
    repository.register("count", new Count());
    repository.register("counta", new Count());
    repository.register("countzeroonnull_appian_internal", new CountZeroOnNull());
    repository.register("frequency", new Frequency());
    repository.register("geomean", new GeometricMean());
    repository.register("gcd", new GreatestCommonDenominator());
    repository.register("harmean", new HarmonicMean());
    repository.register("lcm", new LeastCommonMultiple());
    repository.register("max", new Max());
    repository.register("maxa", new Max());
    repository.register("median", new Median());
    repository.register("min", new Min());
    repository.register("mina", new Min());
    repository.register("mode", new Mode());
    repository.register("modea", new Mode());
    repository.register("percentile", new Percentile());
    repository.register("quartile", new Quartile());
    // rankorder is an alias of rank; both reach Rank.
    repository.register("rank", new Rank());
    repository.register("rankorder", new Rank());
    // stdev, stddev and stdeva use StandardDeviation, and the names ending in p or pa use
    // StandardDeviationPopulation. The sample and population forms are separate classes, so it is
    // the p that picks the population one.
    repository.register("stdev", new StandardDeviation());
    repository.register("stddev", new StandardDeviation());
    repository.register("stdeva", new StandardDeviation());
    repository.register("stdevp", new StandardDeviationPopulation());
    repository.register("stddevp", new StandardDeviationPopulation());
    repository.register("stdevpa", new StandardDeviationPopulation());
    repository.register("subtotal", new Subtotal());
    // var and variance use Variance, while varp, varpa and variancep use VariancePopulation, the
    // same split as the deviation names above.
    repository.register("var", new Variance());
    repository.register("variance", new Variance());
    repository.register("varp", new VariancePopulation());
    repository.register("varpa", new VariancePopulation());
    repository.register("variancep", new VariancePopulation());
  }
}
