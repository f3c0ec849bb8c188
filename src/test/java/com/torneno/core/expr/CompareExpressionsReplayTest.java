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
   * An expression record: code 3, the user settings (user, locale, time zone), two numbers,
   * [script, bindings, preloaded values, rules], no datatypes, success code 0 and the recorded
   * [value, type id], after the 8-byte header (byte order, message type, index, version, length).
   */
  private static String expressionRecord(String script, Object expected, int typeId) {
    List<Object[]> settings = Arrays.asList(new Object[] {"U", "admin"}, new Object[] {"LOCALE", "en_US"},
        new Object[] {"TZID", "GMT"});
    Object[] record = {3, settings, 0.0, 0, new Object[] {script, null, null, null}, null, 0,
        new Object[] {expected, typeId}};
    int size = DataHandler.size(record);
    ByteBuffer buffer = ByteBuffer.allocate(8 + size);
    buffer.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 1).putInt(size);
    DataHandler.write(buffer, record);
    return HexUtils.bytesToHex(buffer.array());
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
}
