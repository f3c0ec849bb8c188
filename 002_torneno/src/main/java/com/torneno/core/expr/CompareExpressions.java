/*
 * Replays recorded evaluation records from text files and reports where re-running them today
 * gives a different result. Each input line is a hex-encoded message that Replay.replay decodes
 * into an Object[] whose first element picks the record kind. An init record loads per-file state:
 * user table, link root, display formats, calendars and rules. Cast, condense, expression and
 * function records rebuild their inputs, run the operation again with the recorded locale, time
 * zone and bindings, and compare against the recorded result or recorded failure. Mismatches,
 * decode problems and a closing summary of pass and fail counts go to a "_jout" file beside each
 * input. The static PAGING_INFO_TYPE is shared by every Replay instance.
 */
package com.torneno.core.expr;

import com.torneno.asl3.servicefw.connect.ASLIdentity;
import com.torneno.common.config.CacheConfigLoader;
import com.torneno.core.Data;
import com.torneno.core.Expression;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.Record;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.Variant;
import com.torneno.core.data.converter.Resolver;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.type.UserId;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.core.expr.fn.serialization.DataHandler;
import com.torneno.kougar.mapper.returns.ReturnPreparer;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.services.AbstractServiceContext;
import com.torneno.services.ServiceContext;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.cfg.ConfigurationLoader;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.core.expr.calendar.CoreWorkingCalendar;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.core.type.PortableDatatype;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.type.ExtendedTypeService;
import com.torneno.core.expr.fn.serialization.HexUtils;
import com.torneno.util.TimeZoneUtils;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.xml.namespace.QName;

/**
 * Holds the command-line entry point, the file walker and the value-conversion helpers; the
 * per-file comparison state lives in the nested Replay class.
 */
public class CompareExpressions {
  /**
   * Charset used by valueOf when a recorded Byte or byte[] has to be turned into text.
   */
  private static final String ENCODING = "UTF-8";
  /**
   * Placeholder text printed in a report wherever an exception stands in for an expected or actual
   * value.
   */
  private static final String EXCEPTION = "Exception";

  /**
   * Defaults used by main when the flags are omitted, and by the one-argument replay: values are
   * masked, expression text in Detail is not.
   */
  private static final boolean DEFAULT_MASK_DATA = true;
  private static final boolean DEFAULT_MASK_DETAILS = false;

  /**
   * Name of the datatype property that cleanRawDatatypes adds, filled with zeros, when a record's
   * datatype data has none.
   */
  private static final String FLAGS2_DATATYPE_PROPERTY = "flags2";

  /**
   * Binding for the current user; fn and expr fill it from the record's "U" entry unless the
   * recorded bindings already supply it.
   */
  private static final Id ID_CURRENT_USER = new Id(Domain.CT, "loggedInUser");
  /**
   * Paging bindings that checkAndAddPagingInfo adds with defaults whenever the recorded bindings
   * lack them.
   */
  private static final Id RI_PAGING_INFO = new Id(Domain.RI, "pagingInfo");
  private static final Id DATA_PAGING_INFO = new Id(Domain.DATA, "pagingInfo");

  /**
   * Resolved lazily by initPagingInfoType and cached for the whole run; null means not yet
   * resolved or not available, so each user retries resolution, and recreateTypes sets it back to
   * null when its id no longer names the paging type.
   */
  private static Type PAGING_INFO_TYPE = null;

  /**
   * Parses a command-line flag: null or blank gives false, a Boolean is used as is, otherwise only
   * the first character after trimming and lowercasing counts, so "Yes" and "1" give true while
   * "false", "no" and "2" give false.
   */
  private static final boolean booleanOf(Object o) {
    if (o == null) {
      return false;
    }
    if (o instanceof Boolean) {
      return (Boolean) o;
    }
    String s = o.toString();
    s = s.trim().toLowerCase();
    if (s.length() == 0) {
      return false;
    }
    char ch = s.charAt(0);
    switch (ch) {
    case 't':
    case 'y':
    case '1':
      return true;
    default:
      return false;
    }
  }

  /**
   * Thin wrapper over Record.objectArrayOf, used everywhere below to view a decoded list or array
   * as an Object[].
   */
  public static Object[] objectArrayOf(Object fields) {
    return Record.objectArrayOf(fields);
  }

  /**
   * Makes sure a query rule ends with a paging parameter; other rule types come back untouched.
   * With types [Text] and names ["a"] the builder gets types [Text, paging type] and names ["a",
   * "paginginfo"]; if the last type already equals the paging type nothing changes. Only the last
   * position is checked.
   */
  private static Rule.RuleBuilder fixQueryRule(Rule.RuleBuilder builder, RuleType type, Type[] paramTypes,
                                               String[] paramNames) {

    if (type != RuleType.QUERY_RULE) {
      return builder;
    }

    // Null types are treated as an empty list, so a query rule with no parameters gains the paging
    // one as its only parameter.
    if (paramTypes == null) {
      paramTypes = new Type[0];
    }

    int paramCount = paramTypes.length;

    // Resolution is attempted here if nothing did it earlier; if the type still cannot be found,
    // the rule is kept without a paging parameter.
    if (PAGING_INFO_TYPE == null) {
      initPagingInfoType();

      if (PAGING_INFO_TYPE == null) {
        log("No PagingInfoType");
        return builder;
      }
    }

    if (paramCount == 0 || !PAGING_INFO_TYPE.equals(paramTypes[paramCount - 1])) {
      Type[] added = new Type[paramTypes.length + 1];
      System.arraycopy(paramTypes, 0, added, 0, paramTypes.length);
      added[paramTypes.length] = PAGING_INFO_TYPE;
      builder.setParameterTypes(added);
      int newNumParams = 1;
      String[] added2 = null;
      // With no names given, the name array becomes just the single paging name.
      if (paramNames != null && paramNames.length != 0) {
        newNumParams = paramNames.length + 1;
        added2 = new String[newNumParams];
        System.arraycopy(paramNames, 0, added2, 0, paramNames.length);
        added2[added2.length - 1] = "paginginfo";
      } else {
        added2 = new String[] { "paginginfo" };
      }
      builder.setParameterNames(added2);
    }

    return builder;
  }

  /**
   * Looks the paging datatype up by PagingInfo.QNAME through the "extended-type-service" under the
   * administrator context and caches its Type by id. A failure is logged with a stack trace and
   * leaves the field null, so the next caller tries again.
   */
  private static Type initPagingInfoType() {
    if (PAGING_INFO_TYPE != null) {
      return PAGING_INFO_TYPE;
    }

    try {
      ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
      ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(sc, "extended-type-service");

      Datatype dataType = ts.getTypeByQualifiedName(PagingInfo.QNAME);
      PAGING_INFO_TYPE = Type.getType(dataType.getId());
    } catch (Exception e) {
      log("Could not establish PagingInfoType(" + PagingInfo.QNAME + "): " + e);
      e.printStackTrace();
    }

    return PAGING_INFO_TYPE;
  }

  @SuppressWarnings("PMD.DefaultPackage")
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_ALWAYS_NULL", justification = "On JDK7 FindBugs thinks System.out is null")
  public static void main(String[] args) {
    // Accepts one to three arguments: the directory, then the optional mask and maskDetails flags
    // parsed by booleanOf.
    if (args == null || args.length < 1 || args.length > 3) {
      System.out.println("Usage: compareExpressions <directory> [mask defaults true] [maskDetails defaults false]");
      return;
    }

    boolean mask = DEFAULT_MASK_DATA;
    boolean maskDetails = DEFAULT_MASK_DETAILS;

    if (args.length >= 2) {
      mask = booleanOf(args[1]);
    }

    if (args.length >= 3) {
      maskDetails = booleanOf(args[2]);
    }

    // Both JVM properties are checked before returning so a single run reports every problem. An
    // unset user.locale yields null, which also fails the empty-string test, so the property has
    // to be set explicitly to an empty value.
    String userTimezone = System.getProperty("user.timezone");
    String userLocale = System.getProperty("user.locale");
    boolean err = false;
    if (!("GMT".equals(userTimezone))) {
      System.out.println("ERROR: user.timezone must be set to GMT.  Was set to " + userTimezone);
      err = true;
    }
    if (!("".equals(userLocale))) {
      System.out.println("ERROR: user.locale must be set to blank value.  Was set to " + userLocale);
      err = true;
    }
    if (err) {
      return;
    }

    // Configuration loading comes before the default cache and the replay, which run inside the
    // try so that a failure is printed instead of ending the JVM with a stack trace.
    ConfigurationLoader.initializeConfigurations();

    String dir = args[0];

    System.out.println("compareExpressions in " + dir + " with mask: " + mask + ", maskDetails: " + maskDetails);

    try {
      CacheConfigLoader.initializeDefaultCache();

      replay(dir, mask, maskDetails);
    } catch (Exception e) {
      System.out.println("Caught exception: " + e);
      e.printStackTrace();
    }
  }

  // Suppress due to FindBugs bug affecting JDK7
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_ALWAYS_NULL", justification = "On JDK7 FindBugs thinks System.out is null")
  private static void log(String message) {
    // Plain stdout logging used by the static helpers and by rule and type loading.
    System.out.println(message);
  }

  /**
   * Replays with the default masking flags.
   */
  public static void replay(String file) {
    replay(file, DEFAULT_MASK_DATA, DEFAULT_MASK_DETAILS);
  }

  /**
   * A directory is walked recursively; only files ending in "_bcj.txt" or "_bc.txt" are replayed,
   * each into the same path plus "_jout", so "a_bc.txt" writes "a_bc.txt_jout". The output names
   * never match the input suffixes, so a rerun does not replay its own output. A new Replay per
   * file keeps counters and summary per file.
   */
  public static void replay(String file, boolean maskData, boolean maskDetails) {
    File f = new File(file);
    if (!f.exists()) {
      log("File: " + f + " does not exist.");
      return;
    }
    if (f.isDirectory()) {
      // File.list gives no fixed order, so files are replayed in whatever order the file system
      // returns them.
      String[] files = f.list();
      for (String rf : files) {
        replay(new File(file, rf).toString(), maskData, maskDetails);
      }
      return;
    }

    // Other files, including earlier "_jout" output, are skipped silently.
    boolean valid = file.endsWith("_bcj.txt") ||
                    file.endsWith("_bc.txt");

    if (!valid) {
      return;
    }

    log("Replaying file: " + f);
    BufferedReader br = null;
    PrintWriter bw = null;
    Replay replay = new Replay(maskData, maskDetails);

    try {
      try {
        // The writer autoflushes and is also flushed after every line, so output written before an
        // early stop is kept on disk.
        FileOutputStream fos = new FileOutputStream(f.toString() + "_jout");
        bw = new PrintWriter(fos, true);
        br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
        String line;
        // Replay.replay catches nearly all its own errors; anything that still escapes stops this
        // file at that line.
        while (null != (line = br.readLine())) {
          replay.replay(line, bw);
          bw.flush();
        }
      } catch (Exception e) {
        log("Replay of file: " + f + " stopped early: " + e);
        e.printStackTrace();
      } finally {
        // The summary is written in the finally block, so a file that stopped early still ends
        // with the counts reached so far; errors while writing or closing are ignored.
        if (bw != null) {
          try {
            bw.write(replay.getSummary());
            bw.flush();
          } catch (Exception e) {
          }
        }

        if (br != null) {
          try {
            br.close();
          } catch (Exception e) {
          }
        }
        if (bw != null) {
          try {
            bw.close();
          } catch (Exception e) {
          }
        }
      }
    } finally {
      // terminate runs in an outer finally so it is reached even when opening the files fails.
      replay.terminate();
    }
  }

  @SuppressWarnings("PMD.AvoidPrefixingMethodParameters")
  public static class Replay implements WorkingCalendarProvider {

    /**
     * Record kinds, taken from element 0 of the decoded array; any other value falls out of the
     * switch and counts only as a successful read.
     */
    private static final int TYPE_INIT = 0;
    private static final int TYPE_CAST = 1;
    private static final int TYPE_CONDENSE_LIST = 2;
    private static final int TYPE_EXPR = 3;
    private static final int TYPE_FUNCTION = 4;
    /**
     * While true, a cast record directly after an init record is skipped and counted neither as
     * pass nor fail.
     */
    private static final boolean SKIP_CAST_AFTER_INIT = true;

    /**
     * Set only while an init record is processed and cleared by every later decoded record; blank,
     * comment and unreadable lines leave it as it is because they return before the dispatch.
     */
    private boolean lastEntryWasInit = false;

    /**
     * Datatypes already recreated in this file, keyed by id; removePreviouslyRestoredTypes uses it
     * to avoid recreating the same type for every record.
     */
    private Map<Long, Datatype> restoredDatatypes = Maps.newHashMap();

    /**
     * Per-function tallies printed by getSummary, keyed by name, by name plus argument count, by
     * name plus argument Java classes, and by name plus argument datatypes.
     */
    private Map<String, Integer> functionCounts = Maps.newHashMap();
    private Map<String, Integer> functionParamCounts = Maps.newHashMap();
    private Map<String, Integer> functionArgsJavaTypeCounts = Maps.newHashMap();
    private Map<String, Integer> functionArgsDatatypeCounts = Maps.newHashMap();

