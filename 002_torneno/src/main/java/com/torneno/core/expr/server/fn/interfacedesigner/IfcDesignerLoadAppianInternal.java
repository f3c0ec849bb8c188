/*
 * Loads an interface rule's metadata for the designer, addressed by an opaque identifier. eval0
 * reads the opaqueRuleId keyword, which may hold a rule part and a folder part separated by "/".
 * If the rule part equals the designer's default key, it is replaced with a newly minted opaque
 * interface id. getRuleMetadata decodes the identifier and returns either the stored content's
 * metadata or an unsaved FreeformRule placed in the decoded folder. createMetadata wraps that
 * result with the id and a default uiState dictionary. The two service fields are looked up on the
 * first eval0 call and cached, and the private getRuleMetadata relies on them being set.
 */
package com.torneno.core.expr.server.fn.interfacedesigner;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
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

import org.apache.log4j.Logger;

public class IfcDesignerLoadAppianInternal extends Function {
  public static final String FN_NAME = "interfaceDesignerLoad_appian_internal";

  private static final long serialVersionUID = -1959480018806089147L;
  private static final String OPAQUE_RULE_ID = "opaqueRuleId";
  private static final String UI_STATE_KEY = "uiState";
  private static final String ID = "id";
  private static final String RULE = "rule";
  private static final Logger LOG = Logger.getLogger(IfcDesignerLoadAppianInternal.class);
  /**
   * Null until the first eval0 call fills it from the script context; later calls on the same
   * instance reuse the cached service.
   */
  private OpaqueUrlBuilder opaqueUrlBuilder = null;
  private LegacyServiceProvider legacyServiceProvider = null;

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    final String opaqueRuleId;
    final String opaqueFolderId;
    check(value, 1, 2);
    
    if (opaqueUrlBuilder == null) {
      opaqueUrlBuilder = context.findServiceMatch(context.getServiceContext(), OpaqueUrlBuilder.class);
    }

    if (legacyServiceProvider == null) {
       legacyServiceProvider = context.findServiceMatch(context.getServiceContext(), LegacyServiceProvider.class);
     }


    String opaqueRuleIdLocal = null;
    String opaqueFolderIdLocal = null;
    // Each keyword pairs with the value at the same index, and keywords other than opaqueRuleId
    // are ignored. If opaqueRuleId appears more than once, the last occurrence sets the rule part.
    if (keywords != null) {
      for (int i = 0; i < keywords.length; i++) {
        String keyword = keywords[i];
        if (keyword.equals(OPAQUE_RULE_ID)) {
          Record opaqueIdRecord = (Record) value[i].getValue();
          String input = (String) opaqueIdRecord.get("opaqueId");
          // For example, "abc/def" gives rule part "abc" and folder part "def". "abc" alone leaves
          // the folder null, and any segments after the second are ignored.
          String[] split = input.split("/");
          if (split.length > 0) {
            opaqueRuleIdLocal = split[0];
          }
          if (split.length > 1) {
            opaqueFolderIdLocal = split[1];
          }
          // Starting a new interface: a random UUID is wrapped as INTERFACE content at the current
          // version and made opaque. No stored rule matches it later, so getRuleMetadata builds an
          // empty rule for it.
          if (SailApplication.Type.INTERFACE_DESIGNER.getDefaultKey().equals(opaqueRuleIdLocal)) {
            String uuid = UUID.randomUUID().toString();
            ContentUuidWithType ct =
                new ContentUuidWithType(ContentUuidWithType.ContentType.INTERFACE, uuid, ContentConstants.VERSION_CURRENT);
            try {
              opaqueRuleIdLocal = opaqueUrlBuilder.makeContentUuidWithTypeOpaque(ct);
            } catch (Exception e) {
              LOG.error("Unable to create new ID", e);
              // The cause is only logged; the caller sees just this message.
              throw new IllegalArgumentException("Unable to create new Interface Designer ID");
            }
          }
        }
      }
    }

    opaqueRuleId = opaqueRuleIdLocal;
    opaqueFolderId = opaqueFolderIdLocal;

    // Reached when the keyword was absent, or when keywords is null.
    if (opaqueRuleId == null) {
      throw new IllegalArgumentException("Missing required argument " + OPAQUE_RULE_ID);
    }

