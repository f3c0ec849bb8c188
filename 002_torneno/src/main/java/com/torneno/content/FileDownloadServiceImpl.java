package com.torneno.content;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.suite.cfg.CustomBrandingService;

/**
 * Implements FileDownloadService by holding the legacy service provider and the branding service
 * it is constructed with, each in a final field.
 */
public class FileDownloadServiceImpl implements FileDownloadService {
  private final LegacyServiceProvider legacyServiceProvider;
  private final CustomBrandingService customBrandingService;

  /**
   * Stores both references as given, without null checks.
   */
  public FileDownloadServiceImpl(LegacyServiceProvider legacyServiceProvider, CustomBrandingService customBrandingService) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.customBrandingService = customBrandingService;
  }
}