    /**
     * Passes per record kind; readSuccess counts decoded lines.
     */
    private int castSuccess;
    private int condenseSuccess;
    private int exprSuccess;
    private int readSuccess;
    private int fnSuccess;

    /**
     * Failures per record kind; a record counts as a failure whenever its comparison returns
     * report text or throws.
     */
    private int castFail;
    private int condenseFail;
    private int exprFail;
    private int readFail;
    private int fnFail;

    /**
     * maskData hides value contents in reports; maskDetails also hides the expression text shown
     * in Detail.
     */
    private boolean maskData;
    private boolean maskDetails;

    /**
     * Validation levels carried in slots 8 and 9 of a record; the highest one found decides the
     * tag appended to a report.
     */
    private static final int VALIDATE_OK = 0;
    private static final int VALIDATE_MISMATCH = 1;
    private static final int VALIDATE_ERROR = 2;
    private static final int VALIDATE_FAIL = 3;

    /**
     * Turns a validation slot into a report tag. Null gives no tag; otherwise validate finds the
     * highest level, so [0, 2, 1] on the input side gives " [valid:error input]". Levels outside
     * 0..3 give no tag.
     */
    private static String validateMessage(Object valid, boolean input) {
      if (valid == null) {
        return "";
      }

      String side = input ? "input" : "output";

      int max = validate(valid);

      switch (max) {
      case VALIDATE_OK:
        return " [valid:ok " + side + "]";
      case VALIDATE_MISMATCH:
        return " [valid:mismatch " + side + "]";
      case VALIDATE_ERROR:
        return " [valid:error " + side + "]";
      case VALIDATE_FAIL:
        return " [valid:fail " + side + "]";
      default:
        return "";
      }
    }

    /**
     * Highest level in a validation value: a Number gives its intValue, Object[] is searched
     * recursively, int[] and long[] give their largest element with 0 as the floor, and anything
     * else gives 0.
     */
    private static int validate(Object o) {
      if (o == null) {
        return 0;
      }
      if (o instanceof Number) {
        Number num = (Number) o;
        return num.intValue();
      }
      if (o instanceof Object[]) {
        Object[] source = (Object[]) o;
        int max = 0;
        for (Object s : source) {
          max = Math.max(max, validate(s));
        }
        return max;
      }
      if (o instanceof int[]) {
        int[] source = (int[]) o;
        int max = 0;
        for (int s : source) {
          max = Math.max(max, s);
        }
        return max;
      }
      if (o instanceof long[]) {
        long[] source = (long[]) o;
        int max = 0;
        for (long s : source) {
          max = (int) Math.max(max, s);
        }
        return max;
      }
      return 0;
    }

    @SuppressWarnings("PMD.UnnecessaryConstructor")
    public Replay(boolean maskData, boolean maskDetails) {
      this.maskData = maskData;
      this.maskDetails = maskDetails;
      // The rules and calendars of an init record go to the engine's evaluation environment, which
      // is set up when the engine is first asked for.
      Expression.getAppianScriptEngineFactory().getScriptEngine();
      EvaluationEnvironment.configure();
    }

    /**
     * Writes each tally as "# ...Summary: key,count" lines in HashMap order, then one "# Summary:"
     * line. A category with no failures shows "pass N"; otherwise it shows failures of the total,
     * so 8 passes and 2 failures give "Cast[fail 2 of 10]". The text has no trailing line
     * separator.
     */
    public String getSummary() {
      StringBuilder sb = new StringBuilder();
      String lineSeparator = System.getProperty("line.separator");
      for (String key : functionCounts.keySet()) {
        sb.append("# FunctionSummary: " + key + "," + functionCounts.get(key));
        sb.append(lineSeparator);
      }
      for (String key : functionParamCounts.keySet()) {
        sb.append("# FunctionParamSummary: " + key + "," + functionParamCounts.get(key));
        sb.append(lineSeparator);
      }
      for (String key : functionArgsJavaTypeCounts.keySet()) {
        sb.append("# FunctionArgsJavaTypeSummary: " + key + "," + functionArgsJavaTypeCounts.get(key));
        sb.append(lineSeparator);
      }
      for (String key : functionArgsDatatypeCounts.keySet()) {
        sb.append("# FunctionArgsDatatypeSummary: " + key + "," + functionArgsDatatypeCounts.get(key));
        sb.append(lineSeparator);
      }

      sb.append("# Summary: ");
      if (castFail == 0) {
        sb.append("Cast[pass " + castSuccess + "]");
      } else {
        sb.append("Cast[fail " + castFail + " of " + (castSuccess + castFail) + "]");
      }
      sb.append(' ');
      if (condenseFail == 0) {
        sb.append("Condense[pass " + condenseSuccess + "]");
      } else {
        sb.append("Condense[fail " + condenseFail + " of " + (condenseSuccess + condenseFail) + "]");
      }
      sb.append(' ');
      if (exprFail == 0) {
        sb.append("Expression[pass " + exprSuccess + "]");
      } else {
        sb.append("Expression[fail " + exprFail + " of " + (exprSuccess + exprFail) + "]");
      }
      sb.append(' ');
      if (fnFail == 0) {
        sb.append("Function[pass " + fnSuccess + "]");
      } else {
        sb.append("Function[fail " + fnFail + " of " + (fnSuccess + fnFail) + "]");
      }
      sb.append(' ');
      if (readFail == 0) {
        sb.append("Read[pass " + readSuccess + "]");
      } else {
        sb.append("Read[fail " + readFail + " of " + (readSuccess + readFail) + "]");
      }
      return sb.toString();
    }

    /**
     * Handles one input line. Blank lines and lines starting with "#" are skipped uncounted. A
     * line that cannot be decoded counts as a read failure; a decoded array is dispatched by its
     * kind, and any comparison that returns report text or throws is written out with the original
     * line and counted as a failure.
     */
    public void replay(String hexData, PrintWriter out) {
      if (hexData == null) {
        return;
      }
      hexData = hexData.trim();
      if (hexData.length() == 0) {
        return;
      }
      if (hexData.startsWith("#")) {
        return;
      }

      Object msg = null;
      try {
        // The first byte picks the byte order for every later multi-byte read: 1 means
        // little-endian, any other value big-endian.
        byte[] bytes = HexUtils.hexToBytes(hexData);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(buffer.get() == 1 ? ByteOrder.LITTLE_ENDIAN
                                                               : ByteOrder.BIG_ENDIAN);

        // Kind, index and version bytes and the 4-byte length are skipped; the record kind is read
        // from the payload instead.
        buffer.get(); // Skip MSG_TYPE
        buffer.get(); // skip index
        buffer.get(); // protocol Version
        buffer.getInt(); // skip length

        // Convert buffer into a "data" object
        // If there is an error, presume incomplete data.
        msg = DataHandler.read(buffer);
        // A null payload fails at getClass and, like every other decode error, is counted as a
        // read failure.
        if (msg instanceof Object[]) {
          // Native arrays
        } else if (msg.getClass().isArray()) {
          // Box for easy access
          int length = Array.getLength(msg);
          Object[] array = new Object[length];
          for (int i = 0; i < length; i++) {
            array[i] = Array.get(msg, i);
          }
          msg = array;
        }
      } catch (Exception e) {
        readFail++;
        return;
      }
      // Counted before dispatch; the outer catch below takes it back if dispatch itself fails.
      readSuccess++;

      try {

        // A payload that is not an array is a successful read with nothing to compare.
        if (!(msg instanceof Object[])) {
          return;
        }

        Object[] array = objectArrayOf(msg);

        int bcType = ((Number) array[0]).intValue();
        // The flag is saved and cleared before dispatch so that only the record right after an
        // init record sees it.
        boolean lastEntryWasInit_SavedOff = lastEntryWasInit;
        lastEntryWasInit = false;
        switch (bcType) {
          case TYPE_INIT:
            // An init record only loads state; it is echoed with a "# Init" marker so the output
            // shows where the settings changed, and it is not counted as pass or fail.
            lastEntryWasInit = true;
            init(array);
            out.println(hexData);
            out.println("# Init");
            out.println();
            return;
          case TYPE_CAST:
            // A skipped cast is returned before either counter moves.
            if (SKIP_CAST_AFTER_INIT && lastEntryWasInit_SavedOff) {
              return;
            }
            CharSequence castResult = null;
            // The helper returns null on agreement or report text on mismatch. A thrown exception
            // becomes a one-line "# Debug:Cast:" report plus a stack trace; for casts a null
            // message is shown as "Exception", while the other kinds use an empty string.
            try {
              castResult = cast(array, out);
            } catch (Exception e) {
              castResult = e.getMessage();
              castResult = castResult == null ? EXCEPTION : castResult;
              castResult = line("# Debug:Cast:" + castResult);
              dumpException("CastRead", e, out);
            }
            // The original hex line, the report and a blank line are written together so each
            // failure can be traced back to its record.
            if (castResult != null) {
              castFail++;
              out.println(hexData);
              out.println(castResult.toString());
              out.println();
              return;
            }
            castSuccess++;
            return;
          case TYPE_CONDENSE_LIST:
            // Same handling as casts, with the condense comparison and its own counters.
            CharSequence condenseResult = null;
            try {
              condenseResult = condense(array, out);
            } catch (Exception e) {
              condenseResult = e.getMessage();
              condenseResult = condenseResult == null ? "" : condenseResult;
              condenseResult = line("# Debug:Condense:" + condenseResult);
              dumpException("CondenseRead", e, out);
            }
            if (condenseResult != null) {
              condenseFail++;
              out.println(hexData);
              out.println(condenseResult.toString());
              out.println();
              return;
            }
            condenseSuccess++;
            return;

          case TYPE_EXPR:
            CharSequence exprResult = null;
            // Same handling for expression records.
            try {
              exprResult = expr(array, out);
            } catch (Exception e) {
              exprResult = e.getMessage();
              exprResult = exprResult == null ? "" : exprResult;
              exprResult = line("# Debug:Expression:" + exprResult);
              dumpException("ExpressionRead", e, out);
            }
            if (exprResult != null) {
              exprFail++;
              out.println(hexData);
              out.println(exprResult.toString());
              out.println();
              return;
            }
            exprSuccess++;
            return;

          case TYPE_FUNCTION:
            CharSequence fnResult = null;
            // Same handling for function records.
            try {
              fnResult = fn(array, out);
            } catch (Exception e) {
              fnResult = e.getMessage();
              fnResult = fnResult == null ? "" : fnResult;
              fnResult = line("# Debug:Function:" + fnResult);
              dumpException("FunctionRead", e, out);
            }
            if (fnResult != null) {
              fnFail++;
              out.println(hexData);
              out.println(fnResult.toString());
              out.println();
              return;
            }
            fnSuccess++;
            return;
        }
      } catch (Exception e) {
        // A dispatch error, such as a first element that is not a Number, counts as a read failure
        // instead of the read success counted above for the same line.
        readSuccess--;
        readFail++;
        return;
      }
    }

    /**
     * Null-safe text of a Value, so mask can tell a missing Value from one holding the text
     * "null".
     */
    private String valueString(Value value) {
      if (value == null) {
        return null;
      }
      return value.toString();
    }

    /**
     * Masks the text of a single Value.
     */
    private String mask(Value value) {
      return mask(valueString(value));
    }

    /**
     * Builds a report comparing two Values using their texts and the class names of the wrapped
     * objects; a null wrapped object is labelled "expectedValue_null" or "actualValue_null"
     * instead. For two Doubles the difference is appended, so expected 0.3 and actual
     * 0.30000000000000004 add " DoubleDifference:[-5.551115123125783E-17]".
     */
    private String mask(Value expected, Value actual) {

      String expectedString = valueString(expected);
      String actualString = valueString(actual);

      String expectedClass = null;
      try {
        expectedClass = expected.getValue().getClass().getName();
      } catch (Exception e) {
        if (expected.getValue() == null) {
          expectedClass = "expectedValue_null";
        }
      }

      String actualClass = null;
      try {
        actualClass = actual.getValue().getClass().getName();
      } catch (Exception e) {
        if (actual.getValue() == null) {
          actualClass = "actualValue_null";
        }
      }

      if (expected.getValue() != null && actual.getValue() != null &&
          expected.getValue().getClass().equals(Double.class) &&
          actual.getValue().getClass().equals(Double.class)) {
        double doubleDifference =
          ((Double) expected.getValue()).doubleValue() - ((Double) actual.getValue()).doubleValue();
        return mask(expectedString, actualString, expectedClass, actualClass) + " DoubleDifference:[" +
               doubleDifference + "]";
      }

      return mask(expectedString, actualString, expectedClass, actualClass);
    }

    /**
     * Compares two plain strings, labelling both sides with the String class.
     */
    private String mask(String expected, String actual) {
      return mask(expected, actual, String.class.getName(), String.class.getName());
    }

