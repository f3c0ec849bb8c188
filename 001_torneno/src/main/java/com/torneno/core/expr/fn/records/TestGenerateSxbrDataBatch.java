package com.torneno.core.expr.fn.records;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * A function to quickly generate a batch of test data for load tests
 */
public class TestGenerateSxbrDataBatch extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "testGenerateSxbrDataBatch");

  private static final SecureRandom RANDOM_GEN = new SecureRandom();
  
  // Outline of generated data:
  // PRIMARY-KEY ID # from 0 to TOTAL ROWS -1
  // INTEGER # from 0 to 1000
  // DOUBLE # from -10000.0 to 10000.0
  // STRING # with length 10 to 100
  // BOOLEAN # 0 or 1
  // DATETIME # from (January 1, 1970 to January 1, 2035)
  // DATE # from (January 1 1970 to January 1, 2035)
  // TIME # from (12AM to 24Hours)

  /* Default Parameters*/
  private static final int DEFAULT_TOTAL_ROWS = 4_000_000;
  /**
   * Batches are 1-based. With the defaults, 4,000,000 rows / 1000 gives batches 1 to 4000.
   */
  private static final int DEFAULT_BATCH_SIZE = 1000;
  /**
   * Each group adds 7 fields. The default of 14 groups gives 98 columns plus "id".
   */
  private static final int DEFAULT_NUM_COLUMN_GROUPS = 14;
  
  /* String Data Parameters */
  private static final int ASCII_START = '0';
  /**
   * The range runs from '0' (48) to 'z' (122) inclusive, so strings also contain the symbols
   * between the digits and the letters.
   */
  private static final int ASCII_END = 'z';

  /* Datetime Data Parameters */
  // January 1, 1970 to January 1, 2035
  private static final int DATE_1970 = -23741; // In days relative to January 1, 2035
  private static final int DATE_2035 = 0; // In days relative to January 1, 2035
  private static final int TIME_12AM = 0; // In millisecond, 00:00:00.000
  /**
   * This equals 86,400,000 ms. Times are drawn strictly below this value, so 24:00:00.000 is
   * never produced.
   */
  private static final int TIME_24HRS = 24 * 60 * 60 * 1000; // In millisecond, 24:00:00.000

  /* Field Naming Convention Parameters */
  private static final String PRIMARY_KEY_FIELD_NAME = "id";
  private static final String INTEGER_FIELD_PREFIX = "integer";
  private static final String DOUBLE_FIELD_PREFIX = "double";
  private static final String STRING_FIELD_PREFIX = "string";
  private static final String BOOLEAN_FIELD_PREFIX = "boolean";
  private static final String DATETIME_FIELD_PREFIX = "datetime";
  private static final String DATE_FIELD_PREFIX = "date";
  private static final String TIME_FIELD_PREFIX = "time";

  @Override
  public String[] getKeywords() {
    // Argument positions follow this order. Only batchNumber is required.
    return new String[] { "batchNumber", "totalRows", "numColumnGroups", "batchSize" };
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 4);

    int batchNumber = value[0].intValue();

    // Default to using class param values if not passed in.
    int totalRows = isParameterNotNull(value, 1) ? value[1].intValue() : DEFAULT_TOTAL_ROWS;
    int numColumnGroups = isParameterNotNull(value, 2) ? value[2].intValue() : DEFAULT_NUM_COLUMN_GROUPS;
    int batchSize = isParameterNotNull(value, 3) ? value[3].intValue() : DEFAULT_BATCH_SIZE;

    // For example, batch 3 with size 1000 has offset 2000 and covers ids 2000 to 2999. Batch 0 or
    // a negative batch gives negative ids.
    int batchOffset = (batchNumber - 1) * batchSize;
    // Compute rows in batch (i.e. for last batch the batch size is smaller)
    int rowsInBatch = Math.min(Math.max(0, totalRows - batchOffset), batchSize);

    ImmutableDictionary[] results = new ImmutableDictionary[rowsInBatch]; 

    for (int i = 0; i < rowsInBatch; i++) {
      results[i] = ImmutableDictionary.of(createRow(batchOffset + i, numColumnGroups));
    }

    return Type.LIST_OF_MAP.valueOf(results);
  }

  /** 
   * Returns true if parameter is present in the params list and is not null, false otherwise.
   * @param value - the params list
   * @param index - the index of the parameter
   */
  private boolean isParameterNotNull(Value[] value, int index) {
    // The length check makes omitted trailing arguments count as absent, so they take their
    // defaults.
    return value.length > index && value[index] != null && !value[index].isNull();
  }
  /**
   * Create a new row of data as a Map object.
   * @param rowIndex - the row number
   * @param numColumnGroups - the Number of Column Groups to create
   * @return Returns a new row of data as a Map object
   */
  private Map<String, Value> createRow(int rowIndex, int numColumnGroups) {
    // A HashMap keeps no column order.
    Map<String, Value> rowMap = new HashMap<>();

    rowMap.put(PRIMARY_KEY_FIELD_NAME, Type.INTEGER.valueOf(rowIndex));

    // Create N column groups
    for (int groupNumber = 1; groupNumber <= numColumnGroups; groupNumber++) {
      generateColumnGroupData(rowMap, groupNumber);
    }

    return rowMap;
  }

  /**
   * Create column group of data (INTEGER, DOUBLE, STRING, BOOLEAN, DATETIME, DATE, and TIME) and add to the Map rowMap
   *
   * @param groupNumber - Column group number
   * @param rowMap - row Map object
   */
  private void generateColumnGroupData(final Map<String, Value> rowMap, final int groupNumber) {
    // INTEGER # from 0 to 1000
    rowMap.put(INTEGER_FIELD_PREFIX + groupNumber, Type.INTEGER.valueOf(randomInteger(0, 1000)));
    // DOUBLE # from -10000.0 to 10000.0
    rowMap.put(DOUBLE_FIELD_PREFIX + groupNumber, Type.DOUBLE.valueOf(randomDouble(-10_000, 10_000)));
    // STRING # with length 10 to 100
    rowMap.put(STRING_FIELD_PREFIX + groupNumber, randomStringValue(randomInteger(10, 100)));
    // BOOLEAN # 0 or 1
    rowMap.put(BOOLEAN_FIELD_PREFIX + groupNumber, Type.BOOLEAN.valueOf(randomInteger(0, 1)));
    // DATETIME # from (January 1 1970 to January 1, 2035)
    rowMap.put(DATETIME_FIELD_PREFIX + groupNumber, Type.TIMESTAMP.valueOf(randomDouble(DATE_1970, DATE_2035)));
    // DATE # from (January 1 1970 to January 1, 2035)
    rowMap.put(DATE_FIELD_PREFIX + groupNumber, Type.DATE.valueOf(randomInteger(DATE_1970, DATE_2035)));
    // TIME # from (12AM to 24Hours)
    rowMap.put(TIME_FIELD_PREFIX + groupNumber, Type.TIME.valueOf(randomInteger(TIME_12AM, TIME_24HRS - 1)));
  }

  /**
   * Create a random integer returns an integer between min and max (inclusive)
   * @param min - the lower bound value
   * @param max - the upper bound value
   * @return random integer 
   */
  private int randomInteger(int min, int max) {
    // The bound is inclusive. For example, (10, 100) gives nextInt(91) + 10, which is 10 to 100.
    // nextInt throws if min > max.
    int adjustedInclusiveMax = max - min + 1;
    return RANDOM_GEN.nextInt(adjustedInclusiveMax) + min;
  }

  /**
   * Create a random double that returns a double between min and max
   * @param min - the lower bound value
   * @param max - the upper bound value
   * @return random double
   */
  private double randomDouble(double min, double max) {
    double adjustedMax = max - min;
    // nextDouble is in [0, 1), so max itself is never returned. For example, (-10000, 10000) gives
    // [-10000, 10000).
    return RANDOM_GEN.nextDouble()*(adjustedMax) + min;
  }

  /**
   * Create a random STRING of characters with a specified length
   * @param length - the length of the random STRING
   * @return random STRING Value Type
   */
  private Value randomStringValue(int length) {
    StringBuilder stringBuilder = new StringBuilder(length);

    for (int i = 0; i < length; i++) {
      // Every code point in '0' to 'z' is a single char, so the string length equals the requested
      // length.
      stringBuilder.appendCodePoint(randomInteger(ASCII_START, ASCII_END));
    }
    return Type.STRING.valueOf(stringBuilder.toString());
  }
}
