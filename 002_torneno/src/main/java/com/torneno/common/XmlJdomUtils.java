package com.torneno.common;

import com.torneno.common.xml.XsdLexicalValueConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.eclipse.xsd.util.XSDConstants;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Utility methods that implement most common XML-uses patterns with regards to the JDOM library.
 *
 */
public final class XmlJdomUtils
{
    /**
     * A reference to the Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(XmlJdomUtils.class);

    private static final String CHARACTER_ENCODING = "UTF-8";

    private static final String W3C_XML_SCHEMA_INSTANCE_NS_URI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String W3C_XML_SCHEMA_INSTANCE_NS_PREFIX = "xsi";

    private static final String W3C_XML_SCHEMA_INSTANCE_NIL_ATTRIBUTE_NAME = "nil";
    private static final String W3C_XML_SCHEMA_INSTANCE_TYPE_ATTRIBUTE_NAME = "type";

    /**
     * Utility class; no public or protected constructor.
     */
    private XmlJdomUtils()
    {
    }

    /**
     * Namespace instance used for the W3C XML Schema Instance 'xsi' namespace, which is used to model the XML Schema Instance Attributes.
     */
    private static final Namespace W3C_XML_SCHEMA_INSTANCE_NS = Namespace.getNamespace(W3C_XML_SCHEMA_INSTANCE_NS_PREFIX, W3C_XML_SCHEMA_INSTANCE_NS_URI);

    /**
     * The prefix used for the official "XML Schema" namespace in XML Schema Definition (XSD) Documents.
     */
    private static final String W3C_XML_SCHEMA_NS_PREFIX = "xsd";

    /**
     * A map that provides a set of well-known namespace prefixes for various namespace URIs.
     */
    private static final Map<String, String> WELL_KNOWN_NAMESPACE_PREFIXES = initWellKnownNamespacePrefixesMap();

    private static Map<String, String> initWellKnownNamespacePrefixesMap()
    {
        // Three schema namespace URIs share the "xsd" prefix. The map only goes from URI to
        // prefix, so this sharing is not ambiguous.
        Map<String, String> map = new HashMap<String, String>();
        map.put("http://www.w3.org/1999/XMLSchema", W3C_XML_SCHEMA_NS_PREFIX); // XML_XSD_1999
        map.put("http://www.w3.org/2000/10/XMLSchema", W3C_XML_SCHEMA_NS_PREFIX); // XML_XSD_2000
        map.put("http://www.w3.org/2001/XMLSchema", W3C_XML_SCHEMA_NS_PREFIX); // XML_XSD_2001
        map.put("http://www.w3.org/XML/1998/namespace", "xml");
        map.put(W3C_XML_SCHEMA_INSTANCE_NS_URI, W3C_XML_SCHEMA_INSTANCE_NS_PREFIX);
        map.put("http://www.appian.com/tech/test", "tt");
        return map;
    }

    /**
     * Counter that is used in tandem with the method {@link #getUniqueNamespacePrefix()}, to generate a unique namespace prefix.
     */
    private static int nsPrefixCount = 1;

    /**
     * Returns a newly-generated unique prefix (starting with 'n' and incrementing for each request, beginning with 1; the counter restarts at 1 after
     * reaching 10000).
     *
     * @return a newly-generated unique prefix (starting with "n1" and incrementing for each request).
     */
    private static synchronized String getUniqueNamespacePrefix()
    {
        // The counter is static and shared by all threads, hence synchronized. Prefixes run from
        // "n1" to "n9999"; the call that finds the counter at 10000 resets it and returns "n1".
        if (nsPrefixCount == 10000)
        {
            nsPrefixCount = 1;
        }
        return "n" + nsPrefixCount++;
    }

