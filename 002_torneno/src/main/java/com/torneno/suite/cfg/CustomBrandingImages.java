package com.torneno.suite.cfg;

import com.torneno.common.config.ResourceLoader;
import com.torneno.content.ExtendedContentService;
import com.torneno.services.ServiceContext;
import com.torneno.suite.cfg.adminconsole.AdminConsoleContentUtils;

/**
 * The images of the custom branding (logos, icons): those uploaded to the content repository, else
 * the defaults shipped with the web application.
 */
public class CustomBrandingImages {
  private final ExtendedContentService extendedContentService;
  private final ResourceLoader resourceLoader;
  private final AdminConsoleContentUtils contentUtils;
  private final ServiceContext serviceContext;

  public CustomBrandingImages(ExtendedContentService extendedContentService, ResourceLoader resourceLoader,
      AdminConsoleContentUtils contentUtils, ServiceContext serviceContext) {
    this.extendedContentService = extendedContentService;
    this.resourceLoader = resourceLoader;
    this.contentUtils = contentUtils;
    this.serviceContext = serviceContext;
  }
}