    /**
     * Classifies a pair using the unmasked texts while printing the masked ones: equal texts give
     * "Different:[false ...]", texts equal once every double quote is removed give "quoteOnly",
     * for example "\"abc\"" against "abc", and anything else gives "Different:[true]". Class names
     * are reported only for the first two outcomes, as one class when they match and as both
     * otherwise.
     */
    private String mask(String expected, String actual, String expectedClass, String actualClass) {
      String maskExpected = mask(expected);
      String maskActual = mask(actual);

      if (expected != null && actual != null) {
        if (expected.equals(actual)) {
          if (expectedClass != null && expectedClass.equals(actualClass)) {
            return "Expected:[" + maskExpected + "] Actual:[" + maskActual + "] Different:[false class=" +
                   expectedClass + "]";
          } else {
            return "Expected:[" + maskExpected + "] Actual:[" + maskActual +
                   "] Different:[false expectedClass=" + expectedClass + " actualClass=" + actualClass + "]";
          }
        } else {
          expected = expected.replaceAll("\"", "");
          actual = actual.replaceAll("\"", "");
          if (expected.equals(actual)) {
            if (expectedClass != null && expectedClass.equals(actualClass)) {
              return "Expected:[" + maskExpected + "] Actual:[" + maskActual +
                     "] Different:[quoteOnly class=" + expectedClass + "]";
            } else {
              return "Expected:[" + maskExpected + "] Actual:[" + maskActual +
                     "] Different:[quoteOnly expectedClass=" + expectedClass + " actualClass=" + actualClass + "]";
            }
          }
        }
      }
      return "Expected:[" + maskExpected + "] Actual:[" + maskActual + "] Different:[true]";
    }

    /**
     * Null, the empty string and the literal text "null" get distinct markers and are never
     * masked, so they stay distinguishable. With masking on, digits become '0', ASCII lowercase
     * 'a' and uppercase 'A', and everything else is kept, so "Ab-12.5" becomes "Aa-00.0", keeping
     * length and shape while hiding content.
     */
    private String mask(String value) {
      if (value == null) {
        return "null";
      }
      if (value.length() == 0) {
        return "(empty String)";
      }
      if ("null".equals(value)) {
        return "(null String)";
      }

      if (!this.maskData) {
        return value;
      }

      // Just mask contents and length, but not type.
      StringBuilder sb = new StringBuilder();
      int length = value.length();
      for (int i = 0; i < length; i++) {
        char ch = value.charAt(i);
        if (ch >= '0' && ch <= '9') {
          sb.append('0');
        } else if (ch >= 'a' && ch <= 'z') {
          sb.append('a');
        } else if (ch >= 'A' && ch <= 'Z') {
          sb.append('A');
        } else {
          sb.append(ch);
        }
      }

      return sb.toString();
    }

    /**
     * Describes an exception as "class:message". Messages of ComparisonException stay unmasked;
     * others are masked, with the error code added for exceptions that carry one and the masked
     * English context added for ExpressionRuntimeException.
     */
    private String mask(Throwable t) {
      if (t instanceof ComparisonException) {
        String m = t.getMessage();
        m = m != null ? m : "";
        m = t.getClass().getName() + ":" + m;
        return m;
      }
      String m = t.getMessage();
      m = m != null ? m : "";
      m = t.getClass().getName() + ":" + mask(m);
      if (t instanceof AppianException) {
        AppianException ae = (AppianException) t;
        m = m + " (AppianErrorCode " + ae.getErrorCode() + ")";
      }
      if (t instanceof ExpressionRuntimeException) {
        ExpressionRuntimeException ere = (ExpressionRuntimeException) t;
        m = m + " (" + mask(String.valueOf(ere.getContext(Locale.ENGLISH))) + ")";
      }
      return m;
    }

    /**
     * Writes the stack trace with every line prefixed by "# Debug:Trace:" plus the given label, so
     * trace lines stay marked as comments in the output.
     */
    private void dumpException(String message, Throwable t, PrintWriter out) {

      if (message == null || message.length() == 0) {
        message = "# Debug:Trace:";
      } else {
        message = "# Debug:Trace:" + message + ":";
      }

      StringWriter stringWriter = new StringWriter();
      PrintWriter pw = new PrintWriter(stringWriter, true);
      t.printStackTrace(pw);
      pw.flush();
      stringWriter.flush();
      String buffer = stringWriter.getBuffer().toString();

      String lineSep = System.getProperty("line.separator");

      // With masking on, the first line's message from its first colon onward is replaced by
      // mask(t); later trace lines stay as they are, and nothing changes when the trace has no
      // line separator or no colon on its first line.
      if (this.maskData) {
        // Replace the message on the first line with its masked form,
        // but keep the classname to not hide useful info
        int lineIndex = buffer.indexOf(lineSep);
        int index = buffer.indexOf(':');
        if (index >= 0 && index < lineIndex) {
          buffer = buffer.substring(0, index) + mask(t) + buffer.substring(lineIndex);
        }
      }

      // The trailing separator is removed first so the prefixing below does not leave an empty
      // prefixed line at the end.
      if (buffer.endsWith(lineSep)) {
        buffer = buffer.substring(0, buffer.length() - lineSep.length());
      }

      buffer = buffer.replaceAll(lineSep, lineSep + message);

      out.println(message + buffer);
    }

    /**
     * Builds a Locale from an underscore-separated string: null or empty gives the JVM default,
     * "en" gives language only, "en_US" language and country, and three or more parts add the
     * variant, ignoring anything after the third part.
     */
    private static Locale generateLocale(String localeString) {
      if (localeString == null || localeString.length() == 0) {
        return Locale.getDefault();
      }

      String[] localeElements = localeString.split("_");
      if (localeElements == null) {
        return Locale.getDefault();
      }
      if (localeElements.length >= 3) {
        return new Locale(localeElements[0], localeElements[1], localeElements[2]);
      } else if (localeElements.length == 2) {
        return new Locale(localeElements[0], localeElements[1]);
      } else {
        return new Locale(localeElements[0]);
      }
    }

    /**
     * Filled by init from the display-format map: keys listed in localeDisplayFormatKeys go to the
     * defaults, any other key whose value is a map goes to the per-locale map.
     */
    private Map<String, Object> defaultLocaleDisplayFormats = new HashMap<String, Object>();
    private Map<String, Map> localeDisplayFormats = new HashMap<String, Map>();

    /**
     * Set from slots 1 to 3 of the latest init record.
     */
    private Integer nt;
    private String kdb;
    private String self;
    /**
     * Locale from slot 7 of the init record, used whenever a record's own LOCALE entry is missing
     * or empty.
     */
    private String localePrimary;

    /**
     * Converts a decoded value to text: Strings as is, null stays null, byte[] is decoded as
     * UTF-8, and anything else goes through String.valueOf.
     */
    private String stringOf(Object o) {
      if (o instanceof String) {
        return (String) o;
      }
      if (o == null) {
        return null;
      }
      if (o instanceof byte[]) {
        byte[] bytes = (byte[]) o;
        try {
          return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) { /* fall through */
        }
      }
      return String.valueOf(o);
    }

    /**
     * Null stays null, a Long is returned as is, another Number is narrowed with longValue so 3.9
     * becomes 3, and any other type, such as a String, throws NumberFormatException.
     */
    private static Long longOf(Object o) {
      if (o == null) {
        return null;
      }
      if (o instanceof Long) {
        return (Long) o;
      }
      if (o instanceof Number) {
        return ((Number) o).longValue();
      }
      throw new NumberFormatException();
    }

    /**
     * Calendars from the latest init record by name; init clears it before loading new ones.
     */
    private final Map<String, CoreWorkingCalendar> calendars = new HashMap<String, CoreWorkingCalendar>();
    private static final String DEFAULT_CALENDAR = "Default Calendar";

    @SuppressWarnings("unchecked")
    private void initCalendars(Object cal) {
      try {
        CoreWorkingCalendar[] calendars = (CoreWorkingCalendar[]) ReturnPreparer.prepareReturn(CoreWorkingCalendar[].class, cal);
        if (calendars != null) {
          int length = calendars.length;
          for (int i = 0; i < length; i++) {
            CoreWorkingCalendar calendar = calendars[i];
            String name = calendar.getName();
            if (name == null || name.length() == 0) {
              name = DEFAULT_CALENDAR;
            }
            this.calendars.put(name, calendar);
          }
          // The engine looks calendars up through its environment's calendar provider.
          EvaluationEnvironment.getCalendarProvider().addCalendars(calendars);
        }
      } catch (Exception e) {
      }
    }

    @Override
    public CoreWorkingCalendar getWorkingCalendar(String name) {
      if (name == null || name.length() == 0) {
        name = DEFAULT_CALENDAR;
      }
      return calendars.get(name);
    }

    /**
     * Keys of the init display-format map that are kept as default formats rather than per-locale
     * maps.
     */
    private static final Set<String> localeDisplayFormatKeys = new HashSet<String>();

    static {
      localeDisplayFormatKeys.add("calendar_default");
      localeDisplayFormatKeys.add("timezone");
      localeDisplayFormatKeys.add("time");
      localeDisplayFormatKeys.add("groupingsize");
      localeDisplayFormatKeys.add("grouping");
      localeDisplayFormatKeys.add("list");
      localeDisplayFormatKeys.add("calendar_all_time");
      localeDisplayFormatKeys.add("date");
      localeDisplayFormatKeys.add("decimal");
    }

    /**
     * Slot indexes of a record array. An init record reuses some slots differently: slot 1 holds
     * an Integer, slot 7 the primary locale and slot 8 the user table, with calendars in slot 9
     * and rules in slot 10.
     */
    private static final int APS_INDEX = 1;
    private static final int APCT_INDEX = 2;
    private static final int APCTI_INDEX = 3;
    private static final int PARAMS_INDEX = 4;
    private static final int DATATYPES_INDEX = 5;
    private static final int SUCCESS_FAIL_INDEX = 6;
    private static final int RESULT_INDEX = 7;
    private static final int VALIDATE_IN_INDEX = 8;
    private static final int VALIDATE_OUT_INDEX = 9;

    @SuppressWarnings("unchecked")
    private void init(Object[] array) {

      nt = (Integer) array[APS_INDEX];
      kdb = stringOf(array[APCT_INDEX]);
      self = stringOf(array[APCTI_INDEX]);
      localePrimary = stringOf(array[RESULT_INDEX]);

      // The table is cleared first so that a missing or badly typed slot 8 leaves it null, which
      // makes cast skip user-id conversions instead of using an older table.
      UserId.setUserTable(null);
      try {
        UserId.setUserTable((String[]) array[VALIDATE_IN_INDEX]);
      } catch (Exception e) {
      }

      // The properties map supplies the private and public schemes, server and port, and
      // application context for the link root.
      Map<String, Object> props = (Map<String, Object>) ReturnPreparer.prepareReturn(Map.class, array[PARAMS_INDEX]);
      configureSuiteConfig(stringOf(props.get("PRIVATE_SCHEME")), stringOf(props.get("SCHEME")),
                           stringOf(props.get("SERVER_AND_PORT")), stringOf(props.get("APPLICATION_CONTEXT")));

      Map<String, Object> sysformat = (Map<String, Object>) ReturnPreparer.prepareReturn(Map.class, array[5]);
      Set<Map.Entry<String, Object>> entrySet = sysformat.entrySet();
      for (Map.Entry<String, Object> entry : entrySet) {
        String key = stringOf(entry.getKey());
        Object value = entry.getValue();
        if (localeDisplayFormatKeys.contains(key)) {
          this.defaultLocaleDisplayFormats.put(key, value);
        } else if (value instanceof Map) {
          localeDisplayFormats.put(key, (Map<String, Object>) value);
        }
      }

      // Calendars are cleared before loading, so an init record without slot 9 leaves none.
      calendars.clear();
      if (array.length > 9) {
        Object cal = array[9];
        initCalendars(cal);
      }

      // Resolved here so the rules loaded next can get their paging parameter.
      initPagingInfoType();

      // 10 is rules, we need rules to be parsed before freeform rules are run.

      if (array.length > 10) {
        Object rules = array[10];
        if (rules != null) {
          initRules(rules);
        }
      }
    }

    /**
     * Bean that ReturnPreparer fills from one rule entry of the init record; toString shows the
     * rule's ncase.
     */
    @SuppressWarnings("PMD")
    public static class KRule {
      private String ncase;
      private String uuid;
      private Integer ruleid;
      private Integer type;
      private Object def;
      private String[] params;
      private Integer[] paramstypes;

      public String getNcase() {
        return ncase;
      }

      public void setNcase(String ncase) {
        this.ncase = ncase;
      }

      public String getUuid() {
        return uuid;
      }

      public void setUuid(String uuid) {
        this.uuid = uuid;
      }

      public Integer getRuleid() {
        return ruleid;
      }

      public void setRuleid(Integer ruleid) {
        this.ruleid = ruleid;
      }

      public Integer getType() {
        return type;
      }

      public void setType(Integer type) {
        this.type = type;
      }

      public Object getDef() {
        return def;
      }

      public void setDef(Object def) {
        this.def = def;
      }

      public String[] getParams() {
        return params;
      }

      public void setParams(String[] params) {
        this.params = params;
      }

      public Integer[] getParamstypes() {
        return paramstypes;
      }

      public void setParamstypes(Integer[] paramstypes) {
        this.paramstypes = paramstypes;
      }

      @Override
      public String toString() {
        return ncase;
      }
    }

