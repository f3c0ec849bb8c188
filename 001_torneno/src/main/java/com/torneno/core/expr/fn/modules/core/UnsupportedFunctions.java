/*
 * Registers each name in a fixed list against an Unsupported object built with that same name, so
 * the repository holds an entry for every listed spreadsheet function. The list is a private
 * static array that only registerFunctions reads, and nothing is registered until a caller passes
 * in the repository to fill.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.Unsupported;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the names of spreadsheet functions the language does not support, so that a call to one
 * fails with a message saying so rather than as an unknown function.
 */
public class UnsupportedFunctions implements FunctionModule {

  /**
   * Every entry is written in lower case. Adding a name to this array is all it takes to have it
   * registered as unsupported.
   */
  private static final String[] UNSUPPORTED_FUNCTION_NAMES = {
    "accrintm", "disc", "dollarde", "dollarfr", "effect", "fvschedule", "intrate", "mirr",
    "nominal", "nper", "pricedisc", "received", "tbilleq", "tbillprice", "tbillyield", "xirr",
    "daverage", "dcount", "dcounta", "dget", "dmax", "dmin", "dproduct", "dstdev",
    "dstdevp", "dsum", "dvar", "dvarp", "getpivotdata", "call", "register", "sql",
    "besseli", "besselj", "besselk", "bessely", "accrint", "amordegrc", "amorlinc", "coupdaybs",
    "coupdays", "coupdaysnc", "coupncd", "coupnum", "couppcd", "cumipmt", "cumprinc", "duration",
    "mduration", "oddfprice", "oddlprice", "oddlyield", "price", "pricemat", "rate", "yieldmat",
    "cell", "iserr", "iserror", "isref", "address", "areas", "column", "columns",
    "hlookup", "match", "offset", "row", "rows", "transpose", "mdeterm", "minverse",
    "mmult", "betadist", "betainv", "binomdist", "chidist", "chiinv", "chitest", "confidence",
    "correl", "covar", "critbinom", "expondist", "fdist", "finv", "fisher", "fisherinv",
    "forecast", "ftest", "gammadist", "gammainv", "gammaln", "growth", "hypergeomdist", "intercept",
    "kurt", "large", "linest", "logest", "loginv", "lognormdist", "negbinomdist", "normdist",
    "norminv", "normsdist", "normsinv", "pearson", "percentilerank", "permut", "poisson", "prob",
    "skew", "slope", "small", "standardize", "steyx", "tdist", "tinv", "trend",
    "trimmean", "ttest", "weibull", "ztest", "phonetic"
  };

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    for (String name : UNSUPPORTED_FUNCTION_NAMES) {
      // A new Unsupported is built for each name and handed that name, so each registered object
      // carries the name it was registered under.
      repository.register(name, new Unsupported(name));
    }
  }
}
