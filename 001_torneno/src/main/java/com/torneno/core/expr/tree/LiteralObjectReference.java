/*
 * Defines an abstract expression tree node for literal object references that carry a uuid. It
 * also holds the URN prefixes and property keys used to recognise stored forms by their string
 * prefix. Subclasses supply the id, the stored forms and the metric key. This class supplies copy
 * constructors that keep the uuid, visitor dispatch, a default refusal of construction, and static
 * helpers that escape names and classify stored-form strings.
 */
package com.torneno.core.expr.tree;

import com.torneno.common.monitoring.LiteralObjectReferenceCounter;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianUrn;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

public abstract class LiteralObjectReference extends Tree implements AppianUrn {

  /**
   * Each prefix is built by createLiteralReferenceString, so this one reads
   * "urn:appian:record-type:v1:". The static predicates below match stored forms against these
   * prefixes with startsWith.
   */
  public static final String RECORD_REFERENCE_PREFIX = createLiteralReferenceString("record-type:v1:");

  public static final String RECORD_ACTION_PREFIX = createLiteralReferenceString("record-action:v1:");
  public static final String RECORD_ACTION_PROPERTY_KEY = "actions";

  public static final String USER_FILTER_PREFIX = createLiteralReferenceString("user-filter:v1:");
  public static final String USER_FILTER_PROPERTY_KEY = "filters";

  public static final String RECORD_FIELD_PREFIX = createLiteralReferenceString("record-field:v1:");
  public static final String RECORD_FIELD_PROPERTY_KEY = "fields";
  public static final String RECORD_FIELD_UI_PROPERTY_KEY = "ui";
  public static final String RECORD_FIELD_UI_INPUT = "input";
  public static final String RECORD_FIELD_UI_READONLY = "readOnly";
  public static final String RECORD_FIELD_PROPERTIES_PROPERTY_KEY = "properties";
  public static final String RECORD_FIELD_PROPERTIES_DISPLAY_NAME = "displayName";
  public static final String RECORD_FIELD_PROPERTIES_DESCRIPTION = "description";

  public static final String RECORD_SEARCH_RESULTS_PROPERTY_KEY = "searchResults";
  public static final String RECORD_SEARCH_RESULTS_ALL_SEARCH_FIELDS_PROPERTY_KEY = "allSearchFields";

  public static final String RECORD_RELATIONSHIP_PREFIX = createLiteralReferenceString("record-relationship:v1:");
  public static final String RECORD_RELATIONSHIP_PROPERTY_KEY = "relationships";

  public static final String RECORD_FIELD_METADATA_PREFIX = createLiteralReferenceString("record-field-metadata:v1:");
  public static final String RECORD_FIELD_PROPERTIES_PREFIX = createLiteralReferenceString("record-field-properties:v1:");
  public static final String RECORD_SEARCH_RESULTS_PREFIX = createLiteralReferenceString("record-search-results:v1:");


  public static final String PORTAL_REFERENCE_PREFIX = createLiteralReferenceString("portal:v1:");
  public static final String PORTAL_PAGE_REFERENCE_PREFIX = createLiteralReferenceString("portal-page:v1:");
  public static final String PAGE_PROPERTY_KEY = "pages";

  public static final String TRANSLATION_STRING_PREFIX = createLiteralReferenceString("translation-string:v1:");

  public static final String TRANSLATION_VARIABLE_PREFIX = createLiteralReferenceString("translation-variable:v1:");
  public static final String TRANSLATION_VARIABLE_PROPERTY_KEY = "translationvariables";

  public static final String SITE_REFERENCE_PREFIX = createLiteralReferenceString("site:v1:");
  public static final String SITE_PAGE_REFERENCE_PREFIX = createLiteralReferenceString("site-page:v1:");