    /**
     * Registers each non-null entry of an Object[] as a rule in the evaluation environment; any
     * other input is ignored. Each entry has its own try, so a bad rule is logged with its masked
     * name and the rest still load. Registered rules stay in the repository for later records.
     */
    private void initRules(Object rules) {

      Rule.RuleBuilder builder = new Rule.RuleBuilder();

      if (rules instanceof Object[]) {

        Object[] array = (Object[]) rules;

        for (Object o : array) {
          if (o != null) {
            String ruleName = null;
            try {

              KRule krule = (KRule) ReturnPreparer.prepareReturn(KRule.class, o);
              if (krule != null) {
                // A fresh builder per rule keeps settings from leaking between rules.
                builder = new Rule.RuleBuilder();

                final Type[] paramTypes;
                final String[] paramNames = krule.getParams();

                Integer ruleId = krule.getRuleid();
                if (ruleId != null) {
                  builder.setContentId(ruleId.longValue());
                }

                ruleName = krule.getNcase();
                // The stored name is the lowercased ncase, while the original casing is kept as
                // the original name; a missing ncase throws here and only this rule is skipped.
                builder.setOriginalName(ruleName).setName(krule.getNcase().toLowerCase())
                       .setUuid(krule.getUuid()).setParameterNames(paramNames);

                // Null entries among the type ids stay as null Types.
                Integer[] ptypes = krule.getParamstypes();
                if (ptypes != null) {
                  paramTypes = new Type[ptypes.length];
                  for (int i = 0; i < ptypes.length; i++) {
                    Integer ptype = ptypes[i];
                    if (ptype != null) {
                      paramTypes[i] = Type.getType(ptype.longValue());
                    }
                  }
                  builder.setParameterTypes(paramTypes);
                } else {
                  paramTypes = null;
                }

                Integer ruleType = krule.getType();
                if (ruleType != null) {
                  builder.setType(ruleType.intValue());

                  // Any non-constant rule's def is parsed as a stored-form expression string.
                  if (krule.getType().intValue() != RuleType.CONSTANT.getValue()) {
                    builder.setRuleExpression(com.torneno.core.expr.Expression.fromStoredForm((String) krule.getDef()));
                  } else {
                    // For consts we need to set the value
                    // def : [value, type id]
                    Object vto = krule.getDef();
                    Object[] vt = objectArrayOf(vto);
                    // A constant def that is not a two-element [value, type id] pair leaves the
                    // rule without a value, but the rule is still registered.
                    if (vt != null && vt.length == 2) {
                      Object v = vt[0];
                      Number t = (Number) vt[1];
                      Type bindType = Type.getType(t);
                      Value value = null;
                      try {
                        value = valueOf(bindType, v);
                        builder.setValue(value);
                      } catch (Exception e) {
                        log("Could not set value of constant: " + mask(ruleName));
                      }
                    }
                  }
                }

                // A rule with no type gets a null RuleType, which fixQueryRule passes through
                // unchanged.
                RuleType type = ruleType == null ? null : RuleType.getRuleType(ruleType.intValue());
                builder = fixQueryRule(builder, type, paramTypes, paramNames);

                EvaluationEnvironment.getRuleRepository().setRule(builder.build());
              }

            } catch (Throwable t) {
              log("Could not set rule: " + mask(ruleName) + " t: " + t);
              t.printStackTrace();
            }
          }
        }
      }
    }

    /**
     * Pushes the recorded link-root parts into the suite configuration so that evaluation builds
     * links the same way as when the record was made.
     */
    private void configureSuiteConfig(String privateScheme, String publicScheme, String serverAndPort,
                                      String applicationContext) {
      SuiteConfiguration suiteConfig = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
      suiteConfig.configureLinkRoot(privateScheme, publicScheme, serverAndPort, applicationContext);
    }

    /**
     * No-op; it takes a value so the assignment stays in the code.
     */
    private static void ignore(@SuppressWarnings("UnusedParameters") Object o) {
      // Ignore this assignment to be used in debugging.
    }

    /**
     * Restores the datatypes listed in slot 5 when that slot is a List. The steps run in order:
     * already-restored types are pruned, a zero flags2 column is added, the types are recreated,
     * and the paging type is re-resolved. Pruning runs before cleaning so the flags2 column
     * matches the pruned length.
     */
    private void setDatatypes(Object[] array) {
      Object datatypesDirect = array[DATATYPES_INDEX];

      if (datatypesDirect == null || !(datatypesDirect instanceof List)) {
        return;
      }

      ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(ServiceLocator.getAdministratorServiceContext(),
                                                                               "extended-type-service");

      // Defend against mutating contents of array
      List<Object[]> rawDtData = Lists.newArrayList((List) datatypesDirect);
      removePreviouslyRestoredTypes(rawDtData);
      cleanRawDatatypes(rawDtData);
      recreateTypes(rawDtData, ts);
      initPagingInfoType();
    }

    /**
     * The datatype data is held by column: each entry is [property name, array with one value per
     * datatype, child]. Datatypes already in restoredDatatypes under the same name are dropped
     * from every column. With ids [10, 11, 12], names ["A", "B", "C"] and 11 already restored as
     * "B", indexes 0 and 2 are kept and each column shrinks to two values. Nothing changes when
     * ids or names are missing or nothing is pruned.
     */
    private void removePreviouslyRestoredTypes(List<Object[]> rawDtData) {

      Long[] typeIds = getIdsFromRawKBean(rawDtData);
      Object[] nameProp = findPropertyInRawKBean(rawDtData, "name");

      if (!goodKTriad(nameProp)) {
        return;
      }
      String[] names = (String[]) nameProp[1];

      // Only prune when the ids and names line up
      if (typeIds.length != names.length) {
        return;
      }

      List<Integer> indicesToKeep = Lists.newArrayList();

      // Find the types that were actually recreated or already exist in the system.
      for (int i = 0; i < typeIds.length; i++) {
        Datatype dt = restoredDatatypes.get(typeIds[i]);
        if (dt != null) {
          // A null name and an empty name count as the same.
          boolean bothNull = Strings.isNullOrEmpty(names[i]) && Strings.isNullOrEmpty(dt.getName());
          boolean equalNotNull = names[i] != null && names[i].equals(dt.getName());

          if (bothNull || equalNotNull) {
            // this Type has been previously restored, or already exists
            continue;
          }
        }

        // default case should be add index
        indicesToKeep.add(i);
      }

      int length = indicesToKeep.size();
      if (typeIds.length == length) {
        return;
      }

      for (Object[] prop : rawDtData) {

        if (!goodKTriad(prop)) {
          continue;
        }

        // The new array keeps the old component type, so an int[] column stays an int[] for the
        // casts in getIdsFromRawKBean and recreateTypesInternal.
        Object newArray = Array.newInstance(prop[1].getClass().getComponentType(), length);
        int idxNewArray = 0;

        for (int idxOldArray : indicesToKeep) {
          Array.set(newArray, idxNewArray, Array.get(prop[1], idxOldArray));
          idxNewArray++;
        }
        prop[1] = newArray;
      }
    }

    private void cleanRawDatatypes(List<Object[]> rawDtData) {

      // The new column's length is taken from the first property's value array, so two datatypes
      // give flags2 [0, 0]; with no usable first property nothing is added.
      final Object[] flags2Prop = findPropertyInRawKBean(rawDtData, FLAGS2_DATATYPE_PROPERTY);
      // When flags2 is omitted, add it with a zero for every datatype.
      if (flags2Prop == null) {
        // Get example and its datatypes
        final Object[] sampleProp = rawDtData.isEmpty() ? null : rawDtData.get(0);

        if (!goodKTriad(sampleProp)) {
          return;
        }

        final int numDatatypes = Array.getLength(sampleProp[1]);
        final int[] flags2Values = new int[numDatatypes];
        Arrays.fill(flags2Values, 0);

        // Create new datatype flags2 property with array of 0s
        final Object[] newFlags2Prop = new Object[3];

        newFlags2Prop[0] = FLAGS2_DATATYPE_PROPERTY;
        newFlags2Prop[1] = flags2Values;
        newFlags2Prop[2] = null;

        // Add to rawDtData
        rawDtData.add(newFlags2Prop);
      }
    }

    /**
     * When recreation itself found the paging type there is nothing more to do. Otherwise the
     * cached paging Type is checked against the type service, because recreated types may have
     * taken its id; a different qualified name or any error clears the cache so the next user
     * re-resolves it.
     */
    private void recreateTypes(List<Object[]> rawDtData, ExtendedTypeService ts) {
      if (recreateTypesInternal(rawDtData, ts)) {
        return;
      }

      if (PAGING_INFO_TYPE == null) {
        return;
      }

      Long typeId = PAGING_INFO_TYPE == null ? null : PAGING_INFO_TYPE.getTypeId();
      if (typeId == null) {
        PAGING_INFO_TYPE = null;
        return;
      }

      try {
        Datatype checkType;
        if (typeId != null) {
          checkType = ts.getType(typeId);
          if (!(PagingInfo.QNAME.equals(checkType.getQualifiedName()))) {
            PAGING_INFO_TYPE = null;
            return;
          }
        }
      } catch (Throwable t) {
        PAGING_INFO_TYPE = null;
        return;
      }
    }

    /**
     * Recreates the listed datatypes and reports whether one of them is the paging type. Without
     * ids it returns false and leaves the caches alone. When base, typeof and flags are all
     * present, a minimal recreation runs for every id at once before each datatype is fully
     * recreated; a type that fails is logged and the rest go on.
     */
    private boolean recreateTypesInternal(List<Object[]> rawDtData, ExtendedTypeService ts) {
      boolean foundPagingInfoType = false;
      Long[] typeIds = getIdsFromRawKBean(rawDtData);

      if (typeIds.length == 0) {
        return foundPagingInfoType;
      }

      // Clear caches in order to ensure we use the new types we're recreating.
      Type.clearTypeCaches();
      ts.clearCache();
      Resolver.clearCache();

      Object[] baseProp = findPropertyInRawKBean(rawDtData, "base");
      Object[] typeofProp = findPropertyInRawKBean(rawDtData, "typeof");
      Object[] flagsProp = findPropertyInRawKBean(rawDtData, "flags");

      if (goodKTriad(baseProp) && goodKTriad(typeofProp) && goodKTriad(flagsProp)) {

        Long[] bases = toLongArray((int[]) baseProp[1]);
        Long[] typeofs = toLongArray((int[]) typeofProp[1]);
        int[] flags = (int[]) flagsProp[1];

        ts.recreateTypesMinimal(typeIds, bases, typeofs, flags);
      }

      Datatype[] datatypes = (Datatype[]) ReturnPreparer.prepareReturn(Datatype[].class, rawDtData);

      if (datatypes != null && datatypes.length > 0) {
        for (Datatype dt : datatypes) {
          if (dt != null) {
            try {
              ts.recreateType(dt);
              // Recorded so that later records listing the same id and name are pruned before
              // recreation.
              restoredDatatypes.put(dt.getId(), dt);
              QName dtQname = dt.getQualifiedName();
              if (dtQname != null && dtQname.equals(PagingInfo.QNAME)) {
                PAGING_INFO_TYPE = Type.getType(dt.getId());
                foundPagingInfoType = true;
              }
            } catch (Exception e) {
              log("Could not recreate type " + dt.getName() + ", exception message: " +
                  e.getMessage());
            }
          }
        }
      }

      return foundPagingInfoType;
    }

    /**
     * Finds a specified property in the raw K bean passed in
     *
     * @param beanFromK
     *          The bean received from the K library
     * @param targetPropertyName
     *          The name of the property to find
     * @return A 3 element object array containing the property name, value, and child value; if not found, or if a
     * null or empty property is reached first, returns null
     */
    private Object[] findPropertyInRawKBean(List<Object[]> beanFromK, String targetPropertyName) {
      // The property name is expected at index 0 as a String.
      for (Object[] property : beanFromK) {
        if (property == null || property.length == 0) {
          return null;
        }
        String propertyName = (String) property[0];
        if (targetPropertyName.equals(propertyName)) {
          return property;
        }
      }

      return null;

    }

    /**
     * Reads the "id" column as int[] and widens it to Long[]; a missing column gives an empty
     * array, which makes recreateTypesInternal do nothing.
     */
    private Long[] getIdsFromRawKBean(List<Object[]> beanFromK) {
      Object[] idProp = findPropertyInRawKBean(beanFromK, "id");
      if (!goodKTriad(idProp)) {
        return new Long[0];
      }
      final Long[] typeIds = toLongArray((int[]) idProp[1]);
      return typeIds;
    }

    /**
     * Checks only that an entry has a non-null value at index 1; the name and child slots are not
     * checked.
     */
    private boolean goodKTriad(Object[] o) {
      return (o != null && o.length > 1 && o[1] != null);
    }

    /**
     * Widens each int to a Long, keeping order and length.
     */
    private Long[] toLongArray(int[] ints) {
      Long[] longs = new Long[ints.length];

      for (int i = 0; i < ints.length; i++) {
        longs[i] = Long.valueOf(ints[i]);
      }

      return longs;
    }

    /**
     * Runs a cast record without forcing the array view.
     */
    private CharSequence cast(Object[] array, PrintWriter out) throws Exception {
      return cast(array, false, out);
    }

