/*
 * Describes a site and the pages it contains, built through the nested Builder. Pages are supplied
 * as factories that the SiteData constructor calls with the new instance, so each page object can
 * hold a link back to its site. The resulting pages are indexed by page UUID for lookup.
 */
package com.torneno.core.data;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class SiteData implements PageContainerData {

  private final String name;
  private final boolean isValid;
  private final String siteUrl;
  private final String siteUrlStub;
  private final String uuid;
  private final Map<String, SitePageData> pages;
  private final int pageCount;
  private final String description;

  private SiteData(Builder builder) {
    this.name = builder.name;
    this.isValid = builder.isValid;
    this.siteUrl = builder.siteUrl;
    this.siteUrlStub = builder.siteUrlStub;
    this.uuid = builder.uuid;
    // Runs while this object is still under construction: name, validity, URLs and uuid are
    // already set, but pages, pageCount and description are not, so a factory must not read them.
    // Two pages with the same UUID make Collectors.toMap throw IllegalStateException.
    this.pages = builder.pageDataFactories.stream()
        .map(factory -> factory.buildWithSiteData(this))
        .collect(Collectors.toMap(SitePageData::getPageUuid, Function.identity()));
    // Counts distinct UUIDs, which equals the number of factories because duplicates fail above.
    this.pageCount = pages.size();
    this.description = builder.description;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  public String getSiteUrl() {
    return siteUrl;
  }

  @Override
  public boolean isValid() {
    return isValid;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public String getSiteUrlStub() {
    return siteUrlStub;
  }

  /**
   * A view of the map's values, so iteration order follows the map rather than the factory list.
   */
  public Collection<SitePageData> getPages() {
    return pages.values();
  }

  public SitePageData getPage(String pageUuid) {
    return pages.get(pageUuid);
  }

  public int getPageCount() {
    return pageCount;
  }

  @Override
  public DataForUrl getDataForUrl() {
    return new DataForUrl(getPageCount(), getSiteUrl());
  }

  public String getDescription() {
    return this.description;
  }

  @FunctionalInterface
  public static interface PageDataFactory {
    public SitePageData buildWithSiteData(SiteData siteData);
  }

  public static final class Builder {
    /**
     * The defaults give a valid site with no pages; invalid() is the only way to clear validity.
     */
    private List<PageDataFactory> pageDataFactories = Collections.emptyList();
    private boolean isValid = true;
    private String name;
    private String siteUrl;
    private String siteUrlStub;
    private String uuid;
    private String description;

    public SiteData build() {
      return new SiteData(this);
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder siteUrl(String siteUrl) {
      this.siteUrl = siteUrl;
      return this;
    }

    public Builder siteUrlStub(String siteUrlStub) {
      this.siteUrlStub = siteUrlStub;
      return this;
    }

    public Builder invalid() {
      isValid = false;
      return this;
    }

    public Builder siteUuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder pages(List<PageDataFactory> pageDataFactories) {
      this.pageDataFactories = pageDataFactories;
      return this;
    }

    public Builder description(String description) {
      this.description = description;
      return this;
    }
  }
}
