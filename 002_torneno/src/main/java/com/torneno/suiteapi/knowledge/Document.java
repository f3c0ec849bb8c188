package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

/**
 * A document of the content repository: its versions each have their own content id, the current
 * one being the latest.
 */
public class Document extends Content {
  private Long currentContentId;
  private long numberOfVersions;
  private String extension;
  private String internalFilename;

  public Document(Integer type) {
    super(type);
  }

  public Long getCurrentContentId() {
    return currentContentId;
  }

  public void setCurrentContentId(Long currentContentId) {
    this.currentContentId = currentContentId;
  }

  public long getNumberOfVersions() {
    return numberOfVersions;
  }

  public void setNumberOfVersions(long numberOfVersions) {
    this.numberOfVersions = numberOfVersions;
  }

  /**
   * The extension of the uploaded file (such as "xsd"), without the dot.
   */
  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  /**
   * The file in the content store that holds the bytes of the current content.
   */
  public String getInternalFilename() {
    return internalFilename;
  }

  public void setInternalFilename(String internalFilename) {
    this.internalFilename = internalFilename;
  }
}
