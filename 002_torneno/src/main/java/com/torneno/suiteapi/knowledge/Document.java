package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

/**
 * A document of the content repository: its versions each have their own content id, the current
 * one being the latest.
 */
public class Document extends Content {
  private Long currentContentId;
  private long numberOfVersions;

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
}
