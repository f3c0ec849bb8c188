package com.torneno.core.expr.portable.validation.opaqueid;

/**
 * The attribute of a component under which an opaque id is saved, one for each kind of id.
 */
public enum OpaqueIdAttribute {
  DOCUMENT_IMAGE("documentImageOpaqueId"),
  DOCUMENT_DOWNLOAD_LINK("documentDownloadLinkOpaqueId"),
  PROCESS_MODEL_LINK("processModelOpaqueId");

  private final String foreignAttributeName;

  OpaqueIdAttribute(String foreignAttributeName) {
    this.foreignAttributeName = foreignAttributeName;
  }

  /**
   * @return the name of the attribute in the component's @anyAttribute
   */
  public String foreignAttributeName() {
    return foreignAttributeName;
  }
}