    /**
     * Returns the JDOM Namespace object associated with the given namespace String URI_ or the {@link Namespace#NO_NAMESPACE empty namespace} when the given
     * namespace String is <code>null</code> or empty.
     * <p/>
     * Note that <code>nsPrefixesMap</code> is modified (when non-<code>null</code>) so as to associate this namespace URI with its prefix (if not already
     * associated).
     *
     * @param namespaceUri_ namespace URI to convert to a JDOM Namespace.
     * @param nsPrefixesMap namespace prefixes map <namespace uri, namespace prefix>. Maps namsepace URIs to their associated prefix. May be <code>null</code>;
     *                      a well-known prefix is used when the namespace URI is well-known, otherwise a new Namespace is returned using a made-up
     *                      prefix.
     * @return a Namespace with the given namespace String URI_ associated with its given prefix or the {@link Namespace#NO_NAMESPACE empty namespace} when the
     *         given namespace String is <code>null</code> or empty.
     */
    public static Namespace getNamespaceWithPrefixOrNoNamespace(String namespaceUri_, Map<String, String> nsPrefixesMap)
    {
        // A blank URI such as "  " counts as no namespace, the same as null.
        if (namespaceUri_ == null || namespaceUri_.trim().length() == 0)
        {
            return Namespace.NO_NAMESPACE;
        }

        // Lookup order is the caller's map, then the well-known table, then a generated prefix.
        // Whatever is chosen is recorded in the caller's map, so later elements built with the
        // same map reuse one prefix per URI.
        String nsPrefix = nsPrefixesMap == null ? null : nsPrefixesMap.get(namespaceUri_);
        if (nsPrefix == null)
        {
            nsPrefix = WELL_KNOWN_NAMESPACE_PREFIXES.get(namespaceUri_);
            if (nsPrefix == null)
            {
                // With no map, every call for a URI that is not well-known gets a fresh prefix,
                // e.g. "n5" and then "n6" for the same URI.
                nsPrefix = getUniqueNamespacePrefix();
            }
            if (nsPrefixesMap != null)
            {
                nsPrefixesMap.put(namespaceUri_, nsPrefix);
            }
        }

        return Namespace.getNamespace(nsPrefix, namespaceUri_);
    }

    /**
     * Wraps the given XML Element in an array.
     *
     * @param xmlElement_ XML element to wrap (may be <code>null</code>).
     * @return a one-element array, or an empty array when the given element is <code>null</code>.
     */
    public static Element[] getElementArray(Element xmlElement_)
    {
        // Null gives an empty array rather than a one-element array holding null, so callers can
        // loop over the result without a null check.
        if (xmlElement_ != null)
        {
            return new Element[] {xmlElement_};
        }
        else
        {
            return new Element[0];
        }
    }

    /**
     * Wraps the given XML Element in a List.
     *
     * @param xmlElement_ XML element to wrap (may be <code>null</code>).
     * @return a List holding the element, or an empty List when the given element is <code>null</code>.
     */
    public static List getElementList(Element xmlElement_)
    {
        List xmlElementsList = new ArrayList();
        if (xmlElement_ != null)
        {
            xmlElementsList.add(xmlElement_);
        }
        return xmlElementsList;
    }

    /**
     * Converts the input array of XML Elements to a List.
     *
     * @param xmlElements_ array of XML elements to convert to a List.
     * @return a List of XML Elements.
     */
    public static List getElementList(Element[] xmlElements_)
    {
        List xmlElementsList = new ArrayList();
        // Null and empty arrays both give a new empty list. The elements are copied into an
        // ArrayList, so the list does not write through to the array.
        if (xmlElements_ != null && xmlElements_.length > 0)
        {
            xmlElementsList.addAll(Arrays.asList(xmlElements_));
        }
        return xmlElementsList;
    }

    public static final Format getFormatWithPreservedTextNoNewlinesNoDeclaration()
    {
        // getRawFormat returns a new Format on each call, so the changes below stay local to this
        // copy, and the derived method may change it further.
        Format format = Format.getRawFormat();
        // PRESERVE writes whitespace in text exactly as held, so values round-trip without
        // trimming or normalising.
        format.setTextMode(Format.TextMode.PRESERVE);
        format.setLineSeparator(null);
        format.setIndent(null);
        // No XML declaration is written, so the output can be placed inside other XML. The
        // encoding below still controls how characters become bytes in serializeToByteArray.
        format.setOmitDeclaration(true);
        format.setEncoding(CHARACTER_ENCODING);
        // Elements with no content are written in the short form, e.g. <a/> rather than <a></a>.
        format.setExpandEmptyElements(false);
        return format;
    }

    public static final Format getFormatWithPreservedTextNewlinesAndIndentNoDeclaration()
    {
        Format format = getFormatWithPreservedTextNoNewlinesNoDeclaration();
        // Only line breaks and indentation are added. Text stays in PRESERVE mode, so whitespace
        // inside text content is still written unchanged.
        format.setLineSeparator("\r\n");
        format.setIndent("  ");
        return format;
    }

    /**
     * Serializes the given XML Element and returns it as a XML formatted byte[].
     *
     * @param xmlElement_       XML Element to serialize.
     * @param xmlOutputFormat_  specifies whether the XML should be "formatted" and/or "compact",
     *                          and additionally specifies whether the Content Encoding and XML declaration should be rendered as well: the
     *                          return value of <code>Format.getRawFormat()</code> is a good parameter for this method.
     * @return the serialized XML data as a newly-allocated byte[].
     */
    public static byte[] serializeToByteArray(Element xmlElement_, Format xmlOutputFormat_)
    {
        return serializeToByteArray(XmlJdomUtils.getElementList(xmlElement_), xmlOutputFormat_);
    }

