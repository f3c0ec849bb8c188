/*
 * Gathers the collaborators for saving an edited schema. All of them are supplied through the
 * constructor and kept in final fields, and nothing here fixes when or in what order they are
 * called.
 */
package com.torneno.type.config.xsd;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.ExtendedTypeService;

/**
 * Saves edited XSD schemas: the update processor applies the changes, and the preview and importer
 * provider imports the result into the type service.
 */
public class DatatypeXsdSchemaWriterImpl implements DatatypeXsdSchemaWriter {

  /**
   * mergeDatatypeXsdSchemaChanges on this returns an XSD stream that the caller must close.
   */
  private final DatatypeXsdSchemaUpdateProcessor updateProcessor;
  private final ExtendedTypeService extendedTypeService;
  private final ServiceContextProvider serviceContextProvider;
  private final SecurityContextProvider securityContextProvider;
  private final XsdPreviewAndImporterProvider xsdPreviewAndImporterProvider;

  /**
   * No argument is checked for null here.
   */
  public DatatypeXsdSchemaWriterImpl(DatatypeXsdSchemaUpdateProcessor updateProcessor, ExtendedTypeService extendedTypeService,
      ServiceContextProvider serviceContextProvider, SecurityContextProvider securityContextProvider,
      XsdPreviewAndImporterProvider xsdPreviewAndImporterProvider) {
    this.updateProcessor = updateProcessor;
    this.extendedTypeService = extendedTypeService;
    this.serviceContextProvider = serviceContextProvider;
    this.securityContextProvider = securityContextProvider;
    this.xsdPreviewAndImporterProvider = xsdPreviewAndImporterProvider;
  }
}
