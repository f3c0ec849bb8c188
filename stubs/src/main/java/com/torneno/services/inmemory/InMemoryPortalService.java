package com.torneno.services.inmemory;

import com.torneno.suiteapi.common.exceptions.InvalidPageException;
import com.torneno.suiteapi.portal.AdministrationService;
import com.torneno.suiteapi.portal.BackendTimeZoneSimple;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.suiteapi.portal.NavigationButton;
import com.torneno.suiteapi.portal.NavigationService;
import com.torneno.suiteapi.portal.Page;
import com.torneno.suiteapi.portal.PageRoleMap;
import com.torneno.suiteapi.portal.PageService;
import com.torneno.suiteapi.portal.Portlet;
import com.torneno.suiteapi.portal.PortletService;
import com.torneno.suiteapi.portal.SiteTimeZoneSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * The portal, held in memory: its pages (a system page is one with a uuid) with their role maps
 * and portlets, the portlets, the navigation tabs, the time zones it was given and the site's time
 * zone settings. A page is published and approved as soon as it is asked to be.
 */
public class InMemoryPortalService implements AdministrationService, PageService, PortletService, NavigationService,
    GlobalizationService {
  private final AtomicLong lastId = new AtomicLong();
  private final Map<Long, Page> pages = new ConcurrentHashMap<Long, Page>();
  private final Map<Long, PageRoleMap> roleMaps = new ConcurrentHashMap<Long, PageRoleMap>();
  private final Map<Long, Portlet> portlets = new ConcurrentHashMap<Long, Portlet>();
  private final Map<String, BackendTimeZoneSimple> timeZones = new ConcurrentHashMap<String, BackendTimeZoneSimple>();
  private volatile NavigationButton[] navigationButtons = new NavigationButton[0];
  private volatile SiteTimeZoneSettings siteTimeZoneSettings = new SiteTimeZoneSettings();

  @Override
  public Long getSystemPageId(String uuid) {
    for (Page page : pages.values()) {
      if (uuid != null && uuid.equals(page.getUuid())) {
        return page.getId();
      }
    }
    return null;
  }

  @Override
  public Long createPage(Page page) {
    page.setId(lastId.incrementAndGet());
    pages.put(page.getId(), page);
    return page.getId();
  }

  @Override
  public Page getPage(Long pageId) throws InvalidPageException {
    Page page = pageId == null ? null : pages.get(pageId);
    if (page == null) {
      throw new InvalidPageException("No page has the id " + pageId);
    }
    return page;
  }

  @Override
  public void deletePage(Long pageId) throws InvalidPageException {
    getPage(pageId);
    pages.remove(pageId);
    roleMaps.remove(pageId);
  }

  @Override
  public void setRoleMapForPage(Long pageId, PageRoleMap roleMap) throws InvalidPageException {
    getPage(pageId);
    roleMaps.put(pageId, roleMap);
  }

  @Override
  public void publishDraft(Long pageId) throws InvalidPageException {
    getPage(pageId);
  }

  @Override
  public void approveDraft(Long pageId) throws InvalidPageException {
    getPage(pageId);
  }

  /**
   * The page gets the zones up to the one asked for; an index past the end of the zone puts the
   * portlet last.
   */
  @Override
  public synchronized void addPortlet(Long pageId, Long portletId, Integer zone, int index) throws InvalidPageException {
    Page page = getPage(pageId);
    Portlet[][] zones = page.getPortlets() == null ? new Portlet[0][] : page.getPortlets();
    if (zones.length <= zone) {
      zones = Arrays.copyOf(zones, zone + 1);
    }
    List<Portlet> inZone = new ArrayList<Portlet>(zones[zone] == null ? new ArrayList<Portlet>() : Arrays.asList(zones[zone]));
    inZone.add(Math.min(index, inZone.size()), portlets.get(portletId));
    zones[zone] = inZone.toArray(new Portlet[inZone.size()]);
    page.setPortlets(zones);
  }

  @Override
  public Long createPortlet(Portlet portlet) {
    portlet.setId(lastId.incrementAndGet());
    portlets.put(portlet.getId(), portlet);
    return portlet.getId();
  }

  @Override
  public NavigationButton[] getAllNavigationButtons() {
    return navigationButtons.clone();
  }

  @Override
  public void updateNavigationButtons(NavigationButton[] buttons) {
    navigationButtons = buttons.clone();
  }

  @Override
  public void setTimeZone(BackendTimeZoneSimple timeZone) {
    timeZones.put(timeZone.getId(), timeZone);
  }

  @Override
  public SiteTimeZoneSettings getSiteTimeZoneSettings() {
    return siteTimeZoneSettings;
  }

  @Override
  public void setSiteTimeZoneSettings(SiteTimeZoneSettings siteTimeZoneSettings) {
    this.siteTimeZoneSettings = siteTimeZoneSettings;
  }
}
