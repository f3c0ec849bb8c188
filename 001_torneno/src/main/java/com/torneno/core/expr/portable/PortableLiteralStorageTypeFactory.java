/*
 * Declares the factory that builds literal reference objects for record types, record actions,
 * user filters, record fields, relationships, search results, portals, portal pages, sites, site
 * pages and control panels. Each kind has a method that returns the bare reference and another
 * that returns it wrapped in a Value. The wrapped variants for record fields, relationships and
 * search results can take an AppianScriptContext, which no bare-reference method takes.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.ControlPanelReference;
import com.torneno.core.data.PortalPageReference;
import com.torneno.core.data.PortalReference;
import com.torneno.core.data.RecordAction;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.data.RecordSearchResult;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.data.SitePageReference;
import com.torneno.core.data.SiteReference;
import com.torneno.core.data.UserFilter;
import com.torneno.core.expr.AppianScriptContext;

import java.util.List;

/**
 * Factory methods to create literal storage objects and their {@code Value}s.
 */
public interface PortableLiteralStorageTypeFactory {

  /**
   * A record type reference can be built from the uuid string or, through the next overload, from
   * the numeric id.
   */
  RecordTypeReference createRecordTypeReference(String uuid);

  RecordTypeReference createRecordTypeReference(Long id);

  /**
   * Unlike the other wrapped variants, this one lacks the AsValue suffix and takes only the record
   * type uuid.
   */
  Value<RecordTypeReference> createRecordTypeValue(String recordTypeUuid);

  RecordAction createRecordAction(String uuid, String recordTypeUuid);

  Value<RecordAction> createRecordActionAsValue(String uuid, String recordTypeUuid);

  UserFilter createUserFilter(String uuid, String recordTypeUuid);

  Value<UserFilter> createUserFilterAsValue(String uuid, String recordTypeUuid);

  RecordField createRecordField(String uuid, String recordTypeUuid, List<String> relationshipPath);

  Value<RecordField> createRecordFieldAsValue(String uuid, String recordTypeUuid, List<String> relationshipPath);

  /**
   * This overload also takes an AppianScriptContext. Record fields are the only kind that offers
   * Value creation both with and without a context.
   */
  Value<RecordField> createRecordFieldAsValue(String uuid, String recordTypeUuid, List<String> relationshipPath, AppianScriptContext asc);

  RecordRelationshipReference createRecordRelationship(String uuid, String recordTypeUuid, List<String> relationshipPath);

  Value<RecordRelationshipReference> createRecordRelationshipAsValue(String uuid, String recordTypeUuid, List<String> relationshipPath, AppianScriptContext asc);

  /**
   * A search result carries the query text and query type as well as a uuid and a relationship
   * path.
   */
  RecordSearchResult createRecordSearchResult(String query, String queryType, String uuid, List<String> relationshipPath);

  Value<RecordSearchResult> createRecordSearchResultAsValue(String query, String queryType, String uuid, List<String> relationshipPath, AppianScriptContext asc);

  Value<PortalReference> createPortalReferenceAsValue(String portalUuid);

  PortalReference createPortalReference(String portalUuid);

  Value<PortalPageReference> createPortalPageReferenceAsValue(String portalUuid, String pageUuid);

  PortalPageReference createPortalPageReference(String portalUuid, String pageUuid);

  Value<SiteReference> createSiteReferenceAsValue(String siteUuid);

  SiteReference createSiteReference(String siteUuid);

  Value<SitePageReference> createSitePageReferenceAsValue(String siteUuid, String pageUuid);

  SitePageReference createSitePageReference(String siteUuid, String pageUuid);

  Value<ControlPanelReference> createControlPanelReferenceAsValue(String controlPanelUuid);

  ControlPanelReference createControlPanelReference(String controlPanelUuid);
}