    /**
     * Replays a recorded Data.cast and returns null when every element agrees, or report lines
     * otherwise. Params hold the target type id, source type id and source value; either type may
     * be a list, making the record an array cast. Datatypes are restored before any value is built
     * so that recorded type ids resolve. With overrideScalar set, a scalar record is treated as a
     * one-element array; the scalar path uses this as a retry.
     */
    private CharSequence cast(Object[] array, boolean overrideScalar, PrintWriter out) throws Exception {

      @SuppressWarnings("unchecked")
      Map<String, Object> aps = (Map<String, Object>) ReturnPreparer.prepareReturn(Map.class, array[APS_INDEX]);

      String u = stringOf(aps.get("U"));
      ignore(u);

      int[] mg = (int[]) aps.get("MG");
      ignore(mg);

      int[] gug = (int[]) aps.get("GUG");
      ignore(gug);

      // The record's own locale wins; an empty one falls back to the init record's locale.
      String localeString = stringOf(aps.get("LOCALE"));
      final String locale;
      if (localeString != null && localeString.length() != 0) {
        locale = localeString;
      } else {
        locale = localePrimary;
      }

      Integer ut = (Integer) aps.get("IT");
      ignore(ut);

      String tsp = stringOf(aps.get("TSP"));
      ignore(tsp);

      int[] ag = (int[]) aps.get("AG");
      ignore(ag);

      final String tzid = stringOf(aps.get("TZID"));

      Double apct = (Double) array[APCT_INDEX];
      ignore(apct);

      Integer apcti = (Integer) array[APCTI_INDEX];
      ignore(apcti);

      Object[] params = objectArrayOf(array[PARAMS_INDEX]);

      // 0 is success
      Integer trapSuccessFail = (Integer) array[SUCCESS_FAIL_INDEX];
      // Only an explicit 0 in slot 6 means the recorded cast succeeded; null or any other value
      // means an exception is expected.
      final boolean success = trapSuccessFail != null && trapSuccessFail.intValue() == 0;

      setDatatypes(array);

      Object rowResult = array[RESULT_INDEX];

      // The session resolves locale and time zone on each call; an empty time-zone id means GMT,
      // and an unknown one also falls back to GMT.
      Session session = new Session() {
        @Override
        public Locale getLocale() {
          return generateLocale(locale);
        }

        @Override
        public TimeZone getTimeZone() {
          if (tzid == null || tzid.length() == 0) {
            return TimeZoneUtils.GMT;
          }
          return TimeZoneUtils.getTimeZoneOrGMT(tzid);
        }
      };

      String vin = "";
      String vout = "";

      // Validation tags are read only when the record is longer than nine slots.
      if (array.length > 9) {
        vin = validateMessage(array[VALIDATE_IN_INDEX], true);
        vout = validateMessage(array[VALIDATE_OUT_INDEX], false);
      }

      // Appended to every report line so the locale, time zone and validation tags of a failure
      // are visible.
      String sessionString = " [Locale:" + locale + "] [Tz:" + tzid + "]" + vin + vout;

      // params[0] is the to type number
      // params[1] is the from type number
      // params[2] is the from value
      Object toTypeObject;
      Object fromTypeObject;
      Object fromValueStorageObject;
      Object expectedStorageValueObject = rowResult;

      // Fewer than three params becomes a ComparisonException, whose message mask(Throwable)
      // reports without masking.
      try {
        toTypeObject = params[0];
        fromTypeObject = params[1];
        fromValueStorageObject = params[2];
      } catch (Exception e) {
        throw new ComparisonException("Comparison params length " + params.length + ", missing parameters");
      }

      boolean scalar = true;
      int length = 1;
      // Scalar only when both type ids are single Integers. Otherwise the list side sets the
      // length and a single id is reused for every element: target ids [a, b, c] with one source
      // id give three elements, all cast from that source type.
      if (toTypeObject instanceof Integer && fromTypeObject instanceof Integer) {
        scalar = true;
      } else {
        // If not scalar, normalize to arrays
        if (!(toTypeObject instanceof Integer)) {
          toTypeObject = objectArrayOf(toTypeObject);
          length = Math.max(length, objectArrayOf(toTypeObject).length);
          scalar = false;
        }
        if (!(fromTypeObject instanceof Integer)) {
          fromTypeObject = objectArrayOf(fromTypeObject);
          length = Math.max(length, objectArrayOf(fromTypeObject).length);
          scalar = false;
        }
      }

      // In array mode the source and expected values are indexed per element.
      if (!scalar) {
        fromValueStorageObject = objectArrayOf(fromValueStorageObject);
      }

      if (!scalar) {
        expectedStorageValueObject = objectArrayOf(expectedStorageValueObject);
      } else if (overrideScalar) {
        // Now that we know it should be an array, make it so...
        scalar = false;
        // The length stays 1 here, so only the first element of the array view is compared.
        fromValueStorageObject = objectArrayOf(fromValueStorageObject);
        expectedStorageValueObject = objectArrayOf(expectedStorageValueObject);
      }

      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < length; i++) {

        Integer toType = (toTypeObject instanceof Integer) ? (Integer) toTypeObject :
                                                           (Integer) objectArrayOf(toTypeObject)[i];
        Integer fromType = fromTypeObject instanceof Integer ?
                           (Integer) fromTypeObject :
                           (Integer) objectArrayOf(fromTypeObject)[i];

        Object fromStorageValue = scalar ? fromValueStorageObject :
                                         objectArrayOf(fromValueStorageObject)[i];
        Object expectedStorageValue = scalar ? expectedStorageValueObject :
                                             objectArrayOf(expectedStorageValueObject)[i];

        Type to = Type.getType(toType);
        Type from = Type.getType(fromType);

        // Without a user table, user-id conversions cannot be built, so the element is skipped
        // with a debug line and produces no report.
        if (UserId.getUserTable() == null && (Type.USERID.equals(to) || Type.USERID.equals(from))) {
          // Cannot evaluate due to lack of available users
          out.println("# Debug:Cast:Skip User Id");
          continue;
        }

        // Convert the values. We may get an exception converting these values, 
        // so we need to catch it in the case that we expect it, otherwise rethrow it.
        Value fromValue;
        // A scalar value that will not convert is retried as an array record. A retry that agrees
        // makes the whole record pass; a retry report is returned with the session tags; a retry
        // that throws rethrows the first error.
        if (scalar) {
          try {
            fromValue = valueOf(from, fromStorageValue, out);
          }
          catch (Exception e) {
            try {
              CharSequence msg = cast(array, true, out);
              if (msg == null) {
                // Treated as an array the values agree, so ignore this edge case.
                return null;
              }
              else {
                return msg + sessionString;
              }
            }
            catch (Exception e2) {
                // The retry failed too, so report the original error.
                throw e;
            }
          }
        } else {
          fromValue = valueOf(from, fromStorageValue, out);
        }

        // The converted form replaces the recorded one so Data.cast and the reports use the same
        // normalized value.
        fromStorageValue = fromValue.getValue();

        Value expectedValue = null;

        // If the recorded call failed, then we expect an exception

        if (success) {
          // The expected value is built only when the recorded cast succeeded; otherwise it is
          // left null and an exception is what is expected.
          expectedValue = valueOf(to, expectedStorageValue, out);
          expectedStorageValue = expectedValue.getValue();
        } else {
          expectedStorageValue = null;
        }

        try {
          // Runs the cast with the record's locale and time zone. When an exception was expected
          // but the cast returned a value, the report shows "Exception" with the recorded result
          // text and the loop moves on to the next element.
          Object actualStorageValue = Data.cast(
                                      // toType
                                               to,
                                               // fromType
                                               from,
                                               // value
                                               fromStorageValue,
                                               // Session
                                               session);

          // CHECK IF EXCEPTION BUT NO SUCCESS
          if (!success) {
            // We expected an exception but didn't get one!
            sb.append(line("# Cast: Expected:[Exception (" + mask(stringOf(rowResult)) + ")] Actual:[" +
                           mask(valueOf(to, actualStorageValue, out)) + "] To:[" + to +
                           "] From:[" + from + "]" + sessionString));
            continue;
          }

          // CHECK VALUES NOT EXCEPTION
          {
            boolean equal = false;

            // Create a new Value from each actualValue and expectedValue instance
            // so both are compared in the same normalized form

            Value lhs = valueOf(to, actualStorageValue, out);
            // Comparing two freshly built Values of the target type keeps recorded and computed
            // results in the same form.
            Value rhs = valueOf(to, expectedStorageValue, out);

            equal = lhs.equals(rhs);

            if (!equal) {
              // A value that the target type treats as null on both sides counts as a match even
              // when the Values are not equal.
              if (to.isNull(actualStorageValue) && to.isNull(expectedStorageValue)) {
                equal = true;
              }
            }

            // The report shows both values, the types and the masked source value.
            if (!equal) {
              sb.append(line("# Cast: " +
                             mask(expectedValue, valueOf(to, actualStorageValue, out)) + " To:[" + to +
                             "] From:[" + from + "] Value:[" + mask(valueOf(from, fromStorageValue, out)) + "]" +
                             sessionString));
            }
          }
        } catch (Throwable t) {
          // IF EXCEPTION
          if (success) {
            // An unexpected exception is reported with its masked description, and its stack trace
            // is written to the output.
            sb.append(line("# Cast: Expected:[" + mask(expectedValue) + "] Actual:[" +
                           EXCEPTION + " (" +
                           mask(t) + ")] To:[" + to + "] From:[" + from + "] Value:[" +
                           mask(valueOf(from, fromStorageValue, out)) + "]" + sessionString));
            dumpException("CastFail", t, out);
          } else {
            // An exception when one was expected is the recorded outcome, so the comparison ends
            // here with null.
            return null;
          }
        }
      }

      // Null when no element produced a report, which replay counts as a pass.
      return (sb.length() > 0) ? sb : null;
    }

    /**
     * Replaces each "\n" with "<NL>" and ends with one newline, so "a\nb" becomes "a<NL>b\n" and
     * every report takes a single output line.
     */
    private static String line(String line) {
      line = line.replaceAll("\n", "<NL>");
      return line + "\n";
    }

    /**
     * Replays Value.condenseList on the recorded inputs and returns null on agreement or one
     * report line otherwise. Params hold a list of type ids and a list of storage values of equal
     * length; the recorded result is a [value, type id] pair. The report lists every input's type
     * and masked value.
     */
    private CharSequence condense(Object[] array, PrintWriter out) throws Exception {

      @SuppressWarnings("unchecked")
      Map<String, Object> aps = (Map<String, Object>) ReturnPreparer.prepareReturn(Map.class, array[APS_INDEX]);

      String u = stringOf(aps.get("U"));
      ignore(u);

      int[] mg = (int[]) aps.get("MG");
      ignore(mg);

      int[] gug = (int[]) aps.get("GUG");
      ignore(gug);

      String localeString = stringOf(aps.get("LOCALE"));
      final String locale;
      if (localeString != null && localeString.length() != 0) {
        locale = localeString;
      } else {
        locale = localePrimary;
      }

      Integer ut = (Integer) aps.get("IT");
      ignore(ut);

      String tsp = stringOf(aps.get("TSP"));
      ignore(tsp);

      int[] ag = (int[]) aps.get("AG");
      ignore(ag);

      final String tzid = stringOf(aps.get("TZID"));

      Double apct = (Double) array[APCT_INDEX];
      ignore(apct);

      Integer apcti = (Integer) array[APCTI_INDEX];
      ignore(apcti);

      Object[] params = objectArrayOf(array[PARAMS_INDEX]);

      // 0 is success
      Integer trapSuccessFail = (Integer) array[SUCCESS_FAIL_INDEX];
      final boolean success = trapSuccessFail != null && trapSuccessFail.intValue() == 0;

      setDatatypes(array);

      Object rowResult = array[RESULT_INDEX];

      Session session = new Session() {
        @Override
        public Locale getLocale() {
          return generateLocale(locale);
        }

        @Override
        public TimeZone getTimeZone() {
          if (tzid == null || tzid.length() == 0) {
            return TimeZoneUtils.GMT;
          }
          return TimeZoneUtils.getTimeZoneOrGMT(tzid);
        }
      };

      String vin = "";
      String vout = "";

      if (array.length > 9) {
        vin = validateMessage(array[VALIDATE_IN_INDEX], true);
        vout = validateMessage(array[VALIDATE_OUT_INDEX], false);
      }

      String sessionString = " [Locale:" + locale + "] [Tz:" + tzid + "]" + vin + vout;

      // Type params[0] is a list of type numbers
      // Value params[1] is a list of values for each type number in params[0]
      Object[] typeParam = objectArrayOf(params[0]);
      Object[] valueParam = objectArrayOf(params[1]);

      // Missing lists are treated as empty, so the condense runs with no inputs.
      if (typeParam == null) {
        typeParam = new Object[0];
      }
      if (valueParam == null) {
        valueParam = new Object[0];
      }
      // A length mismatch is reported as a debug line, which replay counts as a failure.
      if (typeParam.length != valueParam.length) {
        return line("# Debug: Length mismatch between type (" + typeParam.length + ") and value (" +
                    valueParam.length + ")" + sessionString);
      }

      int length = typeParam.length;

      Value[] input = new Value[length];
      for (int i = 0; i < length; i++) {
        Type inputType = Type.getType((Number) typeParam[i]);
        input[i] = valueOf(inputType, valueParam[i], out);
      }

      Value expectedValue = null;
      Type expectedType = null;
      if (success) {
        // The recorded result must be an array with the value at 0 and the type id at 1; anything
        // else throws out to replay, where it is counted as a condense failure.
        Object expectedStorageValue = Array.get(rowResult, 0);
        Object expectedTypeId = Array.get(rowResult, 1);
        expectedType = Type.getType((Number) expectedTypeId);
        expectedValue = valueOf(expectedType, expectedStorageValue, out);
      }

      try {

        // Runs with the session built from the record's locale and time zone.
        Value actualValue = Value.condenseList(input, session);

        if (success) {
          // Objects.equal also handles a null expected value.
          boolean equal = Objects.equal(actualValue, expectedValue);

          if (!equal) {
            // A null result matches a missing or null expected value.
            if (actualValue.isNull() && (expectedValue == null || expectedValue.isNull())) {
              equal = true;
            }
          }

          if (equal) {
            return null;
          } else {
            StringBuilder sb = new StringBuilder("# Condense ");
            sb.append(mask(expectedValue, actualValue) + " ExpectedType:[" + (success ? expectedType : "Exception") +
                      "] ActualType:[" + actualValue.getType() + "] ");

            sb.append("Detail:[From:[");
            for (int i = 0; i < input.length; i++) {
              if (i > 0) {
                sb.append(", ");
              }
              sb.append(input[i].getType());
            }
            sb.append("] Value:[");
            for (int i = 0; i < input.length; i++) {
              if (i > 0) {
                sb.append(", ");
              }
              sb.append(mask(input[i]));
            }
            sb.append("]]");
            return line(sb.toString() + sessionString);
          }
        } else {
          // An exception was expected but the condense produced a value, so the value is reported
          // against the recorded error text.
          StringBuilder sb = new StringBuilder("# Condense ");

          sb.append("Expected:[" + EXCEPTION + " (" + mask(stringOf(rowResult)) + ")] ExpectedType:[" +
                    EXCEPTION + "] Actual:[" + mask(actualValue) +
                    "] ActualType:[" + actualValue.getType() + "]");

          sb.append("Detail:[From:[");
          for (int i = 0; i < input.length; i++) {
            if (i > 0) {
              sb.append(", ");
            }
            sb.append(input[i].getType());
          }
          sb.append("] Value:[");
          for (int i = 0; i < input.length; i++) {
            if (i > 0) {
              sb.append(", ");
            }
            sb.append(mask(input[i]));
          }
          sb.append("]]");
          return line(sb.toString() + sessionString);
        }
      } catch (Throwable t) {
        // An unexpected exception is reported with its masked description and stack trace.
        if (success) {
          StringBuilder sb = new StringBuilder("# Condense ");
          sb.append("Expected:[" +
                    mask(expectedValue) + "] ExpectedType:[" + (success ? expectedType : EXCEPTION) +
                    "] Actual:[" + EXCEPTION + " (" + mask(t) + ")]" +
                    " ActualType:[" + EXCEPTION + "]");

          sb.append("Detail:[From:[");
          for (int i = 0; i < input.length; i++) {
            if (i > 0) {
              sb.append(", ");
            }
            sb.append(input[i].getType());
          }
          sb.append("] Value:[");
          for (int i = 0; i < input.length; i++) {
            if (i > 0) {
              sb.append(", ");
            }
            sb.append(mask(input[i]));
          }
          sb.append("]]");
          dumpException("CondenseFail", t, out);
          return line(sb.toString() + sessionString);
        } else {
          // An exception when one was expected matches the recording.
          return null;
        }
      }
    }

