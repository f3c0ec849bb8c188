package com.torneno.ap2.navigation;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The portal's navigation configuration: an XML document whose root element carries the version
 * of the product that wrote it (attribute "appian-version") and holds one element per navigation
 * entry, each named by its "id" attribute.
 */
public class NavigationConfig {
  static final String VERSION_ATTRIBUTE = "appian-version";
  static final String ID_ATTRIBUTE = "id";

  private final Document document;

  private NavigationConfig(Document document) {
    this.document = document;
  }

  /**
   * Reads a navigation configuration; the stream is not closed.
   */
  public static NavigationConfig createFromStream(InputStream in) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return new NavigationConfig(factory.newDocumentBuilder().parse(in));
  }

  /**
   * The version that wrote this configuration, or null when it names none.
   */
  public String getAppianVersion() {
    String version = document.getDocumentElement().getAttribute(VERSION_ATTRIBUTE);
    return version.isEmpty() ? null : version;
  }

  public void setAppianVersion(String appianVersion) {
    document.getDocumentElement().setAttribute(VERSION_ATTRIBUTE, appianVersion);
  }

  /**
   * Adds the entries of the other configuration whose id this one does not hold, after its own;
   * entries it holds are kept as they are.
   */
  public void merge(NavigationConfig other) {
    Element root = document.getDocumentElement();
    Set<String> ids = new HashSet<String>();
    NodeList entries = root.getChildNodes();
    for (int i = 0; i < entries.getLength(); i++) {
      if (entries.item(i) instanceof Element) {
        ids.add(((Element) entries.item(i)).getAttribute(ID_ATTRIBUTE));
      }
    }
    NodeList otherEntries = other.document.getDocumentElement().getChildNodes();
    for (int i = 0; i < otherEntries.getLength(); i++) {
      Node entry = otherEntries.item(i);
      if (entry instanceof Element && ids.add(((Element) entry).getAttribute(ID_ATTRIBUTE))) {
        root.appendChild(document.importNode(entry, true));
      }
    }
  }

  /**
   * The configuration as XML text; indented when pretty.
   */
  public String toXml(boolean pretty) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, pretty ? "yes" : "no");
    StringWriter out = new StringWriter();
    transformer.transform(new DOMSource(document), new StreamResult(out));
    return out.toString();
  }
}