    /**
     * Serializes the given XML Elements as a byte[] using the given output format.
     *
     * @param xmlElements_      array of XML Elements to convert to a byte[].
     * @param xmlOutputFormat_  specifies whether the XML should be "formatted" and/or "compact",
     * @return the serialized XML data as a newly-allocated byte[].
     */
    public static byte[] serializeToByteArray(Element[] xmlElements_, Format xmlOutputFormat_)
    {
        return serializeToByteArray(XmlJdomUtils.getElementList(xmlElements_), xmlOutputFormat_);
    }

    /**
     * Serializes the given XML Elements as a byte[] using the given output format.
     *
     * @param xmlElementsList_  XML Elements to serialize.
     * @param xmlOutputFormat_  specifies whether the XML should be "formatted" and/or "compact",
     *                          and additionally specifies whether the Content Encoding and XML declaration should be rendered as well: the
     *                          return value of <code>Format.getRawFormat()</code> is a good parameter for this method.
     * @return the serialized XML data as a newly-allocated byte[].
     */
    public static byte[] serializeToByteArray(List xmlElementsList_, Format xmlOutputFormat_)
    {
        // A null list yields zero bytes rather than an empty document.
        if (xmlElementsList_ == null)
        {
            return new byte[0];
        }

        LOG.debug("Serializing JDOM elements to a byte[]...");

        XMLOutputter xmlOut = new XMLOutputter(xmlOutputFormat_);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // ByteArrayOutputStream doesn't throw IOExceptions.
        try
        {
            xmlOut.output(xmlElementsList_, os);
        }
        catch (IOException e)
        {
            // should never happen because we're using ByteArrayOutputStream.
            throw new RuntimeException("Failed to serialize JDOM elements: " + xmlElementsList_, e);
        }

        LOG.debug("Serialization done; returning XML as a byte[].");

        // Characters are encoded with the format's encoding, which is UTF-8 when one of the format
        // methods above is used.
        return os.toByteArray();
    }

    /**
     * Serializes the given XML Element and returns it as a XML formatted String.
     *
     * @param xmlElement_       XML Element to serialize.
     * @param xmlOutputFormat_  specifies whether the XML should be "formatted" and/or "compact",
     *                          and additionally specifies whether the Content Encoding and XML declaration should be rendered as well: the
     *                          return value of <code>Format.getRawFormat()</code> is a good parameter for this method.
     * @return the serialized XML data as a String.
     */
    public static String serializeToString(Element xmlElement_, Format xmlOutputFormat_)
    {
        return serializeToString(XmlJdomUtils.getElementList(xmlElement_), xmlOutputFormat_);
    }

    /**
     * Serializes the given array of XML Elements to a array of XML String values, such that each array element is the XML form of the Element at the same
     * position within the Element array.
     *
     * @param xmlElements_      the XML Elements to all serialize to an array of Strings.
     * @param xmlOutputFormat_  specifies whether the XML should be "formatted" and/or "compact",
     *                          and additionally specifies whether the Content Encoding and XML declaration should be rendered as well: the
     *                          return value of <code>Format.getRawFormat()</code> is a good parameter for this method.
     *                          <p/>
     * @return array of XML Strings -- each array element is the XML form of the Element at the same position within the Element array.
     */
    public static String[] serializeToStrings(Element[] xmlElements_, Format xmlOutputFormat_)
    {
        // xmlElements_ must not be null. A null entry becomes an empty list and serializes to "",
        // so the result always has the same length as the input.
        String[] strings = new String[xmlElements_.length];
        for (int i = 0; i < xmlElements_.length; i++)
        {
            strings[i] = serializeToString(XmlJdomUtils.getElementList(xmlElements_[i]), xmlOutputFormat_);
        }
        return strings;
    }

    /**
     * Serializes the given XML Elements and returns them as a single XML formatted String.
     *
     * @param xmlElements_      the XMl Elements to serialize.
     * @param xmlOutputFormat_  specifies whether the XML should be "formatted" and/or "compact",
     *                          and additionally specifies whether the Content Encoding and XML declaration should be rendered as well: the
     *                          return value of <code>Format.getRawFormat()</code> is a good parameter for this method.
     * @return the serialized XML data as a String.
     */
    public static String serializeToString(Element[] xmlElements_, Format xmlOutputFormat_)
    {
        return serializeToString(XmlJdomUtils.getElementList(xmlElements_), xmlOutputFormat_);
    }