    /**
     * Counts one more use of a key, starting at 1 the first time it is seen.
     */
    private final static void incrementMap(Map<String, Integer> map, String key) {
      if (map.containsKey(key)) {
        map.put(key, 1 + map.get(key));
      } else {
        map.put(key, 1);
      }
    }

    /**
     * Replays a single function call and returns null on agreement or a report line otherwise.
     * Params hold the function name, the argument storage values, their type ids and the recorded
     * bindings; the result is a [value, type id] pair. Usage tallies are recorded before
     * evaluation, the call runs as the record's user with its locale and time zone, and the result
     * is normalized and externalized before comparison.
     */
    private CharSequence fn(Object[] array, PrintWriter out) throws Exception {

      @SuppressWarnings("unchecked")
      Map<String, Object> aps = (Map<String, Object>) ReturnPreparer.prepareReturn(Map.class, array[APS_INDEX]);

      String u = stringOf(aps.get("U"));

      int[] mg = (int[]) aps.get("MG");
      ignore(mg);

      int[] gug = (int[]) aps.get("GUG");
      ignore(gug);

      String localeString = stringOf(aps.get("LOCALE"));
      final String locale;
      if (localeString != null && localeString.length() != 0) {
        locale = localeString;
      } else {
        locale = localePrimary;
      }

      Integer ut = (Integer) aps.get("IT");
      ignore(ut);

      String tsp = stringOf(aps.get("TSP"));
      ignore(tsp);

      int[] ag = (int[]) aps.get("AG");
      ignore(ag);

      final String tzid = stringOf(aps.get("TZID"));

      Double apct = (Double) array[APCT_INDEX];
      ignore(apct);

      Integer apcti = (Integer) array[APCTI_INDEX];
      ignore(apcti);

      Object[] params = objectArrayOf(array[PARAMS_INDEX]);

      // 0 is success
      Integer trapSuccessFail = (Integer) array[SUCCESS_FAIL_INDEX];
      final boolean success = trapSuccessFail != null && trapSuccessFail.intValue() == 0;

      setDatatypes(array);

      Object rowResult = array[RESULT_INDEX];

      Session session = new Session() {
        @Override
        public Locale getLocale() {
          return generateLocale(locale);
        }

        @Override
        public TimeZone getTimeZone() {
          if (tzid == null || tzid.length() == 0) {
            return TimeZoneUtils.GMT;
          }
          return TimeZoneUtils.getTimeZoneOrGMT(tzid);
        }
      };
      ignore(session);

      String vin = "";
      String vout = "";

      if (array.length > 9) {
        vin = validateMessage(array[VALIDATE_IN_INDEX], true);
        vout = validateMessage(array[VALIDATE_OUT_INDEX], false);
      }

      String sessionString = " [Locale:" + locale + "] [Tz:" + tzid + "]" + vin + vout;

      // String param[0] fnName
      // Value params[1] fnArgs
      // Type param[2] fnTypes of fnArgs
      // GVF param[3] = bindList

      String fnName = stringOf(params[0]).toLowerCase();
      Object[] fnArgs = objectArrayOf(params[1]);
      Object[] fnTypes = objectArrayOf(params[2]);
      Object[] gvfBindings = objectArrayOf(params[3]);

      Value expectedValue = null;

      if (fnArgs == null) {
        fnArgs = new Object[0];
      }
      if (fnTypes == null) {
        fnTypes = new Object[0];
      }
      // A length mismatch is reported before any tally is recorded.
      if (fnArgs.length != fnTypes.length) {
        return "# Debug:Function " + fnName + " has mismatched length between args and types" + sessionString;
      }

      int count = fnArgs.length;

      // The name was lowercased above, so tallies ignore case. A call to "sum" with an Integer and
      // a Double adds to "sum", "sum-2", "sum-Integer-Double" and the matching key built from
      // datatype names and ids.
      incrementMap(functionCounts, fnName);
      incrementMap(functionParamCounts, fnName + "-" + count);

      StringBuilder fnWithJavaTypeArgsString = new StringBuilder(fnName);
      StringBuilder fnWithDatatypeArgsString = new StringBuilder(fnName);

      Value[] args = new Value[count];

      for (int i = 0; i < count; i++) {

        Object fnArg = fnArgs[i];
        Object fnType = fnTypes[i];
        Type expectedType = Type.getType((Number) fnType);

        if (fnArg != null) {
          fnWithJavaTypeArgsString.append("-").append(fnArg.getClass().getSimpleName());
        }
        else {
          fnWithJavaTypeArgsString.append("-").append("null");
        }
        // Each argument is built from its storage value and type id, using the fallbacks in
        // valueOf.
        args[i] = valueOf(expectedType, fnArg, out);
        if (args[i] == null) {
          fnWithDatatypeArgsString.append("-").append("null");
        }
        else {
          Type<?> argType = args[i].getType();
          PortableDatatype argDt = argType.getDatatype();
          // For a Variant argument the tally uses the datatype of the value it wraps rather than
          // the Variant type itself.
          if (args[i].getValue() instanceof Variant) {
            Variant valueInsideVariant = (Variant) args[i].getValue();
            argDt = valueInsideVariant.getType().getDatatype();
          }
          fnWithDatatypeArgsString.append("-").append(argDt.getNameWithinNamespace()).append("[").append(argDt.getId()).append("]");
        }
      }

      incrementMap(functionArgsJavaTypeCounts, fnWithJavaTypeArgsString.toString());
      incrementMap(functionArgsDatatypeCounts, fnWithDatatypeArgsString.toString());

      // The expected value is built only when the recorded call succeeded.
      if (success) {
        Object expectedStorageValue = Array.get(rowResult, 0);
        Object expectedTypeId = Array.get(rowResult, 1);
        Type expectedType = Type.getType((Number) expectedTypeId);
        expectedValue = valueOf(expectedType, expectedStorageValue, out);
      }

      AppianBindings bindings = new AppianBindings();

      // Each recorded binding is a list of [key, value] pairs: "k" gives the name, "d" the domain
      // and "v" a [storage value, type id] pair. A binding whose value fails to convert ends the
      // record with a debug report.
      if (gvfBindings != null) {
        for (int i = 0; i < gvfBindings.length; i++) {

          Object gvfBinding = gvfBindings[i];
          if (gvfBinding instanceof List) {
            List<?> list = (List<?>) gvfBinding;

            String domain = null;
            String key = null;
            Value value = null;

            for (Object bindingObject : list) {
              Object[] listElement = objectArrayOf(bindingObject);
              String dictionaryKey = stringOf(listElement[0]);
              Object dictionaryValue = listElement[1];

              if ("k".equals(dictionaryKey)) {
                key = stringOf(dictionaryValue);
              } else if ("d".equals(dictionaryKey)) {
                domain = stringOf(dictionaryValue);
              } else if ("v".equals(dictionaryKey)) {
                // May be null, but may also be a non-null dictionary
                Object valueObject = dictionaryValue;
                // A null "v" binds the name to a null value.
                if (valueObject == null) {
                  value = null;
                  continue;
                }

                Object[] vt = objectArrayOf(valueObject);
                if (vt != null && vt.length == 2) {
                  Object v = vt[0];
                  Number t = (Number) vt[1];
                  Type bindType = Type.getType(t);

                  try {
                    value = valueOf(bindType, v, out);
                  } catch (Exception e) {
                    return line("# Debug:Function:Bind: Cannot bind variable key " + key + " of type " + bindType +
                                " (" + t + ") value " + mask(value) + sessionString);
                  }
                }
              }
            }

            // A missing or empty domain binds in the default domain.
            Id id = new Id(getDomain(domain), key);
            bindings.put(id, value);
          }
        }
      }

      // Apply domain CT loggedInUser by default
      if (!bindings.containsKey(ID_CURRENT_USER)) {
        // The record's "U" user becomes the default current user unless the recorded bindings
        // already set one.
        bindings.put(ID_CURRENT_USER, Type.USERNAME.valueOf(u));
      }

      // Paging bindings are added only where the recording lacks them.
      checkAndAddPagingInfo(bindings);

      // We do need binding support
      AppianScriptContextTop scriptContext = (AppianScriptContextTop) AppianScriptContextBuilder.init()
                                                                                                .bindings(bindings)
                                                                                                .domain(Domain.PV)
                                                                                                .build();
      // Evaluation runs under a service context whose identity is the record's user; its time zone
      // and locale are set further down, before evaluation.
      UserServiceContext sc = new UserServiceContext(u);
      scriptContext.setServiceContext(sc);

      // Random functions are reported as skipped and pass, because a fresh random result is not
      // expected to match the recorded one.
      if (randomFunctions.contains(fnName.toLowerCase())) {
        out.println("# Debug:Function: Random:" + fnName);
        return null;
      }

      Evaluable evaluable = DefaultEvaluable.resolve(new Id(fnName), scriptContext);

      // An empty time-zone id means GMT; an unknown id also falls back to GMT.
      TimeZone timeZone = null;
      if (tzid == null || tzid.length() == 0) {
        timeZone = TimeZoneUtils.GMT;
      } else {
        timeZone = TimeZoneUtils.getTimeZoneOrGMT(tzid);
      }
      sc.setTimeZone(timeZone);
      sc.setLocale(generateLocale(locale));

      // Call text for the Detail part of a report; arguments are masked when maskData is set, and
      // it plays no part in the evaluation.
      StringBuilder sb = new StringBuilder();
      try {
        sb.append(fnName + "(");
        if (args != null) {
          for (int i = 0; i < args.length; i++) {
            if (i != 0) {
              sb.append(", ");
            }
            sb.append(this.maskData ? mask(args[i]) : args[i]);
          }
        }
        sb.append(")");
      } catch (Exception e) {
        sb.append("[ERROR CREATING SCRIPT FROM FUNCTION CALL:" + e.getMessage() + "]");
      }
      String script = sb.toString();

      try {
        // Evaluates with the arguments built above and the user's script context.
        Value actualValue = evaluable.eval(EvalPath.init(), null, args, scriptContext);

        // A result that drew on randomness cannot be compared, so the record passes.
        if (scriptContext.isCapabilityUsed(Capability.RANDOM)) {
          return null;
        }

        // Create a new Value of the actualValue instance
        // so it is compared in the same normalized form as the expected value
        actualValue = valueOf(actualValue.getType(), actualValue.getValue(), out);
        // Both sides are externalized with the same service context so that they are compared in
        // the same form.
        actualValue = actualValue.external(sc);
        if (expectedValue != null) expectedValue = expectedValue.external(sc);
        if (success) {
          boolean equal = Objects.equal(actualValue, expectedValue);

          if (!equal) {
            if (actualValue.isNull() && (expectedValue == null || expectedValue.isNull())) {
              equal = true;
            }
          }

          if (equal) {
            return null;
          } else {
            // A mismatch reports both values and types with the call text.
            return line("# Function " + mask(expectedValue, actualValue) + " ExpectedType:[" +
                        (expectedValue != null ? expectedValue.getType() : null) + "] ActualType:[" +
                        actualValue.getType() + "] Detail:[" + script + "]" + sessionString);
          }
        } else {
          // An exception was expected but the function returned a value.
          return line("# Function Expected:[" + EXCEPTION + " (" + mask(stringOf(rowResult)) +
                      ")] ExpectedType:[" + EXCEPTION + "] Actual:[" + mask(actualValue) +
                      "] ActualType:[" + actualValue.getType() + "] Detail:[" + script + "]" + sessionString);
        }
      } catch (Throwable t) {
        if (success) {
          dumpException("FunctionFail", t, out);
          // An unexpected exception is reported with its masked description after its stack trace
          // is written.
          return line("# Function Expected:[" + mask(expectedValue) + "] ExpectedType:[" +
                      (expectedValue != null ? expectedValue.getType() : null) +
                      "] Actual:[" + EXCEPTION + " (" + mask(t) + ")] ActualType:[" + EXCEPTION +
                      "] Detail:[" + script + "]" + sessionString);
        } else {
          return null;
        }
      }
    }

