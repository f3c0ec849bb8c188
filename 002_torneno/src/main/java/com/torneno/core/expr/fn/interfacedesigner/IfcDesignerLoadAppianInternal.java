/*
 * Builds the starting state the interface designer loads for a rule. An opaque id record taken
 * from the keyword arguments is split on "/" into a rule id and an optional folder id, and the
 * designer's default key is swapped for a freshly generated opaque interface id. getRuleMetadata
 * decodes the opaque id: a stored rule yields its requested version and edit rights, and an
 * unknown one yields an empty freeform rule placed in the given folder. createMetadata then wraps
 * that metadata with the id and a default UI state dictionary.
 */
package com.torneno.core.expr.fn.interfacedesigner;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.record.ui.ContentUuidWithType;
import com.torneno.record.ui.OpaqueUrlBuilder;
import com.torneno.sailapp.SailApplication;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.FreeformRule;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.torneno.core.expr.exceptions.ScriptException;

import org.apache.log4j.Logger;

/**
 * Handles the load operation in the interfaceDesignerLoad function.
 */
public class IfcDesignerLoadAppianInternal extends Function  {

  public static final String FN_NAME = "interfaceDesignerLoad_appian_internal";
  private final static String ID = "id";
  private static final long serialVersionUID = -1959480018806089147L;

  private static final String OPAQUE_RULE_ID = "opaqueRuleId";
  private static final String UI_STATE_KEY = "uiState";
  private static final String RULE = "rule";
  private static final Logger LOG = Logger.getLogger(IfcDesignerLoadAppianInternal.class);
  /**
   * Looked up from the context on the first eval0 call and kept in the instance, so later calls
   * reuse the service found first.
   */
  private OpaqueUrlBuilder opaqueUrlBuilder = null;


  private LegacyServiceProvider legacyServiceProvider = null;

  public IfcDesignerLoadAppianInternal() {}

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
    String opaqueRuleId = null;
    String opaqueFolderId = null;
    check(value, 1, 2);

    if (opaqueUrlBuilder == null) {
      opaqueUrlBuilder = context.findServiceMatch(context.getServiceContext(), OpaqueUrlBuilder.class);
    }

    if (legacyServiceProvider == null) {
      legacyServiceProvider = context.findServiceMatch(context.getServiceContext(), LegacyServiceProvider.class);
    }

    if (keywords != null) {
      // Each keyword pairs by position with value[foo]. Only the opaqueRuleId keyword is acted on,
      // and if it appears twice the later one wins.
      for (int foo = 0; foo < keywords.length; foo++) {
        String keyword = keywords[foo];
        if (keyword.equals(OPAQUE_RULE_ID)) {
          Record ifcDesignerId = (Record) value[foo].getValue();
          String input = (String) ifcDesignerId.get("opaqueId");
          // For example, "abc/def" gives rule id "abc" and folder id "def". "abc" alone leaves the
          // folder id null, and any segments after the second are ignored.
          String[] split = input.split("/");
          if (split.length > 0) {
            opaqueRuleId = split[0];
          }
          if (split.length > 1) {
            opaqueFolderId = split[1];
          }
          // The default key stands for a brand-new interface. A random UUID at the current version
          // is made opaque, so the rest of the load treats it as a rule that has not been stored
          // yet; the folder id from the split is kept.
          if (SailApplication.Type.INTERFACE_DESIGNER.getDefaultKey().equals(opaqueRuleId)) {
            String uuid = UUID.randomUUID().toString();
            ContentUuidWithType contentid = new ContentUuidWithType(ContentUuidWithType.ContentType.INTERFACE, uuid,
                ContentConstants.VERSION_CURRENT);
            try {
              opaqueRuleId = opaqueUrlBuilder.makeContentUuidWithTypeOpaque(contentid);
            } catch (Exception e) {
              LOG.error("Unable to create new ID", e);
              // The cause is only logged; it is not attached to the thrown exception.
              throw new IllegalArgumentException("Unable to create new Interface Designer ID");
            }
          }
        }
      }
    }

    // Reached when keywords is null or no opaqueRuleId keyword was passed.
    if (opaqueRuleId == null) {
      throw new IllegalArgumentException("Missing required argument " + OPAQUE_RULE_ID);
    }