  public static final String CONTROL_PANEL_PREFIX = createLiteralReferenceString("control-panel:v1:");
  public static final String CONTROL_PANEL_INTERFACE_TYPE_PREFIX = createLiteralReferenceString("control-panel-interface-type:v1:");
  public static final String INTERFACE_TYPE_PROPERTY_KEY = "interfaceTypes";

  /**
   * Set once by every constructor. The copy constructors take it from the source node, so a recast
   * or re-childed node keeps the same uuid.
   */
  private final String uuid;

  public LiteralObjectReference(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree[] body, String uuid) {
    super(lexicalEvalPath, lexicalContext, source, body);
    this.uuid = uuid;
  }

  /**
   * Runs during static initialization of the prefix constants above. It only concatenates and does
   * no validation.
   */
  private static String createLiteralReferenceString(String ending) {
    return "urn:appian:" + ending;
  }

  protected LiteralObjectReference(LiteralObjectReference copy, Type castType) {
    super(copy, castType);
    this.uuid = copy.uuid;
  }

  protected LiteralObjectReference(LiteralObjectReference copy, Tree[] body) {
    super(copy, body);
    this.uuid = copy.uuid;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }

  public abstract Id asId();

  public abstract String asStoredForm();

  public abstract String asStoredFormWithoutValidation();

  /**
   * By default a reference cannot be invoked: allowsConstruction returns false and buildInvocation
   * throws UnsupportedOperationException. A subclass that allows construction needs to override
   * both together.
   */
  public boolean allowsConstruction() {
    return false;
  }

  public Tree buildInvocation(Args args) {
    throw new UnsupportedOperationException();
  }

  public boolean isRecordMapKey() {
    return false;
  }

  public abstract String getMetricKey();

  /**
   * Doubles each single quote and each dot, so "a.b's" becomes "a..b''s". A null name yields an
   * empty string rather than throwing.
   */
  public static String escapeName(String literalReferenceName) {
    return literalReferenceName == null ? "" : literalReferenceName.replace("'", "''").replace(".", "..");
  }

  /**
   * Reverses escapeName in the same order, so "a..b''s" gives back "a.b's". A null input also
   * returns "", so null does not survive a round trip.
   */
  public static String unescapeName(String literalReferenceName) {
    return literalReferenceName == null ? "" : literalReferenceName.replace("''", "'").replace("..", ".");
  }

  /**
   * This is a prefix test only. A null storedForm throws NullPointerException here, as it does in
   * the other stored-form predicates.
   */
  public static boolean isStoredFormRecordFieldOrRelationshipReference(String storedForm) {
    return storedForm.startsWith(LiteralObjectReference.RECORD_FIELD_PREFIX) ||
        storedForm.startsWith(LiteralObjectReference.RECORD_RELATIONSHIP_PREFIX);
  }

  public static boolean isRecordSearchResult(String storedForm) {
    return storedForm.startsWith(LiteralObjectReference.RECORD_SEARCH_RESULTS_PREFIX);
  }

  public static boolean isIdLiteralObjectReference(Id id) {
    return id.getDomain().supportsLiteralObjectReference();
  }

  /**
   * Only record field, record relationship, translation variable and record search result stored
   * forms pass. Record type, action, portal, site and the other prefixes return false.
   */
  public static boolean isValidAsKeywordArgument(String storedForm) {
    return storedForm.startsWith(LiteralObjectReference.RECORD_FIELD_PREFIX)
        || storedForm.startsWith(LiteralObjectReference.RECORD_RELATIONSHIP_PREFIX)
        || storedForm.startsWith(LiteralObjectReference.TRANSLATION_VARIABLE_PREFIX)
        || storedForm.startsWith(LiteralObjectReference.RECORD_SEARCH_RESULTS_PREFIX);
  }

  /**
   * A null counter is skipped without error, so callers without monitoring can pass null.
   */
  public void incrementObjectCount(LiteralObjectReferenceType referenceType, LiteralObjectReferenceCounter counter) {
    if (counter != null) {
      counter.incrementReferenceCount(referenceType);
    }
  }

}
