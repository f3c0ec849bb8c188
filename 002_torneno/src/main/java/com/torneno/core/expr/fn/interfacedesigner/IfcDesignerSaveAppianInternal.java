/*
 * Saves interface designer metadata as a freeform rule. eval0 unwraps a variant argument to the
 * metadata dictionary, and doSave validates it, saving only when validation returns no messages;
 * save failures come back as validation messages. saveRule either creates a rule and stamps the
 * new id and a persisted flag into the metadata, or stores a new version of an existing rule,
 * moving it when the folder changed and copying the old role map onto the new version with
 * administrator rights. Both paths then set the metadata version to the current-version constant.
 */
package com.torneno.core.expr.fn.interfacedesigner;

import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.object.AppianObjectRuntimeException;
import com.torneno.exprdesigner.RuleMetadata;
import com.torneno.exprdesigner.RuleMetadataValidation;
import com.torneno.exprdesigner.RuleMetadataValidator;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.rules.util.SystemRulesHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.Approval;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.ContentExpiredException;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.NotLockOwnerException;
import com.torneno.suiteapi.content.exceptions.PendingApprovalException;
import com.torneno.suiteapi.rules.FreeformRule;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Saves the interface in the form of a freeform rule.
 */
public class IfcDesignerSaveAppianInternal extends Function implements Constants {
  public static final String FN_NAME = "interfaceDesignerSave_appian_internal";
  private static final long serialVersionUID = -1959480018806089147L;
  /**
   * Set from the context at the start of each doSave and read by getValidationMessages and by the
   * save-failure message. It is instance state, so every call overwrites it.
   */
  private Locale locale = null;

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, final AppianScriptContext context)
      throws ScriptException {
    check(value, 1);

    Value<?> metadataWrapper = value[0];
    // A variant wrapper is replaced by the Variant itself, which is a Value, so its getValue
    // yields the dictionary underneath.
    if (metadataWrapper.getType() == Type.VARIANT) {
      Variant v = (Variant) metadataWrapper.getValue();
      metadataWrapper = v;
    }

    Dictionary ruleMetadata = (Dictionary) metadataWrapper.getValue();
    return doSave(context, ruleMetadata, context.findServiceMatch(context.getServiceContext(), ContentService.class));
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
  }

  @VisibleForTesting
  Value<Dictionary> doSave(AppianScriptContext context, Dictionary typedMetadata, ContentService contentService) {
    locale = context.getLocale();
    Value<Dictionary> validationMessages = getValidationMessages(typedMetadata, contentService);
    // Saving happens only when validation returned a null dictionary or one with no keys.
    // Otherwise the metadata is returned as it came in, together with the messages.
    if (Type.DICTIONARY.getNull().equals(validationMessages) || validationMessages.getValue().getKeys().length == 0) {
      try {
        typedMetadata = saveRule(context, typedMetadata, contentService);
      }
      // Save failures are reported as validation messages
      catch (AppianRuntimeException e) {
        // A failed save never reaches the assignment, so the returned rule dictionary is the
        // unsaved input. Only AppianRuntimeException is turned into a message; other runtime
        // exceptions thrown while building the rule propagate.
        List<RuleMetadataValidation> msgs = Arrays.asList(new RuleMetadataValidation(e, locale));
        validationMessages = RuleMetadataValidation.asTypedValue(msgs);
      }
    }
    // Runs on every call that gets this far, whether the save ran, succeeded or was skipped by
    // validation.
    SailXrayLoggingData.notifySave();
    Dictionary map = new Dictionary(new String[] { "rule", "validations" },
        new Value[] { Type.DICTIONARY.valueOf(typedMetadata), validationMessages });
    return Type.DICTIONARY.valueOf(map);
  }

  protected Value<Dictionary> getValidationMessages(Dictionary typedMetadata, ContentService contentService) {
    RuleMetadata metadata = new RuleMetadata(typedMetadata);
    RuleMetadataValidator validator = new RuleMetadataValidator(metadata);
    Iterable<RuleMetadataValidation> validations = validator.validate(locale, contentService);
    return RuleMetadataValidation.asTypedValue(validations);
  }

  /**
   * Save the rule
   */
  protected Dictionary saveRule(AppianScriptContext context, Dictionary metadataTv, ContentService contentService) {
    RuleMetadata metadata = new RuleMetadata(metadataTv);
    RuleMetadata.RuleInformation ruleInfo = metadata.getRuleInformation();
    final FreeformRule rule = constructRule(metadata);
    Long ruleId = null;
    try {
      if (ruleInfo.isNewRule()) {
        // A new rule may be turned into a system rule for its folder before create, and the id
        // that create returns is written into the metadata.
        SystemRulesHelper.maybeCreateRuleAsSystemRule(rule, ruleInfo.getFolderId(), contentService);
        ruleId = contentService.create(rule, Content.UNIQUE_FOR_TYPE);
        metadataTv = getUpdatedMetadata(metadataTv, ruleId);
      } else {
        ruleId = rule.getId();
        // Parent and UUID are taken from the stored version the caller edited, so the new version
        // keeps the rule's identity; a folder change is applied afterwards through move.
        Content original = contentService.getVersion(ruleId, rule.getVersionId());
        rule.setParent(original.getParent());
        rule.setUuid(original.getUuid());
        Approval approval = contentService.createVersion(rule, Content.UNIQUE_FOR_TYPE);

        if (!ruleInfo.getFolderId().equals(original.getParent())) {
          contentService.move(ruleId, ruleInfo.getFolderId());
        }
        // Apply the role map of the existing rule to the new version
        ContentRoleMap existingRoleMap = contentService.getRoleMap(ruleId, false);
        Long newRuleId = approval.getId()[0];
        setRoleMap(newRuleId, existingRoleMap);
      }
      // Both branches end here, so the version the caller sees after saving is always the
      // current-version constant.
      metadataTv = updateVersionToLatest(metadataTv, context);
      SystemRulesHelper.maybeExportSystemRule(context.getServiceContext(), ruleId);

    } catch (PrivilegeException e) {
      throw new AppianRuntimeException(ErrorCode.EXPR_DESIGNER_INSUFFICIENT_PRIVILEGES_FOLDER);
    } catch (InvalidContentException e) {
      throw new AppianRuntimeException(e, ErrorCode.KM_INVALID_CONTENT, new Object[] { rule.getId() });
    } catch (NotLockOwnerException e) {
      throw new AppianRuntimeException(ErrorCode.EXPR_DESIGNER_INSUFFICIENT_PRIVILEGES_RULE);
    } catch (PendingApprovalException e) {
      throw new AppianRuntimeException(e, ErrorCode.AUTHZ_INSUFFICIENT_PRIVILEGES, new Object[] { context.getServiceContext().getName() });
    } catch (ContentExpiredException e) {
      throw new AppianRuntimeException(e, ErrorCode.EXPR_DESIGNER_EXPIRED_CONTENT, new Object[] { rule.getId() });
    } catch (StorageLimitException e) {
      throw new AppianRuntimeException(e, ErrorCode.KM_STORAGE_LIMIT);
    } catch (InsufficientNameUniquenessException e) {
      throw new AppianRuntimeException(e, ErrorCode.EXPR_DESIGNER_RULENAME_NOT_UNIQUE, new Object[] { ruleInfo.getName() });
    } catch (DuplicateUuidException e) {
      throw new AppianRuntimeException(e, ErrorCode.EXPR_DESIGNER_NON_UNIQUE_RULE_ID, new Object[] { rule.getUuid() });
    } catch (IllegalRecursionException e) {
      throw new AppianRuntimeException(e, ErrorCode.MOVE_CONTENT_ACTION_ILLEGAL_RECURSION);
    } catch (InvalidVersionException e) {
      throw new AppianRuntimeException(e, ErrorCode.KM_INVALID_VERSION, new Object[] { rule.getVersionId(), ruleInfo.getRuleUuid() });
    } catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.GENERIC_ERROR);
    }
    return metadataTv;
  }

  @VisibleForTesting
  void setRoleMap(Long id, ContentRoleMap roleMap) {
    // An administrator service context is used, so the saving user needs no right to change
    // security. The third argument, 2, is passed on unchanged.
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    ExtendedContentService adminExtendedContentService = (ExtendedContentService) ServiceLocator.getService(adminSc, "extended-content-service");
    try {
      adminExtendedContentService.setRoleMapForAllVersions(id, roleMap, 2);
    } catch (PrivilegeException | InvalidContentException | InvalidUserException e) {
      throw new AppianObjectRuntimeException("Unable to set the role map of the updated interface", e);
    }
  }

  /**
   * Copies name, description, folder, expression, inputs, version, UUID and id from the metadata
   * and tags the rule with the interface editor and the offline flag. For an existing rule,
   * saveRule later replaces parent and UUID with the stored values.
   */
  protected FreeformRule constructRule(RuleMetadata metadata) {
    FreeformRule rule = new FreeformRule();
    RuleMetadata.RuleInformation ruleInformation = metadata.getRuleInformation();
    rule.setName(ruleInformation.getName());
    rule.setDescription(ruleInformation.getDescription());
    rule.setParent(ruleInformation.getFolderId());
    rule.setDefinition(ruleInformation.getExpression());
    rule.setParams(RuleMetadata.RuleInputMetadata.asTypedValue(metadata.getRuleInputs()));
    rule.getAttributes().put("preferredEditor", "interface");
    rule.getAttributes().put("offlineEnabled", ruleInformation.isOfflineEnabled());
    rule.setVersionId(ruleInformation.getVersion());
    rule.setUuid(ruleInformation.getRuleUuid());
    rule.setId(ruleInformation.getRuleId());
    return rule;
  }

  /**
   * Rebuilds the dictionary from parallel key and value lists, setting isPersisted to true and
   * ruleId to the new id. Each is overwritten in place if present and appended otherwise; for
   * example, keys [name, ruleId] become [name, ruleId, isPersisted]. The id is narrowed with
   * intValue, so ids beyond the int range wrap.
   */
  private Dictionary getUpdatedMetadata(Dictionary metadataTv, Long newRuleId) {
    Integer id = newRuleId.intValue();
    List<String> keys = Lists.newArrayList(metadataTv.getFieldKeys());
    List<Object> values = Lists.newArrayList(metadataTv.getFieldStorageValues());

    int persistIdx = keys.indexOf("isPersisted");
    Variant newFlag = new Variant(Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE));
    if (persistIdx == -1) {
      keys.add("isPersisted");
      values.add(newFlag);
    } else {
      values.set(persistIdx, newFlag);
    }

    int idIdx = keys.indexOf("ruleId");
    Variant newValue = new Variant(Type.INTEGER.valueOf(id));
    if (idIdx == -1) {
      keys.add("ruleId");
      values.add(newValue);
    } else {
      values.set(idIdx, newValue);
    }
    return new Dictionary(keys.toArray(new String[0]), values.toArray());
  }

  @SuppressWarnings("unchecked")
  private Dictionary updateVersionToLatest(Dictionary ruleMetadata, AppianScriptContext session) {
    // Update the version to VERSION_CURRENT (dictionaries do not change: a new one is returned).
    int idx = ruleMetadata.getIndex("version");
    // Dictionaries are not changed in place; set returns a new one, so the result has to be
    // reassigned by the caller.
    return ruleMetadata.set(session, idx, Type.INTEGER.valueOf(ContentConstants.VERSION_CURRENT));
  }
}