    /**
     * Serializes all XML Elements within the given XML Element List to a newly-allocated String, using the given output format.
     *
     * @param xmlElementsList_  a List of all XML Elements to serialize.
     * @param xmlOutputFormat_  specifies whether the XML should be "formatted" and/or "compact",
     *                          and additionally specifies whether the Content Encoding and XML declaration should be rendered as well: the
     *                          return value of <code>Format.getRawFormat()</code> is a good parameter for this method.
     * @return a newly-allocated String that contains the serialized XML elements.
     */
    public static String serializeToString(List xmlElementsList_, Format xmlOutputFormat_)
    {
        // A null list yields an empty String rather than an error.
        if (xmlElementsList_ == null)
        {
            return new String("");
        }

        LOG.debug("Serializing JDOM elements to a String...");

        XMLOutputter xmlOut = new XMLOutputter(xmlOutputFormat_);
        String xmlString = xmlOut.outputString(xmlElementsList_);

        LOG.debug("Serialization done; returning XML as a String.");

        return xmlString;
    }

    /**
     * Creates a SAXBuilder that does not resolve external entities or load external DTDs.
     */
    private static SAXBuilder newSaxBuilder()
    {
        // These three features stop the parser from reading external general entities, external
        // parameter entities and external DTDs, so a parse does not open files or URLs named in
        // the document. Every buildDocument overload goes through this method to keep that
        // behaviour.
        SAXBuilder xmlBuilder = new SAXBuilder();
        xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xmlBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return xmlBuilder;
    }

    /**
     * Parses and builds a Document from the given XML data.
     *
     * @param xmlIs_ the XML data.
     * @return a newly-allocated XML document based on the data read from the given InputStream, or <code>null</code> when the stream is <code>null</code>
     *         or empty.
     * @throws java.io.IOException given InputStream is invalid.
     * @throws org.jdom.JDOMException       when XML data cannot be parsed.
     */
    public static Document buildDocument(InputStream xmlIs_) throws IOException, JDOMException
    {
        if (xmlIs_ == null)
        {
            return null;
        }

        // Reading one byte is the only way to tell an empty stream from a non-empty one. Unreading
        // it hands the parser the stream from its first byte, so the declaration or root tag is
        // not cut short.
        PushbackInputStream pis = new PushbackInputStream(xmlIs_);
        int firstByte = pis.read();
        // Only a stream with zero bytes yields null. A stream holding just whitespace still
        // reaches the parser and fails with a JDOMException, unlike the String overload, which
        // trims first.
        if (firstByte == -1)
        {
            return null;
        }
        pis.unread(firstByte);

        SAXBuilder xmlBuilder = newSaxBuilder();
        return xmlBuilder.build(pis);
    }

    /**
     * Parses and builds a Document from the given XML data.
     *
     * @param xmlBytes_ byte[] with the XML data to parse.
     * @return a newly-allocated XML document based on the data read from the given byte array.
     * @throws java.io.IOException invalid byte array.
     * @throws org.jdom.JDOMException       when XML data cannot be parsed.
     */
    public static Document buildDocument(byte[] xmlBytes_) throws IOException, JDOMException
    {
        // A null or zero-length array returns null without invoking the parser.
        if (xmlBytes_ == null || xmlBytes_.length == 0)
        {
            return null;
        }

        ByteArrayInputStream xmlIs = new ByteArrayInputStream(xmlBytes_);
        SAXBuilder xmlBuilder = newSaxBuilder();
        return xmlBuilder.build(xmlIs);
    }

    /**
     * Parses and builds a Document from the given XML data.
     *
     * @param xmlString_ XML data to parse.
     * @return a newly-allocated XML document based on the data read from the given String.
     * @throws java.io.IOException invalid String.
     * @throws org.jdom.JDOMException       when XML data cannot be parsed.
     */
    public static Document buildDocument(String xmlString_) throws IOException, JDOMException
    {
        // Whitespace-only text counts as empty and returns null without parsing.
        if (xmlString_ == null || xmlString_.trim().length() == 0)
        {
            return null;
        }

        StringReader sr = new StringReader(xmlString_);
        SAXBuilder xmlBuilder = newSaxBuilder();
        return xmlBuilder.build(sr);
    }

    /**
     * Parses and builds a JDOM Element from the given XML data.
     *
     * @param xmlIs_ an XML stream.
     * @return a newly-allocated XML Element based on the data read from the given InputStream.
     * @throws java.io.IOException given InputStream is invalid.
     * @throws org.jdom.JDOMException       when XML data cannot be parsed.
     */
    public static Element buildElement(InputStream xmlIs_) throws IOException, JDOMException
    {
        Document xmlDoc = buildDocument(xmlIs_);
        if (xmlDoc == null)
        {
            return null;
        }
        // The root stays attached to its Document; use buildDetachedElement when it must be added
        // to another tree.
        return xmlDoc.getRootElement();
    }

