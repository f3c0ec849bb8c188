package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.exceptions.InvalidPageException;

/**
 * The pages of the portal: created as drafts, published, approved, and filled with portlets.
 */
public interface PageService {
  /**
   * Stores a new page and returns its id.
   */
  Long createPage(Page page);

  Page getPage(Long pageId) throws InvalidPageException;

  void deletePage(Long pageId) throws InvalidPageException;

  /**
   * Replaces who holds which role on the page.
   */
  void setRoleMapForPage(Long pageId, PageRoleMap roleMap) throws InvalidPageException;

  /**
   * Makes the draft of the page the one its viewers see, pending approval.
   */
  void publishDraft(Long pageId) throws InvalidPageException;

  void approveDraft(Long pageId) throws InvalidPageException;

  /**
   * Places the portlet on the page, in the zone at the index.
   */
  void addPortlet(Long pageId, Long portletId, Integer zone, int index) throws InvalidPageException;
}
