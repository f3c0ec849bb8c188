/*
 * Returns, for system administrators only, a dictionary of recently recorded request timings taken
 * from the static map in PerformanceLogFilter. Each key of that map becomes a key in the result
 * and maps to a list of request dictionaries. Each request holds its timestamp, URI and a flat
 * list of calls, with the first kind of timed call listed before the database calls, each call
 * described by the same six fields. Calls are converted into expression values.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.common.ArrayUtil;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.hb.RdbmsTimingService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.tempo.util.PerformanceLogFilter;
import com.torneno.util.KougarTimingService;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

public class RecentRequestDataFunction extends Function {

  /**
   * Public id under which this function is registered in the SYS domain.
   */
  public static final Id FUNCTION_ID = new Id(Domain.SYS, "recentrequestdata");

  private static final Logger LOG = Logger.getLogger(RecentRequestDataFunction.class);
  /**
   * Divides nanosecond timings to get fractional milliseconds.
   */
  private static final double NANOS_PER_MS_DOUBLE = 1e6;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Checked before the shared request data is read, so other users get a script exception and
    // see nothing.
    if (!SpringSecurityContextHelper.isCurrentUserSystemAdmin()) {
      throw new AppianScriptException("Only system administrators can view request data");
    }

    DictionaryBuilder requestsPerUser = DictionaryBuilder.builder();
    // Iterates the live static map directly, so the result reflects its contents at the time of
    // this call.
    for (Map.Entry<String, ArrayList<PerformanceLogFilter.CallsForRequest>> e : PerformanceLogFilter.recentRequestData.entrySet()) {
      ArrayList<Dictionary> requestList = new ArrayList<>();
      for (PerformanceLogFilter.CallsForRequest rawRequest : e.getValue()) {
        ArrayList<Dictionary> callDictionaryList = new ArrayList<Dictionary>();
        for (KougarTimingService.KDataCall kCall : rawRequest.getKCalls()) {
          // For example, 2,500,000 ns divided by 1e6 gives a time value of 2.5 ms.
          Double elapsedTimeMs = kCall.getElapsedTimeNs() / NANOS_PER_MS_DOUBLE;
          StringBuilder parameters = new StringBuilder();
          // Renders the call's parameters, including nested arrays, into one string.
          ArrayUtil.deepToString(kCall.getParameters(), parameters);
          Dictionary call = DictionaryBuilder.builder()
              .put("timestamp", Type.STRING.valueOf(Long.toString(kCall.getTimestamp())))
              .put("service", Type.STRING.valueOf(kCall.getService()))
              .put("method", Type.STRING.valueOf(kCall.getMethod()))
              .put("username", Type.STRING.valueOf(kCall.getUsername()))
              .put("time", Type.DOUBLE.valueOf(elapsedTimeMs))
              .put("parameters", Type.STRING.valueOf(parameters.toString()))
              .build();

          callDictionaryList.add(call);
        }
        // Database calls use the same six keys as the calls above, so consumers can treat every
        // call alike.
        for (RdbmsTimingService.RdbmsDataCall rdbmsCall : rawRequest.getRdbmsCalls()) {
          Double elapsedTimeMs = rdbmsCall.getElapsedTimeNs() / NANOS_PER_MS_DOUBLE;
          StringBuilder parameters = new StringBuilder();
          ArrayUtil.deepToString(rdbmsCall.getParameters(), parameters);
          Dictionary call = DictionaryBuilder.builder()
              .put("timestamp", Type.STRING.valueOf(Long.toString(rdbmsCall.getTimestamp())))
              .put("service", Type.STRING.valueOf(rdbmsCall.getService()))
              .put("method", Type.STRING.valueOf(rdbmsCall.getMethod()))
              .put("username", Type.STRING.valueOf(rdbmsCall.getUsername()))
              .put("time", Type.DOUBLE.valueOf(elapsedTimeMs))
              .put("parameters", Type.STRING.valueOf(parameters.toString()))
              .build();

          callDictionaryList.add(call);
        }

        // Request timestamps come from String.valueOf, while call timestamps come from
        // Long.toString, and both are stored as strings.
        Dictionary requestDictionary = DictionaryBuilder.builder()
            .put("timestamp", Type.STRING.valueOf(String.valueOf(rawRequest.getTime())))
            .put("calls", Type.LIST_OF_DICTIONARY.valueOf(callDictionaryList.toArray(new Dictionary[0])))
            .put("uri", Type.STRING.valueOf(rawRequest.getUri()))
            .build();
        requestList.add(requestDictionary);
      }
      // Each key maps to a list of the dictionaries built for that key's requests.
      requestsPerUser.put(e.getKey(), Type.LIST_OF_DICTIONARY.valueOf(requestList.toArray(new Dictionary[0])));
    }

    return Type.DICTIONARY.valueOf(requestsPerUser.build());
  }
}