    /**
     * Parses and builds a JDOM Element from the given XML data.
     *
     * @param xmlBytes_ byte[] with the XML data to parse.
     * @return a newly-allocated XML Element based on the data read from the given byte array.
     * @throws java.io.IOException invalid byte array.
     * @throws org.jdom.JDOMException       when XML data cannot be parsed.
     */
    public static Element buildElement(byte[] xmlBytes_) throws IOException, JDOMException
    {
        Document xmlDoc = buildDocument(xmlBytes_);
        if (xmlDoc == null)
        {
            return null;
        }
        return xmlDoc.getRootElement();
    }

    /**
     * Parses and builds a JDOM Element from the given XML data.
     *
     * @param xmlString_ XML data to parse.
     * @return equivalent Element to the given element data.
     * @throws java.io.IOException invalid String.
     * @throws org.jdom.JDOMException       when XML data cannot be parsed.
     */
    public static Element buildElement(String xmlString_) throws IOException, JDOMException
    {
        Document xmlDoc = buildDocument(xmlString_);
        if (xmlDoc == null)
        {
            return null;
        }
        return xmlDoc.getRootElement();
    }

    /**
     * Converts a w3c.dom Element to a JDOM Element.
     *
     * @param w3cDomElement w3c.dom Element to convert.
     * @return equivalent Element to the given w3c.dom Element.
     * @throws java.io.IOException declared for symmetry with the other build methods.
     * @throws org.jdom.JDOMException declared for symmetry with the other build methods.
     */
    public static Element buildElement(org.w3c.dom.Element w3cDomElement) throws IOException, JDOMException
    {
        if (w3cDomElement == null)
        {
            return null;
        }
        DOMBuilder xmlBuilder = new DOMBuilder();
        return xmlBuilder.build(w3cDomElement);
    }

    /**
     * Parses and builds a detached JDOM Element (the root element) from the given XML data.
     *
     * @param xmlString_ XML data to parse.
     * @return a newly-allocated detached XML Element based on the data read from the given String.
     * @throws java.io.IOException invalid String.
     * @throws org.jdom.JDOMException       when XML data cannot be parsed.
     */
    public static Element buildDetachedElement(String xmlString_) throws IOException, JDOMException
    {
        Document xmlDoc = buildDocument(xmlString_);
        if (xmlDoc == null)
        {
            return null;
        }
        // Detaching leaves the element without a parent, so it can be added under another element.
        // JDOM refuses to add an element that still belongs to a Document.
        return xmlDoc.detachRootElement();
    }

    /**
     * Creates a new empty JDOM Element as requested by the given QName.
     *
     * @param elementQName_ The Qualified Name of the XML element to generate, including the namespace URI, namespace prefix, and local name for the XML
     *                      element.
     * @param nsPrefixesMap namespace prefixes map of namespace URIs to namespace prefixes that have already been serialized for this process variable value; if
     *                      the namespace prefix and URI in the given QName are not found within this map, then a new namespace prefix and URI mapping is
     *                      added by this method.
     * @return a newly-allocated new element corresponding to the given QName.
     */
    public static Element createElement(QName elementQName_, Map<String, String> nsPrefixesMap)
    {
        // Only the namespace URI and local part of the QName are used. Its prefix is ignored and
        // replaced by one from the map, the well-known table or the generator.
        Namespace elementNamespace = getNamespaceWithPrefixOrNoNamespace(elementQName_.getNamespaceURI(), nsPrefixesMap);
        return new Element(elementQName_.getLocalPart(), elementNamespace);
    }

    /**
     * Creates a new XML Element as requested by the given QName, which includes the given text value as its content.
     *
     * @param elementQName The Qualified Name of the XML element to generate, including the namespace URI, namespace prefix, and local name for the XML element.
     * @param text         The text to set as the content of the XML element.
     * @param nsPrefixesMap namespace prefixes map (of namespace URIs to namespace prefixes) that have already been serialized for this process variable value; if
     *                      the namespace prefix and URI in the given QName are not found within this map, then a new namespace prefix and URI mapping is
     *                      added by this method.
     * @return An XML Element based on the given qualified name and text content value.
     */
    public static Element createTextElement(QName elementQName, String text, Map<String, String> nsPrefixesMap)
    {
        Element element = createElement(elementQName, nsPrefixesMap);
        element.setText(text);
        return element;
    }

