package com.torneno.ix.data;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.custommonkey.xmlunit.Diff;
import org.eclipse.xsd.XSDSchema;
import org.w3c.dom.Document;

/**
 * Compares XML schemas by their structure: the XML of each schema, as its components now stand.
 */
public final class XsdStructuralComparison {

  private XsdStructuralComparison() {
  }

  /**
   * The differences between the XML of the control schema and that of the test schema; identical
   * when the two define the same components in the same way.
   */
  public static Diff getDiff(XSDSchema control, XSDSchema test) throws ParserConfigurationException {
    return new Diff(toDocument(control), toDocument(test));
  }

  private static Document toDocument(XSDSchema schema) throws ParserConfigurationException {
    // The schema's XML is brought up to date with its components before it is compared.
    schema.updateElement();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().newDocument();
    document.appendChild(document.importNode(schema.getElement(), true));
    document.normalizeDocument();
    return document;
  }
}