    /**
     * Adds default paging bindings when they are missing: the RI binding gets a paging value built
     * from null, and the DATA binding a paging record of [1, 0, null]. Without a resolvable paging
     * type nothing is added.
     */
    private void checkAndAddPagingInfo(AppianBindings bindings) {
      if (PAGING_INFO_TYPE == null) {
        initPagingInfoType();

        if (PAGING_INFO_TYPE == null) {
          log("No PagingInfoType");
          return;
        }
      }

      boolean noRiPagingInfo = !bindings.containsKey(RI_PAGING_INFO);
      boolean noDataPagingInfo = !bindings.containsKey(DATA_PAGING_INFO);

      if (noRiPagingInfo) {
        bindings.put(RI_PAGING_INFO, PAGING_INFO_TYPE.valueOf(null));
      }

      if (noDataPagingInfo) {
        bindings.put(DATA_PAGING_INFO,
                     PAGING_INFO_TYPE.valueOf(new Record(PAGING_INFO_TYPE, new Object[] { Integer.valueOf(1),
                                                                                 Integer.valueOf(0), null })));
      }
    }

    /**
     * A blank name maps to the default domain; any other name goes through Domain.getDomain.
     */
    private static Domain getDomain(String domain) {
      if (domain == null || domain.length() == 0) {
        return Domain.DEFAULT;
      }
      return Domain.getDomain(domain);
    }

    /**
     * Lowercase names, matched against lowercased function names, of functions whose records are
     * skipped in fn.
     */
    private static final Set<String> randomFunctions = new HashSet<String>();
    static {
      randomFunctions.add("rand");
      randomFunctions.add("randbetween");
      randomFunctions.add("random");
    }

    /**
     * Replays an expression and returns null on agreement or a report line otherwise. Params hold
     * the script text, the recorded bindings, values to preload into the script context, and rule
     * definitions that are registered before evaluation and stay in the rule repository for later
     * records. The result is normalized and externalized before comparison, and an invalid-user
     * failure is retried as administrator.
     */
    private CharSequence expr(Object[] array, PrintWriter out) throws Exception {

      @SuppressWarnings("unchecked")
      Map<String, Object> aps = (Map<String, Object>) ReturnPreparer.prepareReturn(Map.class, array[APS_INDEX]);

      String u = stringOf(aps.get("U"));

      int[] mg = (int[]) aps.get("MG");
      ignore(mg);

      int[] gug = (int[]) aps.get("GUG");
      ignore(gug);

      String localeString = stringOf(aps.get("LOCALE"));
      final String locale;
      if (localeString != null && localeString.length() != 0) {
        locale = localeString;
      } else {
        locale = localePrimary;
      }

      Integer ut = (Integer) aps.get("IT");
      ignore(ut);

      String tsp = stringOf(aps.get("TSP"));
      ignore(tsp);

      int[] ag = (int[]) aps.get("AG");
      ignore(ag);

      final String tzid = stringOf(aps.get("TZID"));

      Double apct = (Double) array[APCT_INDEX];
      ignore(apct);

      Integer apcti = (Integer) array[APCTI_INDEX];
      ignore(apcti);

      Object[] params = objectArrayOf(array[PARAMS_INDEX]);

      // 0 is success
      Integer trapSuccessFail = (Integer) array[SUCCESS_FAIL_INDEX];
      final boolean success = trapSuccessFail != null && trapSuccessFail.intValue() == 0;

      setDatatypes(array);

      Object rowResult = array[RESULT_INDEX];

      Session session = new Session() {
        @Override
        public Locale getLocale() {
          return generateLocale(locale);
        }

        @Override
        public TimeZone getTimeZone() {
          if (tzid == null || tzid.length() == 0) {
            return TimeZoneUtils.GMT;
          }
          return TimeZoneUtils.getTimeZoneOrGMT(tzid);
        }
      };
      ignore(session);

      String vin = "";
      String vout = "";

      if (array.length > 9) {
        vin = validateMessage(array[VALIDATE_IN_INDEX], true);
        vout = validateMessage(array[VALIDATE_OUT_INDEX], false);
      }

      String sessionString = " [Locale:" + locale + "] [Tz:" + tzid + "]" + vin + vout;

      // The script is both evaluated and shown in Detail, masked only when maskDetails is set.
      String script = stringOf(params[0]);

      // GVF param[1] = bindList
      Object[] gvfBindings = objectArrayOf(params[1]);

      // params[2] is a list of [value, type id] pairs preloaded into the script context
      Object[] javaParameters = objectArrayOf(params[2]);
      // Each preloaded entry is a [storage value, type id] pair, converted in order and preloaded
      // into the script context below.
      Value[] javaParams = null;
      if (javaParameters != null && javaParameters.length > 0) {
        int javaLength = javaParameters.length;
        javaParams = new Value[javaLength];
        for (int i = 0; i < javaLength; i++) {
          Object[] vt = objectArrayOf(javaParameters[i]);
          Number typeId = (Number) vt[1];
          Type type = Type.getType(typeId);
          Object storageValue = vt[0];
          javaParams[i] = valueOf(type, storageValue, out);
        }
      }
      ignore(javaParameters);

      // List param[3] is an array of Dependencies (Rules)
      Object[] dep = objectArrayOf(params[3]);
      // Each dependency is a list of [key, value] pairs describing one rule; keys outside the
      // handled set are ignored.
      if (dep != null && dep.length > 0) {

        for (Object depObject : dep) {
          @SuppressWarnings("unchecked")
          List<Object> depList = (List<Object>) depObject;

          // A new builder per dependency keeps settings from one rule out of the next.
          Rule.RuleBuilder builder = new Rule.RuleBuilder();

          RuleType ruleType = null;
          Object def = null;
          String[] paramNames = null;
          Object[] paramTypeIds = null;

          if (depList != null && depList.size() > 0) {
            for (Object build : depList) {
              Object[] buildArray = objectArrayOf(build);
              if (buildArray != null) {
                String key = stringOf(buildArray[0]);
                Object value = buildArray[1];

                if ("n".equals(key)) {
                  builder.setName(stringOf(value));
                } else if ("ncase".equals(key)) {
                  builder.setOriginalName(stringOf(value));
                } else if ("uuid".equals(key)) {
                  builder.setUuid(stringOf(value));
                } else if ("ruleid".equals(key)) {
                  builder.setContentId(longOf(value));
                } else if ("type".equals(key)) {
                  Number type = (Number) value;
                  // Type codes 0 to 3 select constant, freeform, decision and query rules; any
                  // other code leaves ruleType null.
                  switch (type.intValue()) {
                  case 0:
                    ruleType = RuleType.CONSTANT;
                    break;
                  case 1:
                    ruleType = RuleType.FREEFORM;
                    break;
                  case 2:
                    ruleType = RuleType.DECISION;
                    break;
                  case 3:
                    ruleType = RuleType.QUERY_RULE;
                    break;
                  }
                  builder.setType(ruleType);
                } else if ("def".equals(key)) {
                  def = value;
                } else if ("params".equals(key)) {
                  paramNames = (String[]) value;
                } else if ("paramstypes".equals(key)) {
                  paramTypeIds = objectArrayOf(value);
                } else if ("deps".equals(key) || "vars".equals(key) || "fns".equals(key)) {
                  // not used here
                } else if ("ruleRun".equals(key) || "parse".equals(key)) {
                  // not used here
                }
              }
            }
          }

          // Constants and freeform or query rules are registered; decision rules are not.
          switch (ruleType) {
          case CONSTANT:
            // A constant's def is a [value, type id] pair.
            Object[] vt = objectArrayOf(def);
            Object consValue = vt[0];
            Object consTypeId = vt[1];
            Type consType = Type.getType((Number) consTypeId);
            Value constantDefinition = valueOf(consType, consValue, out);
            builder.setValue(constantDefinition);
            EvaluationEnvironment.getRuleRepository().setRule(builder.build());
            break;
          case FREEFORM:
          case QUERY_RULE:
            builder.setRuleExpression(com.torneno.core.expr.Expression.fromStoredForm(stringOf(def)));

            Type[] paramTypes = null;
            if (paramNames != null && paramNames.length > 0) {
              int paramCount = paramNames.length;
              builder.setParameterNames(paramNames);
              paramTypes = new Type[paramCount];
              // Without type ids, the parameter types are an array of nulls with the same length
              // as the names.
              if (paramTypeIds != null) {
                for (int i = 0; i < paramCount; i++) {
                  paramTypes[i] = Type.getType((Number) paramTypeIds[i]);
                }
              }
              builder.setParameterTypes(paramTypes);
            }
            // Query rules gain their paging parameter before being stored.
            EvaluationEnvironment.getRuleRepository().setRule(fixQueryRule(builder, ruleType, paramTypes, paramNames).build());
            break;
          default:
            break;
          }
        }
      }

      Value expectedValue = null;
      // The expected value is built only when the recorded evaluation succeeded.
      if (success) {
        Object expectedStorageValue = Array.get(rowResult, 0);
        Object expectedTypeId = Array.get(rowResult, 1);
        Type expectedType = Type.getType((Number) expectedTypeId);
        expectedValue = valueOf(expectedType, expectedStorageValue, out);
      }

      AppianScriptEngine appianScriptEngine = Expression.getAppianScriptEngineFactory().getScriptEngine();

      AppianBindings bindings = new AppianBindings();

      // Bindings use the same [key, value] pair layout as in fn.
      if (gvfBindings != null) {
        for (int i = 0; i < gvfBindings.length; i++) {

          Object gvfBinding = gvfBindings[i];
          if (gvfBinding instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) gvfBinding;

            String domain = null;
            String key = null;
            Value value = null;

            for (Object bindingObject : list) {
              Object[] listElement = objectArrayOf(bindingObject);
              String dictionaryKey = stringOf(listElement[0]);
              Object dictionaryValue = listElement[1];

              if ("k".equals(dictionaryKey)) {
                key = stringOf(dictionaryValue);
              } else if ("d".equals(dictionaryKey)) {
                domain = stringOf(dictionaryValue);
              } else if ("v".equals(dictionaryKey)) {
                // May be null, but may also be a non-null dictionary
                Object valueObject = dictionaryValue;
                if (valueObject == null) {
                  value = null;
                  continue;
                }

                Object[] vt2 = objectArrayOf(valueObject);
                if (vt2 != null && vt2.length == 2) {
                  Object v = vt2[0];
                  Number t = (Number) vt2[1];
                  Type bindType = Type.getType(t);

                  // A "tzid" binding in the "*" domain recorded without a type id is bound as a
                  // string.
                  if (t == null && "*".equals(domain) && "tzid".equals(key)) {
                    // An untyped tzid binding is treated as a string
                    bindType = Type.STRING;
                  }

                  try {
                    value = valueOf(bindType, v, out);
                  } catch (Exception e) {
                    return line("# Debug:Expression:Bind: Cannot bind variable key " + key + " of type " +
                                bindType + " (" + t + ") value " + mask(value) + sessionString);
                  }
                }
              }
            }

            Id id = new Id(getDomain(domain), key);
            bindings.put(id, value);
          }
        }
      }

      // Apply domain CT loggedInUser by default
      if (!bindings.containsKey(ID_CURRENT_USER)) {
        // The record's "U" user becomes the default current user unless the recording already
        // bound one.
        bindings.put(ID_CURRENT_USER, Type.USERNAME.valueOf(u));
      }