    /**
     * Creates a new XML Element, as requested by the given QName, which includes the given string text value wrapped in a CDATA block as the content.
     *
     * @param elementQName The Qualified Name of the XML element to generate, including the namespace URI, namespace prefix, and local name for the XML element.
     * @param text         The text to set as the content of the XML element - this will be wrapped in CDATA
     * @param nsPrefixesMap namespace prefixes map (of namespace URIs to namespace prefixes) that have already been serialized for this process variable value; if
     *                      the namespace prefix and URI in the given QName are not found within this map, then a new namespace prefix and URI mapping is
     *                      added by this method.
     * @return An XML Element based on the given qualified name, wrapped by a CDATA block
     */
    public static Element createCDataElement(QName elementQName, String text, Map<String, String> nsPrefixesMap)
    {
        Element element = createElement(elementQName, nsPrefixesMap);
        element.setContent(new CDATA(text));
        return element;
    }

    /**
     * Creates a JDOM Element for the given QName, which includes the XSD "nil" attribute set to a value of "true". No namespace prefixes map is used, so the
     * element's namespace prefix is a well-known or newly generated one.
     *
     * @param elementQName_ The Qualified Name of the XML element to generate, including the namespace URI, namespace prefix, and local name for the XML
     *                      element.
     * @return newly-allocated JDOM Element which represents an empty element with xsi:nil = true
     */
    public static Element createNilElement(QName elementQName_)
    {
        // No prefixes map is passed, so for a URI that is not well-known each nil element gets its
        // own generated prefix.
        Element xmlElement = XmlJdomUtils.createElement(elementQName_, null);
        Attribute xsiNilAttribute = XmlJdomUtils.createXsiNilAttribute(true);
        xmlElement.setAttribute(xsiNilAttribute);
        return xmlElement;
    }

    /**
     * Returns true if the given element has an xsi:nil="true" attribute.
     *
     * @param xmlElement_ an element (that optionally includes the XSD "nil" attribute).
     * @return true if the given element has an xsi:nil="true" attribute.
     */
    public static boolean isXsiNil(Element xmlElement_)
    {
        String xsiNilValueText = getXsiNilAttributeValue(xmlElement_);
        // An absent or blank xsi:nil means not nil. Only a non-blank value is handed to the
        // lexical boolean conversion.
        if (xsiNilValueText == null || xsiNilValueText.trim().length() == 0)
        {
            return false;
        }

        return XsdLexicalValueConverter.convertFromXsdLexicalBoolean(xsiNilValueText);
    }

    /**
     * Returns the String value of the xsi:nil attribute of the given XML Element.
     *
     * @param xmlElement_ the JDOM XML Element.
     * @return the String value of the xsi:nil attribute of the given XML Element.
     */
    public static String getXsiNilAttributeValue(Element xmlElement_)
    {
        // JDOM matches the attribute by namespace URI, not by prefix, so xsi:nil is found even
        // when the document binds the schema-instance URI to another prefix.
        return xmlElement_.getAttributeValue(W3C_XML_SCHEMA_INSTANCE_NIL_ATTRIBUTE_NAME, W3C_XML_SCHEMA_INSTANCE_NS);
    }

    /**
     * Creates an xsi:nil XML Attribute with the given value.
     *
     * @param isNil_ whether the xsi:nil attribute is true.
     * @return the xsi:nil XML Attribute.
     */
    public static Attribute createXsiNilAttribute(boolean isNil_)
    {
        String isNilValueText = XsdLexicalValueConverter.convertToXsdLexicalBoolean(isNil_);
        return new Attribute(W3C_XML_SCHEMA_INSTANCE_NIL_ATTRIBUTE_NAME, isNilValueText, W3C_XML_SCHEMA_INSTANCE_NS);
    }

    /**
     * Returns the xsi:type of the given element as a QName, resolving its prefix against the element's namespaces.
     *
     * @param xmlElement_ the JDOM XML Element.
     * @return the xsi:type QName, or <code>null</code> when the element has no xsi:type attribute.
     * @throws IllegalArgumentException when the prefix of the xsi:type value cannot be resolved.
     */
    public static QName getXsiType(Element xmlElement_)
    {
        String xsiTypeValueText = XmlJdomUtils.getXsiTypeAttributeValue(xmlElement_);
        if (xsiTypeValueText == null || xsiTypeValueText.trim().length() == 0)
        {
            return null;
        }

        String typePrefix = "";
        String typeName = xsiTypeValueText;
        int indexOfColon = xsiTypeValueText.indexOf(':');
        // The prefix is split off only when the colon is not the first character. "xsd:string"
        // gives prefix "xsd" and name "string", while ":string" keeps the whole text as the name
        // with an empty prefix.
        if (indexOfColon > 0)
        {
            typePrefix = xsiTypeValueText.substring(0, indexOfColon);
            typeName = xsiTypeValueText.substring(indexOfColon + 1);
        }
        // The prefix is resolved against the namespaces in scope for this element, including those
        // declared on its ancestors. A detached element may lack the declaration and reach the
        // exception below.
        Namespace typeNamespace = xmlElement_.getNamespace(typePrefix);
        if (typeNamespace == null)
        {
            throw new IllegalArgumentException("Cannot find the namespace for the type specified within the " + W3C_XML_SCHEMA_INSTANCE_NS_PREFIX
                    + ":type attribute: " + xsiTypeValueText + " (XML element: " + xmlElement_ + ")");
        }
        return new QName(typeNamespace.getURI(), typeName, typePrefix);
    }

