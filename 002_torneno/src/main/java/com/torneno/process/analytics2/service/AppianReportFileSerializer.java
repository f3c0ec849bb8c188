package com.torneno.process.analytics2.service;

import com.torneno.suiteapi.process.analytics2.ProcessReport;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes report files (.arf): the report's properties as an XML document.
 */
public final class AppianReportFileSerializer {
  private AppianReportFileSerializer() {
  }

  public static String serialize(ProcessReport report) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (XMLEncoder encoder = new XMLEncoder(out, StandardCharsets.UTF_8.name(), true, 0)) {
      encoder.writeObject(report);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * @throws IllegalArgumentException when the text holds no report
   */
  public static ProcessReport deserialize(String reportFile) {
    try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(reportFile.getBytes(StandardCharsets.UTF_8)),
        null, null, AppianReportFileSerializer.class.getClassLoader())) {
      Object report = decoder.readObject();
      if (!(report instanceof ProcessReport)) {
        throw new IllegalArgumentException("Not a report file");
      }
      return (ProcessReport) report;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IllegalArgumentException("Not a report file", e);
    }
  }
}