    return createMetadata(getRuleMetadata(opaqueRuleId, opaqueFolderId), opaqueRuleId);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Calls that use positional arguments are rejected; the function works only through eval0 with
    // keywords.
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
  }

  private Value<Dictionary> getRuleMetadata(String opaqueRuleId, String opaqueFolderId) {
    ContentUuidWithType ruleId;
    try {
      // Both an undecodable id and a decoded id of a type other than interface are reported as the
      // same invalid rule identifier error.
      ruleId = opaqueUrlBuilder.makeContentUuidWithTypeTransparent(opaqueRuleId);
    } catch (Exception e) {
      LOG.warn(e);
      throw new AppianRuntimeException(ErrorCode.EXPR_DESIGNER_INVALID_URL_RULE_IDENTIFIER);
    }
    if (ruleId.getContentType() != ContentUuidWithType.ContentType.INTERFACE) {
      throw new AppianRuntimeException(ErrorCode.EXPR_DESIGNER_INVALID_URL_RULE_IDENTIFIER);
    }
    // A null result means no stored rule has this UUID, which is the case for a newly generated
    // id.
    Rule rule = RuleRepository.getRuleByUUID(ruleId.getContentUuid());
    if (rule != null) {
      Long contentId = rule.getContentId();
      // The version comes from the opaque id, not from the rule, so an id that encodes an older
      // version loads that version.
      Integer versionId = ruleId.getVersionId();
      ContentService service = legacyServiceProvider.getContentService();
      return getRuleMetadata(service, contentId, versionId);
    } else {
      Long folderId = null;
      // The folder id is decoded only when one was given. A decoding failure is reported as an
      // invalid folder identifier, with the cause kept.
      if (!Strings.isNullOrEmpty(opaqueFolderId)) {
        try {
          folderId = opaqueUrlBuilder.makeContentUrlTransparent(opaqueFolderId).contentId;
        } catch (Exception e) {
          LOG.warn(e);
          throw new AppianRuntimeException(e, ErrorCode.EXPR_DESIGNER_INVALID_URL_FOLDER_IDENTIFIER);
        }
      }
      FreeformRule empty = new FreeformRule();
      empty.setUuid(ruleId.getContentUuid());
      empty.setVersionId(ContentConstants.VERSION_CURRENT);
      if (folderId != null) {
        empty.setParent(folderId);
      }
      // This branch passes false and false, while the stored-rule overload passes the edit check
      // result and true.
      TypedRuleMetadata ruleMeta = new TypedRuleMetadata(empty, false, false);
      return ruleMeta.asDictionary();
    }
  }

  /**
   * Reads the requested version and marks it read-only when the current user cannot edit the
   * content. An AppianException from either service call becomes an invalid rule identifier error.
   */
  public Value<Dictionary> getRuleMetadata(ContentService service, Long contentId, Integer versionId) {
    try {
      Content ruleContent = service.getVersion(contentId, versionId);
      Boolean readOnly = !service.canEdit(contentId);
      TypedRuleMetadata ruleMeta = new TypedRuleMetadata(ruleContent, readOnly, true);
      return ruleMeta.asDictionary();
    } catch (AppianException e) {
      LOG.warn(e);
      throw new AppianRuntimeException(e, ErrorCode.EXPR_DESIGNER_INVALID_URL_RULE_IDENTIFIER);
    }
  }

  @SuppressWarnings("unchecked")
  @VisibleForTesting
  public Value<Dictionary> createMetadata(Value<Dictionary> ruleMetadata, String opaqueRuleId) {
    // The attributes and values lists stay parallel: index 0 is the id, 1 is the rule, and 2 is
    // the UI state.
    List<String> attributes = Lists.newArrayList();
    List<Value> values = Lists.newArrayList();

    attributes.add(ID);
    values.add(Type.STRING.valueOf(opaqueRuleId));

    attributes.add(RULE);
    if (ruleMetadata != null) {
      values.add(ruleMetadata);
    } else {
      values.add(Type.DICTIONARY.getNull());
    }

    // Both input lists stay null unless the metadata holds a non-null "inputs" array. In that case
    // they get one entry per input; for example, three inputs give ["", "", ""] and three null
    // variants.
    Value<String[]> defaultInputs = Type.LIST_OF_STRING.nullValue();
    Value<Variant[]> defaultInputsVariant = Type.LIST_OF_VARIANT.nullValue();
    if (ruleMetadata != null) {
      Dictionary ruleMetaValue = ruleMetadata.getValue();
      if (ruleMetaValue != null) {
        Value<Dictionary[]> inputsValue = ruleMetaValue.getValue("inputs");
        if (!Value.isNull(inputsValue)) {
          Dictionary[] inputDictionaries = inputsValue.getValue();
          String[] defaultInputValues = new String[inputDictionaries.length];
          Arrays.fill(defaultInputValues, "");
          defaultInputs = Type.LIST_OF_STRING.valueOf(defaultInputValues);
          Variant[] defaultInputVariantValues = new Variant[inputDictionaries.length];
          Arrays.fill(defaultInputVariantValues, Type.VARIANT.nullOf());
          defaultInputsVariant = Type.LIST_OF_VARIANT.valueOf(defaultInputVariantValues);
        }
      }
    }

    attributes.add(UI_STATE_KEY);
    // The two arrays pair by position. lastEvaluatedInputs gets the variant list, and
    // lastInputErrors and dataPaneState share the string list, so an edit to one array needs the
    // matching edit to the other.
    String[] uiStateAttrs = new String[] { "liveViewState", "dialog", "lastValidExpression", "isDirty", "lastEvaluatedInputs",
        "lastInputErrors", "dataPaneState", "runProfiler" };
    Value[] uiStateValues = new Value[] { Type.DICTIONARY.getNull(), Type.DICTIONARY.getNull(), Type.STRING.nullValue(),
        Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE), defaultInputsVariant, defaultInputs, defaultInputs, Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE) };
    values.add(Type.DICTIONARY.valueOf(new Dictionary(uiStateAttrs, uiStateValues)));

    return Type.DICTIONARY.valueOf(new Dictionary(attributes.toArray(new String[0]), values.toArray(new Value[0])));
  }



}