    /**
     * Returns the String value of the xsi:type attribute of the given XML Element.
     *
     * @param xmlElement_ the JDOM XML Element.
     * @return the String value of the xsi:type attribute, or <code>null</code> when absent.
     */
    public static String getXsiTypeAttributeValue(Element xmlElement_)
    {
        return xmlElement_.getAttributeValue(W3C_XML_SCHEMA_INSTANCE_TYPE_ATTRIBUTE_NAME, W3C_XML_SCHEMA_INSTANCE_NS);
    }

    /**
     * Creates an xsi:type XML Attribute with the given value.
     *
     * @param xsiTypeValueText_ the (typically namespace-qualified) QName value of the type to associate with the xsi:type attribute.
     * @return the xsi:type XML Attribute.
     */
    public static Attribute createXsiTypeAttribute(String xsiTypeValueText_)
    {
        return new Attribute(W3C_XML_SCHEMA_INSTANCE_TYPE_ATTRIBUTE_NAME, xsiTypeValueText_, W3C_XML_SCHEMA_INSTANCE_NS);
    }

    /**
     * Sets the xsi:type attribute of the given element to the given type, declaring the type's namespace on the element.
     *
     * @param xmlElement_   the element to add the attribute to.
     * @param type_         the type to set.
     * @param nsPrefixesMap namespace prefixes map used when the type has no prefix of its own.
     */
    public static void addXsiTypeAttribute(Element xmlElement_, QName type_, Map<String, String> nsPrefixesMap)
    {
        String typeName = type_.getLocalPart();
        String typeNamespaceUri = type_.getNamespaceURI();
        String typeNamespacePrefix = type_.getPrefix();

        Namespace typeNamespace;
        // A prefix carried by the QName wins, and the prefixes map is then neither read nor
        // updated. Only an unprefixed type goes through the map, the well-known prefixes or a
        // generated prefix.
        if (typeNamespacePrefix != null && typeNamespacePrefix.trim().length() > 0)
        {
            typeNamespace = Namespace.getNamespace(typeNamespacePrefix, typeNamespaceUri);
        }
        else
        {
            typeNamespace = XmlJdomUtils.getNamespaceWithPrefixOrNoNamespace(typeNamespaceUri, nsPrefixesMap);
        }

        // Attribute values are plain text to JDOM, so nothing declares the prefix used inside the
        // xsi:type value. Declaring it on the element keeps "prefix:name" resolvable when the
        // element is serialized and parsed again.
        Attribute xsiTypeAttribute;
        if (typeNamespace.getPrefix().length() > 0)
        {
            xmlElement_.addNamespaceDeclaration(typeNamespace);
            xsiTypeAttribute = createXsiTypeAttribute(typeNamespace.getPrefix() + ":" + typeName);
        }
        else
        {
            xsiTypeAttribute = createXsiTypeAttribute(typeName);
        }
        // setAttribute replaces any xsi:type already present on the element.
        xmlElement_.setAttribute(xsiTypeAttribute);
    }

    public static boolean isXsdSchemaElement(Element xmlElement_)
    {
        return isXsdSchemaElement(xmlElement_.getName(), xmlElement_.getNamespaceURI());
    }

    public static boolean isXsdSchemaElement(QName xmlElementQName_)
    {
        return isXsdSchemaElement(xmlElementQName_.getLocalPart(), xmlElementQName_.getNamespaceURI());
    }

    /**
     * Returns true when the given name and namespace identify an XML Schema "schema" element.
     */
    public static boolean isXsdSchemaElement(String xmlElementName_, String xmlElementNamespaceUri_)
    {
        // Matches the local name "schema" in any namespace that XSDConstants treats as a
        // schema-for-schema namespace; the prefix plays no part.
        return "schema".equals(xmlElementName_) && XSDConstants.isSchemaForSchemaNamespace(xmlElementNamespaceUri_);
    }

    /**
     * Returns true when the given element has at least one child element.
     *
     * @param xmlElement_ the element to check, cannot be <code>null</code>.
     * @return true when the given element has at least one child element.
     */
    public static boolean hasChildElements(Element xmlElement_)
    {
        // Only element children count, so an element holding nothing but text returns false.
        return xmlElement_.getChildren().size() > 0;
    }

