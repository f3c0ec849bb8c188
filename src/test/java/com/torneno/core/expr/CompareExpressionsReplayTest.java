package com.torneno.core.expr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.core.expr.fn.serialization.DataHandler;
import com.torneno.core.expr.fn.serialization.HexUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompareExpressionsReplayTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A record: its type code, the user settings (user, locale, time zone), two numbers, its
   * parameters, no datatypes, success code 0 and the recorded result, after the 8-byte header (byte
   * order, message type, index, version, length).
   */
  private static String record(Object code, Object[] params, Object result) {
    List<Object[]> settings = Arrays.asList(new Object[] {"U", "admin"}, new Object[] {"LOCALE", "en_US"},
        new Object[] {"TZID", "GMT"});
    Object[] record = {code, settings, 0.0, 0, params, null, 0, result};
    int size = DataHandler.size(record);
    ByteBuffer buffer = ByteBuffer.allocate(8 + size);
    buffer.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 1).putInt(size);
    DataHandler.write(buffer, record);
    return HexUtils.bytesToHex(buffer.array());
  }

  /**
   * An expression record (code 3): [script, bindings, preloaded values, rules] and the recorded
   * [value, type id].
   */
  private static String expressionRecord(String script, Object expected, int typeId) {
    return record(3, new Object[] {script, null, null, null}, new Object[] {expected, typeId});
  }

  @Test
  public void replayReportsOnlyTheRecordThatDoesNotMatch() throws Exception {
    File records = folder.newFile("expressions_bc.txt");
    Files.write(records.toPath(), Arrays.asList(expressionRecord("1+2", 3, 1), expressionRecord("\"a\"&\"b\"", "ab", 3),
        expressionRecord("2+2", 5, 1)), StandardCharsets.UTF_8);

    CompareExpressions.replay(folder.getRoot().getPath(), false, false);

    String report = new String(Files.readAllBytes(new File(records.getPath() + "_jout").toPath()), StandardCharsets.UTF_8);
    assertTrue(report, report.contains("# Expression Expected:[5] Actual:[4] Different:[true]"));
    assertTrue(report, report.contains("Detail:[2+2]"));
    assertFalse(report, report.contains("Detail:[1+2]"));
    assertTrue(report, report.contains("Expression[fail 1 of 3]") && report.contains("Read[pass 3]"));
  }

  @Test
  public void listCastComparesEveryElementAndAnUnreadableLineIsNotCountedRead() throws Exception {
    File records = folder.newFile("casts_bc.txt");
    // A cast record (code 1): [to type ids, from type ids, from values] and the recorded values.
    Files.write(records.toPath(), Arrays.asList(record("x", new Object[0], null),
        record(1, new Object[] {new int[] {1, 1}, new int[] {3, 3}, new String[] {"5", "6"}}, new int[] {5, 7})),
        StandardCharsets.UTF_8);

    CompareExpressions.replay(folder.getRoot().getPath(), false, false);

    String report = new String(Files.readAllBytes(new File(records.getPath() + "_jout").toPath()), StandardCharsets.UTF_8);
    assertTrue(report, report.contains("Cast[fail 1 of 1]"));
    assertTrue(report, report.contains("Read[fail 1 of 2]"));
  }
}
