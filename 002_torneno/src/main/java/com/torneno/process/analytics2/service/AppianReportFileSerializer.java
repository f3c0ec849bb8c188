/*
 * Turns a ProcessReport into the XML that java.beans.XMLEncoder writes, and back. serialize
 * encodes in UTF-8 without indentation. deserialize first runs a SAX pass that rejects any doctype
 * and any element, attribute, class name or property name outside fixed lists. Only then does it
 * let XMLDecoder build objects from the text. The allowed class and property names are built once,
 * in the static block, by introspecting the report beans.
 */
package com.torneno.process.analytics2.service;

import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.Display;
import com.torneno.suiteapi.process.analytics2.Filter;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.process.analytics2.Threshold;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes report files (.arf): the report's properties as an XML document.
 */
public final class AppianReportFileSerializer {
  /** The beans of a report, the only classes besides the decoder that a report file names. */
  private static final List<Class<?>> REPORT_BEANS = Arrays.<Class<?>>asList(ProcessReport.class, Display.class,
      Threshold.class, ReportData.class, Column.class, Filter.class, LocalObject.class);
  /** The elements and attributes that serialize writes. */
  private static final List<String> REPORT_ELEMENTS = Arrays.asList("java", "object", "void", "array", "null", "string",
      "char", "int", "long", "boolean");
  /**
   * Attributes such as "method" or "field" are absent, so any element naming one is rejected.
   */
  private static final List<String> REPORT_ATTRIBUTES = Arrays.asList("version", "class", "id", "idref", "property",
      "index", "length", "code");
  /**
   * Both sets are filled only in the static block below and are read-only afterwards.
   */
  private static final Set<String> REPORT_CLASS_NAMES = new HashSet<String>();
  /**
   * Holds the property names of all beans merged, so a property of one bean is also accepted on an
   * element of another.
   */
  private static final Set<String> REPORT_PROPERTIES = new HashSet<String>();
  static {
    // The root "java" element that XMLEncoder writes names XMLDecoder in its class attribute, so
    // that name must pass the check.
    REPORT_CLASS_NAMES.add(XMLDecoder.class.getName());
    try {
      for (Class<?> bean : REPORT_BEANS) {
        REPORT_CLASS_NAMES.add(bean.getName());
        // Passing Object.class as the stop class leaves out the "class" property inherited from
        // Object.
        for (PropertyDescriptor property : Introspector.getBeanInfo(bean, Object.class).getPropertyDescriptors()) {
          REPORT_PROPERTIES.add(property.getName());
        }
      }
    } catch (IntrospectionException e) {
      // A failed introspection makes the class fail to initialise, so every later use of it fails
      // too.
      throw new ExceptionInInitializerError(e);
    }
  }

  private AppianReportFileSerializer() {
  }

  public static String serialize(ProcessReport report) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Writes the XML declaration and no indentation; closing the encoder at the end of the try
    // flushes the report into out, which must happen before out is read below.
    try (XMLEncoder encoder = new XMLEncoder(out, StandardCharsets.UTF_8.name(), true, 0)) {
      encoder.writeObject(report);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * @throws IllegalArgumentException when the text holds no report, or anything besides the
   *         elements, report classes and their properties that serialize writes
   */
  public static ProcessReport deserialize(String reportFile) {
    // Must run before the decoder reads anything, since reading creates objects and sets
    // properties.
    checkReportFile(reportFile);
    try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(reportFile.getBytes(StandardCharsets.UTF_8)),
        null, null, AppianReportFileSerializer.class.getClassLoader())) {
      // Only the first object is read; XMLDecoder throws ArrayIndexOutOfBoundsException when the
      // document holds none, which is caught below.
      Object report = decoder.readObject();
      // Also rejects a file whose first object is another bean, such as a Column, or null.
      if (!(report instanceof ProcessReport)) {
        throw new IllegalArgumentException("Not a report file");
      }
      return (ProcessReport) report;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IllegalArgumentException("Not a report file", e);
    }
  }

  /**
   * Reads the text once before it is decoded, so that the decoder creates and calls nothing but the
   * report's beans and their properties, and reads no document type or entity.
   */
  private static void checkReportFile(String reportFile) {
    try {
      // disallow-doctype-decl makes any DOCTYPE, and with it any entity declaration, fail the
      // parse; a parser that does not recognise the feature fails setFeature, which is caught
      // below too.
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.newSAXParser().parse(new ByteArrayInputStream(reportFile.getBytes(StandardCharsets.UTF_8)), new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
          // Only start tags are checked, so element text such as string contents passes unchecked.
          boolean known = REPORT_ELEMENTS.contains(qName);
          // The loop stops at the first attribute that fails. For example, class="java.io.File"
          // fails because that name is not in REPORT_CLASS_NAMES, while property="name" passes if
          // any report bean has that property.
          for (int i = 0; known && i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            known = REPORT_ATTRIBUTES.contains(name) && (!name.equals("class") || REPORT_CLASS_NAMES.contains(value))
                && (!name.equals("property") || REPORT_PROPERTIES.contains(value));
          }
          if (!known) {
            // Throwing from the handler ends the parse at the first unknown tag.
            throw new SAXException("Not a report file");
          }
        }
      });
    } catch (ParserConfigurationException | SAXException | IOException e) {
      // Every failure, whether parser setup, rejected content or read error, becomes the same
      // IllegalArgumentException, with the cause kept.
      throw new IllegalArgumentException("Not a report file", e);
    }
  }
}