    /**
     * Returns the next sibling for the given child element within the given parent element, or <code>null</code> if the given child element has no next
     * sibling. If <code>null</code> is provided as the child element, then this method will return the first child, if available, otherwise
     * <code>null</code> is returned.
     * <p/>
     * Note that this method assumes that the given parent element has the given child element.
     *
     * @param parent_ the parent element of the given child, cannot be <code>null</code>.   If <code>child_</code> is non-<code>null</code>, then this
     *                value must actually be the parent of the <code>child_</code> element (an <code>IllegalArgumentException</code> will be thrown if this
     *                condition is not met).
     * @param child_  the child element in the given parent, which must be within the given <code>parent_</code> (but can be <code>null</code>).
     * @return the next sibling for the given child element within the given parent element, or <code>null</code> if the given child element has no next
     *         sibling.
     * @throws IllegalArgumentException when the given child element is not within the given parent element (as long as <code>child_</code> is
     *                                  non-<code>null</code>).
     */
    public static Element getNextSibling(Element parent_, Element child_)
    {
        List children = parent_.getChildren();
        int nextSiblingIdx;
        if (child_ == null)
        {
            // A null child starts from index 0, so the first child element is returned.
            nextSiblingIdx = 0;
        }
        else
        {
            // indexOf relies on Element.equals, which in JDOM is identity, so an equal-looking
            // copy of a child is not found. A missing child gives -1 + 1 = 0, which is the signal
            // for the exception below.
            nextSiblingIdx = children.indexOf(child_) + 1;
            if (nextSiblingIdx == 0)
            {
                throw new IllegalArgumentException(
                        "Cannot return the next sibling XML element, because the given child element is not actually a child of the given parent element. parent=" +
                                parent_ + ", child=" + child_);
            }
        }
        // Only element children are counted; getChildren skips text and comments. With children
        // [a, b, c], child b gives index 2 and returns c; child c gives 3, which equals the size,
        // so null is returned.
        int numChildren = children.size();
        if (nextSiblingIdx >= numChildren)
        {
            return null;
        }
        else
        {
            return (Element) children.get(nextSiblingIdx);
        }
    }

    /**
     * Returns all of the children following the given child element within the given parent element, or a zero length array if the given child element has
     * no children or siblings after it. If <code>null</code> is provided as the child element, then this method will return all of the children of the
     * parent element.
     * <p/>
     * Note that this method assumes that the given parent element actually containts the given child element.
     *
     * @param parent_ the parent element of the given child, cannot be <code>null</code>.   If <code>child_</code> is non-<code>null</code>, then this
     *                value must actually be the parent of the <code>child_</code> element (an <code>IllegalArgumentException</code> will be thrown if this
     *                condition is not met).
     * @param child_  the child element in the given parent, which must be within the given <code>parent_</code> (but can be <code>null</code>).
     * @return the children following the given child element within the given parent element (or all children when the child element is
     *         <code>null</code>), or a zero length array when there are no such children.
     * @throws IllegalArgumentException when the given child element is not within the given parent element (as long as <code>child_</code> is
     *                                  non-<code>null</code>).
     */
    public static Element[] getAllChildrenAfter(Element parent_, Element child_)
    {
        List children = parent_.getChildren();
        int nextSiblingIdx;
        if (child_ == null)
        {
            nextSiblingIdx = 0;
        }
        else
        {
            // This is the same lookup as in getNextSibling: an identity match, where 0 means the
            // child is not under this parent.
            nextSiblingIdx = children.indexOf(child_) + 1;
            if (nextSiblingIdx == 0)
            {
                throw new IllegalArgumentException(
                        "Cannot return the children XML elements, because the given child element is not actually a child of the given parent element. parent=" +
                                parent_ + ", child=" + child_);
            }
        }
        int numChildren = children.size();
        if (nextSiblingIdx >= numChildren)
        {
            return new Element[0];
        }
        else
        {
            // toArray copies the sub-list, so the returned array does not change when the parent's
            // children are edited later.
            List childrenAfter = children.subList(nextSiblingIdx, numChildren);
            return (Element[]) childrenAfter.toArray(new Element[0]);
        }
    }

    /**
     * Returns all of the children of a specified name and namespace.
     *
     * @param parent
     * @param targetElementName
     * @param targetElementNamespace
     * @return array of elements that meet the criteria
     */

    public static Element[] getChildren ( Element parent, String targetElementName, 
            String targetElementNamespace)
    {
        org.jdom.Namespace targetNamespace = org.jdom.Namespace.getNamespace(targetElementNamespace);
        // Only direct children are searched, matched by local name and namespace URI; the prefix
        // plays no part.
        List childrenList = parent.getChildren(targetElementName, targetNamespace);
        return (Element[]) childrenList.toArray(new Element[0]);
    }

}