    return createMetadata(getRuleMetadata(opaqueRuleId, opaqueFolderId), opaqueRuleId);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Positional calls are rejected; only the keyword form reaches eval0.
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
  }

  @SuppressWarnings("unchecked")
  private Value<Dictionary> getRuleMetadata(String opaqueRuleId, String opaqueFolderId) {
    ContentUuidWithType ruleId;
    try {
      // Any decoding failure surfaces as the invalid-rule-identifier error, with the cause only
      // logged.
      ruleId = opaqueUrlBuilder.makeContentUuidWithTypeTransparent(opaqueRuleId);
    } catch (Exception e) {
      LOG.warn(e);
      throw new AppianRuntimeException(ErrorCode.EXPR_DESIGNER_INVALID_URL_RULE_IDENTIFIER);
    }

    // A well-formed identifier for any other content type is refused with the same error.
    if (ruleId.getContentType() != ContentUuidWithType.ContentType.INTERFACE) {
      throw new AppianRuntimeException(ErrorCode.EXPR_DESIGNER_INVALID_URL_RULE_IDENTIFIER);
    }

    // For an existing rule, the content id comes from the repository and the version comes from
    // the identifier itself.
    Rule rule = RuleRepository.getRuleByUUID(ruleId.getContentUuid());
    if (rule != null) {
      Long contentId = rule.getContentId();
      Integer versionId = ruleId.getVersionId();

      ContentService service = legacyServiceProvider.getContentService();
      return getRuleMetadata(service, contentId, versionId);
    }

    Long folderId = null;
    // The folder part is decoded only when present; a bad folder part gets its own
    // folder-identifier error.
    if (!Strings.isNullOrEmpty(opaqueFolderId)) {
      try {
        folderId = opaqueUrlBuilder.makeContentUrlTransparent(opaqueFolderId).contentId;
      } catch (Exception e) {
        LOG.warn(e);
        throw new AppianRuntimeException(e, ErrorCode.EXPR_DESIGNER_INVALID_URL_FOLDER_IDENTIFIER);
      }
    }
    // No stored rule exists, so an unsaved rule is built from the decoded UUID at the current
    // version. It is parented to the folder when one was given.
    final FreeformRule empty = new FreeformRule();

    empty.setUuid(ruleId.getContentUuid());
    empty.setVersionId(ContentConstants.VERSION_CURRENT);
    if (folderId != null) {
      empty.setParent(folderId);
    }

    // The second argument is false here, where the stored-rule path passes its read-only flag.
    final TypedRuleMetadata ruleMeta = new TypedRuleMetadata(empty, false, false);
    return ruleMeta.asDictionary();
  }

  public Value<Dictionary> getRuleMetadata(ContentService service, Long contentId, Integer versionId) {
    try {
      Content ruleContent = service.getVersion(contentId, versionId);

      // Read-only is the negation of the caller's edit permission on the content. Any
      // AppianException from either service call becomes the invalid-rule-identifier error.
      final Boolean readOnly = !service.canEdit(contentId);

      final TypedRuleMetadata ruleMeta = new TypedRuleMetadata(ruleContent, readOnly, true);
      return ruleMeta.asDictionary();
    } catch (AppianException e) {
      LOG.warn(e);
      throw new AppianRuntimeException(e, ErrorCode.EXPR_DESIGNER_INVALID_URL_RULE_IDENTIFIER);
    }

  }

  @VisibleForTesting
  public Value<Dictionary> createMetadata(Value<Dictionary> ruleMetadata, String opaqueRuleId) {
    // Keys and values are kept in parallel lists and must be added in step. The result is {id,
    // rule, uiState}.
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

    // These stay null lists when the metadata has no inputs.
    Value<String[]> defaultInputs = Type.LIST_OF_STRING.nullValue();
    Value<Variant[]> defaultInputsVariant = Type.LIST_OF_VARIANT.nullValue();

    if (ruleMetadata != null) {
      final Dictionary ruleMetaValue = ruleMetadata.getValue();
      if (ruleMetaValue != null) {
        final Value<Dictionary[]> inputsValue = ruleMetaValue.getValue("inputs");
        // With three inputs, defaultInputs becomes ["", "", ""] and defaultInputsVariant becomes
        // three null variants, one per input.
        if (!Value.isNull(inputsValue)) {
          Dictionary[] inputDictionaries = inputsValue.getValue();
          final String[] defaultInputValues = new String[inputDictionaries.length];
          Arrays.fill(defaultInputValues, "");
          defaultInputs = Type.LIST_OF_STRING.valueOf(defaultInputValues);

          final Variant[] defaultInputVariantValues = new Variant[inputDictionaries.length];
          Arrays.fill(defaultInputVariantValues, Type.VARIANT.nullOf());
          defaultInputsVariant = Type.LIST_OF_VARIANT.valueOf(defaultInputVariantValues);
        }
      }
    }

    attributes.add(UI_STATE_KEY);

    // Names and values are matched by position, so reordering one array without the other
    // mislabels state. defaultInputs feeds both lastInputErrors and dataPaneState.
    String[] uiStateAttrs = {"liveViewState", "dialog", "lastValidExpression", "isDirty", "lastEvaluatedInputs",
        "lastInputErrors", "dataPaneState", "runProfiler"};
    Value[] uiStateValues = {Type.DICTIONARY.getNull(),
          Type.DICTIONARY.getNull(),
          Type.STRING.nullValue(),
          Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE),
          defaultInputsVariant,
          defaultInputs,
          defaultInputs,
          Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE)};
    values.add(Type.DICTIONARY.valueOf(new Dictionary(uiStateAttrs, uiStateValues)));

    return Type.DICTIONARY.valueOf(new Dictionary(attributes.toArray(new String[0]), values.toArray(new Value[0])));
  }
}