      checkAndAddPagingInfo(bindings);

      // We do need binding support
      AppianScriptContextTop scriptContext = (AppianScriptContextTop) AppianScriptContextBuilder.init()
                                                                                                .bindings(bindings)
                                                                                                .domain(Domain.PV)
                                                                                                .build();


      // The script context runs under a service context whose identity is the record's user.
      UserServiceContext sc = new UserServiceContext(u);
      scriptContext.setServiceContext(sc);

      // Preloaded values are added only when the record carried any.
      if (javaParams != null) {
        scriptContext.preload(javaParams);
      }

      // An empty time-zone id means GMT; an unknown id also falls back to GMT.
      TimeZone timeZone = null;
      if (tzid == null || tzid.length() == 0) {
        timeZone = TimeZoneUtils.GMT;
      } else {
        timeZone = TimeZoneUtils.getTimeZoneOrGMT(tzid);
      }
      sc.setTimeZone(timeZone);
      sc.setLocale(generateLocale(locale));

      String details = script;
      // Detail shows the script masked only when maskDetails is set, independent of maskData.
      if (this.maskDetails) {
        details = mask(details);
      }

      try {
        Value actualValue;
        try {
          actualValue = appianScriptEngine.eval(script, scriptContext);
        } catch (FunctionException e) {
          // On an invalid user error, rerun the script as administrator.
          if (!e.getMessage().contains("[InvalidUserException]")) {
            // Only a failure whose message names InvalidUserException is retried; any other error
            // goes to the outer catch.
            throw e;
          }
          // The rerun uses the administrator context as both service context and session, with the
          // user's time zone and locale copied onto it; the finally block restores the user
          // context and session afterwards.
          ServiceContext adminSc = ServiceLocator.getAdministratorServiceContext();
          scriptContext.setServiceContext(adminSc);
          scriptContext.setSession(adminSc);
          // Copy locale & timezone
          adminSc.setTimeZone(sc.getTimeZone());
          adminSc.setLocale(sc.getLocale());

          try {
            actualValue = appianScriptEngine.eval(script, scriptContext);
          } finally {
            // Reset
            sc.setLocale(adminSc.getLocale());
            sc.setTimeZone(adminSc.getTimeZone());
            scriptContext.setSession(sc);
            scriptContext.setServiceContext(sc);
          }
        }

        // A result that drew on randomness cannot be compared, so the record passes.
        if (scriptContext.isCapabilityUsed(Capability.RANDOM)) {
          return null;
        }

        // Create a new Value of the actualValue instance
        // so it is compared in the same normalized form as the expected value
        actualValue = valueOf(actualValue.getType(), actualValue.getValue(), out);

        // Both sides are externalized with the user's service context so that they are compared in
        // the same form.
        actualValue = actualValue.external(sc);
        if (expectedValue != null) expectedValue = expectedValue.external(sc);

        // When success was recorded, the values must match, or a null result must meet a missing
        // or null expected value.
        if (success) {
          boolean equal = Objects.equal(actualValue, expectedValue);

          if (!equal) {
            if (actualValue.isNull() && (expectedValue == null || expectedValue.isNull())) {
              equal = true;
            }
          }

          if (equal) {
            return null;
          } else {
            return line("# Expression " + mask(expectedValue, actualValue) + " ExpectedType:[" +
                        (expectedValue != null ? expectedValue.getType() : null) + "] ActualType:[" +
                        actualValue.getType() + "] Detail:[" + details + "]" + sessionString);
          }
        } else {
          // An exception was expected but the script returned a value.
          return line("# Expression Expected:[" + EXCEPTION + " (" + mask(stringOf(rowResult)) +
                      ")] ExpectedType:[" + EXCEPTION + "] Actual:[" + mask(actualValue) +
                      "] ActualType:[" + actualValue.getType() + "] Detail:[" + details + "]" + sessionString);
        }
      } catch (Throwable t) {
        // An unexpected exception is reported with its masked description after its stack trace is
        // written; an expected one matches the recording.
        if (success) {
          dumpException("ExprFail", t, out);
          return line("# Expression Expected:[" + mask(expectedValue) + "] ExpectedType:[" +
                      (expectedValue != null ? expectedValue.getType() : null) + "] Actual:[" +
                      EXCEPTION + " (" + mask(t) + ")] ActualType:[" + EXCEPTION + "] Detail:[" + details +
                      "]" + sessionString);
        } else {
          return null;
        }
      }
    }

    /**
     * Called once per file after its summary is written; it does nothing.
     */
    public void terminate() {
    }
  }

  /**
   * Service context whose identity is the given user name, so evaluations run as the recorded
   * user; callers set its time zone and locale before evaluation.
   */
  public static class UserServiceContext extends AbstractServiceContext {
    private final String username;
    private final ASLIdentity id;

    @SuppressWarnings("PMD.UnnecessaryConstructor")
    public UserServiceContext(String username) {
      this.username = username;
      this.id = new ASLIdentity() {

        @Override
        public String getIdentity() {
          return username;
        }
      };
    }

    @Override
    public ASLIdentity getIdentity() {
      return this.id;
    }
  }

  // Marks errors raised by the comparison itself; their messages are reported without masking.
  static class ComparisonException extends RuntimeException {
    public ComparisonException(String message) {
      super(message);
    }
  }

  /**
   * Time zone with GMT offset and the ID "*MISSING*", attached to dates and timestamps that were
   * recorded as bare numbers without a zone.
   */
  private static final TimeZone MISSING_TIME_ZONE = new SimpleTimeZone(0 /* GMT */, "*MISSING*");

  /**
   * Conversion without a writer, so the fallback cases log nothing.
   */
  private static Value valueOf(Type type, Object value) {
    return valueOf(type, value, null);
  }

  /**
   * Writes a debug trace line when a writer is given; with null it does nothing.
   */
  private static void logToWriter(PrintWriter out, String message) {
    if (out != null) out.println("# Debug:Trace: " + message);
  }

  /**
   * Builds a Value of the given type from a recorded storage value. When the direct conversion fails,
   * a number of known mismatches between the recorded form and the expected type are retried,
   * logging each handled case to the output writer.
   */
    private static Value valueOf(Type type, Object value, PrintWriter out) {
      // Primitive int and long arrays are boxed first so the type sees Integer[] or Long[].
      if (value instanceof int[] || value instanceof long[]) {
        // Convert the array to one of Integers/Longs
        value = objectArrayOf(value);
      }

      try {
        return type.valueOf(value);
      }
      catch (RuntimeException e) {
        if (MISSING_TIME_ZONE != null) {

          // A date recorded as a bare number gets the missing zone, so 20000 becomes a
          // DateWithTimezone of 20000 with "*MISSING*".
          if (Type.DATE_WITH_TZ.equals(type) && value instanceof Number) {
            Number number = (Number) value;
            return type.valueOf(new DateWithTimezone(number.intValue(),
                                                     MISSING_TIME_ZONE));
          }

          else if (Type.TIMESTAMP_WITH_TZ.equals(type) && value instanceof Number) {
            Number number = (Number) value;
            return type.valueOf(new TimestampWithTimezone(number.doubleValue(),
                                                          MISSING_TIME_ZONE));
          }

          else if (Type.LIST_OF_DATE_WITH_TZ.equals(type)) {
            int length = Array.getLength(value);
            DateWithTimezone[] result = new DateWithTimezone[length];
            for (int i = 0; i < length; i++) {
              Object o = Array.get(value, i);
              if (o instanceof Number)
                result[i] = new DateWithTimezone(((Number) o).intValue(), MISSING_TIME_ZONE);
            }
            return type.valueOf(result);
          }

          else if (Type.LIST_OF_TIMESTAMP_WITH_TZ.equals(type)) {
            int length = Array.getLength(value);
            TimestampWithTimezone[] result = new TimestampWithTimezone[length];
            for (int i = 0; i < length; i++) {
              Object o = Array.get(value, i);
              if (o instanceof Number)
                result[i] = new TimestampWithTimezone(((Number) o).doubleValue(), MISSING_TIME_ZONE);
            }
            return type.valueOf(result);
          }

          // Retry the type mismatches that are known to occur, logging each handled case.
          else if (e instanceof IllegalArgumentException) {

            // Each handled mismatch is logged with the target type and the class actually
            // received.
            logToWriter(out, "Handling IllegalArgumentException for Value of " + type +
                              " where received class is " + value.getClass().getName());

            // A double may be recorded as some other Number; retry as a Double.
            if (Type.DOUBLE.equals(type) && value instanceof Number) {

              logToWriter(out, "Found type DOUBLE, value Number");
              return type.valueOf(new Double(((Number) value).doubleValue()));
            }

            // A single String where a list of strings is expected: wrap it.
            else if (Type.LIST_OF_STRING.equals(type) && value instanceof String) {

              logToWriter(out, "Found type LIST_OF_STRING, value String");
              // For example "abc" becomes the one-element list ["abc"].
              return type.valueOf(new String[] {(String) value});
            }

            // A Number where a string is expected: use its text.
            else if ((Type.STRING.equals(type) || Type.CHARSTRING.equals(type)) && value instanceof Number) {

              logToWriter(out, "Found type STRING, value Number");
              // For example 42 becomes "42".
              return type.valueOf(value.toString());
            }

            // A single Byte where a String is expected: decode it.
            else if (Type.STRING.equals(type) && value instanceof Byte) {

              logToWriter(out, "Found type STRING, value Byte");
              Byte valueByte = (Byte) value;
              byte[] bytes = new byte[] {valueByte};
              try {
                String valueString = new String(bytes, ENCODING);
                return type.valueOf(valueString);
              }
              catch (UnsupportedEncodingException e1) {
                logToWriter(out, "UnsupportedEncodingException while trying to handle IllegalArgumentException for expected String but got Byte: " + e1.getMessage());
              }
            }

            // Encoded bytes where a list of strings is expected: decode into a single element.
            else if ((Type.LIST_OF_STRING.equals(type) || Type.LIST_OF_CHARSTRING.equals(type)) &&
                     value instanceof byte[]) {

              logToWriter(out, "Found type LIST_OF_STRING, value byte[]");
              try {
                return type.valueOf(new String[] { new String((byte[]) value, ENCODING) });
              }
              catch (UnsupportedEncodingException e1) {
                logToWriter(out, "UnsupportedEncodingException while trying to handle IllegalArgumentException for expected String but got Byte: " + e1.getMessage());
              }
            }

            // A user id number where a username is expected: look up the name.
            else if (Type.USERNAME.equals(type) && value instanceof Number) {

              logToWriter(out, "Found type USERNAME, value Integer");

              // The number is looked up as an id in the user table and the name found is used.
              return type.valueOf(UserId.getUserName(((Number) value).intValue()));
            }

            // An array of user ids where a single one is expected: use the first.
            else if (Type.USERID.equals(type) && value instanceof Integer[]) {
              logToWriter(out, "Found type USERID, value Integer[]");
              Integer[] values = (Integer[])value;
              int length = Array.getLength(value);
              if (length > 1) {
                String valuesAsString = "";
                for (int i=0; i<length; i++) {
                  valuesAsString += values[i];
                  if (i < length - 1) {
                    valuesAsString += "; ";
                  }
                }
                logToWriter(out, "Warning: Expected only a single-item array but received an arry of length " + length + " with values [" + valuesAsString + "]. Ignoring all but the first.");
              }
              // An empty array gives a null value.
              return type.valueOf(length > 0 ? values[0] : null);
            }

            // See case above but for arrays of user names.
            else if (Type.USERNAME.equals(type) && value instanceof String[]) {
              logToWriter(out, "Found type USERNAME, value String[]");
              String[] values = (String[])value;
              int length = Array.getLength(value);
              if (length > 1) {
                String valuesAsString = "";
                for (int i=0; i<length; i++) {
                  valuesAsString += values[i];
                  if (i < length - 1) {
                    valuesAsString += "; ";
                  }
                }
                logToWriter(out, "Warning: Expected only a single-item array but received an arry of length " + length + " with values [" + valuesAsString + "]. Ignoring all but the first.");
              }
              return type.valueOf(length > 0 ? values[0] : null);
            }

            // An array where a string is expected: join the elements.
            else if ((Type.STRING.equals(type) || Type.CHARSTRING.equals(type)) && value instanceof Object[]) {
              logToWriter(out, "Found type STRING, value Object[]");
              String returnString = "";
              Object[] values = (Object[])value;
              int length = Array.getLength(value);
              for (int i=0; i<length; i++) {
                returnString += values[i];
                if (i < length - 1) {
                  returnString += "; ";
                }
              }
              // For example [1, "a", null] becomes "1; a; null".
              return type.valueOf(returnString);
            }

            else {
              logToWriter(out, "IllegalArgumentException not handled because it didn't match any of the known cases.");
            }
          }
          else if (e instanceof InvalidUserException) {
            // A fixed placeholder username stands in, as a one-element list when the type's
            // foundation is LIST, so a value can still be built when a recorded user is not valid.
            String dummyUsername = "---1Nv4l1DuS3R---";
            if (Type.LIST.equals(type.getFoundation())) {
              return type.valueOf(new String[] {dummyUsername});
            }
            return type.valueOf(dummyUsername);
          }
        }

        // Not a case that we know how to handle so just throw the exception again
        throw e;
      }
    }
}
