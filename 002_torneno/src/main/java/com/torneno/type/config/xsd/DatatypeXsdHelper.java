/*
 * Builds a namespace-aware DOM for a datatype's schema. The root's target namespace comes from the
 * given name, and it holds one complex type with a sequence of one element per instance property,
 * each typed through a prefix declared on the root. createXsd is static so that callers can pass a
 * name other than the datatype's own, as the update processor does. getXsdSchema uses the
 * datatype's own qualified name and hands the root element to the Eclipse XSD model.
 */
package com.torneno.type.config.xsd;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.model.DatatypeModelRepositoryProvider;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.impl.XSDSchemaImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the XSD schema of a datatype: one complex type named as the datatype, with an element per
 * instance property, typed with the property's type. A list property is an element of its item
 * type that may occur any number of times.
 */
public class DatatypeXsdHelper {

  private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
  private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

  private final Datatype datatype;
  private final TypeService typeService;
  private final DatatypeModelRepositoryProvider modelRepositoryProvider;
  private final boolean nillableElements;
  private final boolean optionalElements;

  /**
   * @param nillableElements whether every element is nillable
   * @param optionalElements whether every element may be left out (minOccurs 0)
   */
  public DatatypeXsdHelper(Datatype datatype, TypeService typeService, DatatypeModelRepositoryProvider modelRepositoryProvider,
      boolean nillableElements, boolean optionalElements) {
    this.datatype = datatype;
    this.typeService = typeService;
    this.modelRepositoryProvider = modelRepositoryProvider;
    this.nillableElements = nillableElements;
    this.optionalElements = optionalElements;
  }

  public XSDSchema getXsdSchema() throws ParserConfigurationException {
    return XSDSchemaImpl.createSchema(
        createXsd(datatype, datatype.getQualifiedName(), typeService, nillableElements, optionalElements).getDocumentElement());
  }

  /**
   * The XSD document of the datatype, its complex type given the name.
   */
  static Document createXsd(Datatype datatype, QName name, TypeService typeService, boolean nillableElements,
      boolean optionalElements) throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document xsd = factory.newDocumentBuilder().newDocument();
    Element schema = xsd.createElementNS(XSD_NAMESPACE, "xsd:schema");
    // Binds the xsd prefix as an attribute in the DOM itself, so the binding is present for the
    // schema reader and for any serializer alike.
    schema.setAttributeNS(XMLNS_NAMESPACE, "xmlns:xsd", XSD_NAMESPACE);
    schema.setAttribute("targetNamespace", name.getNamespaceURI());
    xsd.appendChild(schema);
    Element complexType = xsd.createElementNS(XSD_NAMESPACE, "xsd:complexType");
    complexType.setAttribute("name", name.getLocalPart());
    schema.appendChild(complexType);
    Element sequence = xsd.createElementNS(XSD_NAMESPACE, "xsd:sequence");
    complexType.appendChild(sequence);
    NamedTypedValue[] properties = datatype.getInstanceProperties();
    // A datatype whose properties are null yields an empty sequence rather than an error.
    for (int i = 0; properties != null && i < properties.length; i++) {
      Datatype propertyType = typeService.getType(properties[i].getInstanceType());
      boolean list = propertyType.isListType();
      // For a list, the element is typed by its item type, found through getTypeof, and not by the
      // list type itself.
      QName typeName = list ? typeService.getType(propertyType.getTypeof()).getQualifiedName() : propertyType.getQualifiedName();
      // One prefix per property index, so every type attribute has its own binding even when two
      // properties share a namespace. For example, the third property with item type {ns}Foo gets
      // xmlns:t2 set to ns and type t2:Foo.
      String prefix = "t" + i;
      Element element = xsd.createElementNS(XSD_NAMESPACE, "xsd:element");
      element.setAttribute("name", properties[i].getName());
      // A type attribute's value is a QName held as plain text, which no serializer resolves, so
      // its prefix must be declared on the schema root.
      schema.setAttributeNS(XMLNS_NAMESPACE, "xmlns:" + prefix, typeName.getNamespaceURI());
      element.setAttribute("type", prefix + ":" + typeName.getLocalPart());
      // A list may be empty, so it gets minOccurs 0 even when optionalElements is false.
      if (optionalElements || list) {
        element.setAttribute("minOccurs", "0");
      }
      if (list) {
        element.setAttribute("maxOccurs", "unbounded");
      }
      if (nillableElements) {
        element.setAttribute("nillable", "true");
      }
      sequence.appendChild(element);
    }
    return xsd;
  }
}
