/*
 * Builds the XSD of the given datatype's properties, but takes the complex type's name and target
 * namespace from the edited schema. It then serializes the document to bytes and returns them as
 * an in-memory stream. Every failure, checked or unchecked, surfaces as an AppianException.
 */
package com.torneno.type.config.xsd;

import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.DatatypeXsdSchema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes the XSD of a datatype, as {@link DatatypeXsdHelper} does, under the name and namespace of
 * its edited schema.
 */
public class DatatypeXsdSchemaUpdateProcessorImpl implements DatatypeXsdSchemaUpdateProcessor {

  private final ExtendedTypeService extendedTypeService;
  private final ServiceContextProvider serviceContextProvider;

  public DatatypeXsdSchemaUpdateProcessorImpl(ExtendedTypeService extendedTypeService,
      ServiceContextProvider serviceContextProvider) {
    this.extendedTypeService = extendedTypeService;
    this.serviceContextProvider = serviceContextProvider;
  }

  @Override
  public InputStream mergeDatatypeXsdSchemaChanges(DatatypeXsdSchema datatypeXsdSchema, Datatype datatype)
      throws AppianException {
    try {
      // A null namespace becomes the empty namespace. A null name makes the QName constructor
      // throw, and the catch below wraps that.
      QName name = new QName(datatypeXsdSchema.getNamespace(), datatypeXsdSchema.getName());
      // Passing false twice means only list elements get minOccurs 0, and no element is nillable.
      Document xsd = DatatypeXsdHelper.createXsd(datatype, name, extendedTypeService, false, false);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // A Transformer with no stylesheet copies the DOM unchanged into the buffer.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xsd), new StreamResult(out));
      return new ByteArrayInputStream(out.toByteArray());
    } catch (Exception e) {
      throw new AppianException(e);
    }
  }
}
