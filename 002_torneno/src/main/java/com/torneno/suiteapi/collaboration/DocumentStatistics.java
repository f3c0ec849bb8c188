/*
 * A serializable holder for a single long count that defaults to 0. The setter accepts any long,
 * negatives included.
 */
package com.torneno.suiteapi.collaboration;

import java.io.Serializable;

/**
 * The download statistics of one document.
 */
public class DocumentStatistics implements Serializable {

  private static final long serialVersionUID = 1L;

  private long numberOfDownloads;

  public long getNumberOfDownloads() {
    return numberOfDownloads;
  }

  public void setNumberOfDownloads(long numberOfDownloads) {
    this.numberOfDownloads = numberOfDownloads;
  }
}
