/*
 * Validates and saves interface rule metadata sent by the designer. eval0 unwraps the single
 * argument into a Dictionary and hands it to doSave with the context's ContentService. doSave runs
 * the validator first and attempts saveRule only when validation returns nothing. A save failure
 * raised as AppianRuntimeException becomes a single validation message, so the caller always
 * receives {rule, validations}. saveRule either creates a new rule and records its id, or writes a
 * new version of an existing one, moving it and reapplying its role map; both paths then reset the
 * version to current. The locale field is set by doSave and read during validation, so doSave must
 * run before getValidationMessages.
 */
package com.torneno.core.expr.server.fn.interfacedesigner;

import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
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

public class IfcDesignerSaveAppianInternal extends Function implements Constants {
  public static final String FN_NAME = "interfaceDesignerSave_appian_internal";

  private static final long serialVersionUID = -1959480018806089147L;
  /**
   * Set from the context at the start of each doSave and shared with getValidationMessages and the
   * save-error message.
   */
  private Locale locale = null;

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    check(value, 1);
    Value<?> metadataWrapper = value[0];
    // The argument may arrive wrapped in a Variant; one layer is unwrapped before the cast.
    if (metadataWrapper.getType() == Type.VARIANT) {
      metadataWrapper = (Variant) metadataWrapper.getValue();
    }
    Dictionary ruleMetadata = (Dictionary) metadataWrapper.getValue();
    return doSave(context, ruleMetadata, context.findServiceMatch(context.getServiceContext(), ContentService.class));
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Positional calls are rejected, as in the load function.
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
  }

  @VisibleForTesting
  Value<Dictionary> doSave(AppianScriptContext context, Dictionary typedMetadata, ContentService contentService) {
    locale = context.getLocale();
    Value<Dictionary> validationMessages = getValidationMessages(typedMetadata, contentService);

    // Saving proceeds only when validation yields the null dictionary or one with no keys.
    // Otherwise the input metadata is returned unchanged alongside the messages.
    if(Type.DICTIONARY.getNull().equals(validationMessages) || validationMessages.getValue().getKeys().length == 0) {
      try{
        typedMetadata = saveRule(context, typedMetadata, contentService);
      } catch(AppianRuntimeException e) {
        List<RuleMetadataValidation> msgs = Arrays.asList(new RuleMetadataValidation(e, locale));
        validationMessages = RuleMetadataValidation.asTypedValue(msgs);
      }
    }
    // Runs whether or not the save happened.
    SailXrayLoggingData.notifySave();
    Dictionary dict = new Dictionary(new String[]{"rule", "validations"}, new Value[]{Type.DICTIONARY.valueOf(typedMetadata), validationMessages});
    return Type.DICTIONARY.valueOf(dict);
  }

  protected Value<Dictionary> getValidationMessages(Dictionary typedMetadata, ContentService contentService){
    RuleMetadata metadata = new RuleMetadata(typedMetadata);
    RuleMetadataValidator validator = new RuleMetadataValidator(metadata);
    Iterable<RuleMetadataValidation> validations = validator.validate(locale, contentService);
    return RuleMetadataValidation.asTypedValue(validations);
  }

  protected Dictionary saveRule(AppianScriptContext context, Dictionary metadataTv, ContentService contentService) {
    RuleMetadata metadata = new RuleMetadata(metadataTv);
    final RuleMetadata.RuleInformation ruleInfo = metadata.getRuleInformation();
    FreeformRule rule = constructRule(metadata);

    Long ruleId = null;
    try {
      if (ruleInfo.isNewRule()) {
        // New rule: the system-rule hook runs before create, and the id returned by create is
        // written back into the metadata.
        SystemRulesHelper.maybeCreateRuleAsSystemRule(rule, ruleInfo.getFolderId(), contentService);
        ruleId = contentService.create(rule, Content.UNIQUE_FOR_TYPE);
        metadataTv = getUpdatedMetadata(metadataTv, ruleId);
      } else {
        // grab the id
        ruleId = rule.getId();
        // grab the parent and uuid of the original
        Content original = contentService.getVersion(ruleId, rule.getVersionId());
        // Parent and UUID from the stored version replace those in the metadata, so the new
        // version keeps the original's identity. A folder change is applied separately through
        // move.
        rule.setParent(original.getParent());
        rule.setUuid(original.getUuid());
        Approval approval = contentService.createVersion(rule, Content.UNIQUE_FOR_TYPE);
        if (!ruleInfo.getFolderId().equals(original.getParent())) {
          contentService.move(ruleId, ruleInfo.getFolderId());
        }
        // The role map is read from the existing id and reapplied to the id in the first element
        // of the approval returned by createVersion.
        ContentRoleMap existingRoleMap = contentService.getRoleMap(ruleId, false);
        Long newRuleId = approval.getId()[0];
        setRoleMap(newRuleId, existingRoleMap);
      }
      
      // Both paths end with the version reset.
      metadataTv = updateVersionToLatest(metadataTv, context);
      
      // ruleId is the newly created id or the existing one.
      SystemRulesHelper.maybeExportSystemRule(context.getServiceContext(), ruleId);

      return metadataTv;
    } catch (PrivilegeException e) {
      throw new AppianRuntimeException(ErrorCode.EXPR_DESIGNER_INSUFFICIENT_PRIVILEGES_FOLDER);
    } catch (InvalidContentException e) {
      throw new AppianRuntimeException(e, ErrorCode.KM_INVALID_CONTENT, rule.getId());
    } catch (NotLockOwnerException e) {
      throw new AppianRuntimeException(ErrorCode.EXPR_DESIGNER_INSUFFICIENT_PRIVILEGES_RULE);
    } catch (PendingApprovalException e) {
      throw new AppianRuntimeException(e, ErrorCode.AUTHZ_INSUFFICIENT_PRIVILEGES, context.getServiceContext().getName());
    } catch (ContentExpiredException e) {
      throw new AppianRuntimeException(e, ErrorCode.EXPR_DESIGNER_EXPIRED_CONTENT, rule.getId());
    } catch (StorageLimitException e) {
      throw new AppianRuntimeException(e, ErrorCode.KM_STORAGE_LIMIT);
    } catch (InsufficientNameUniquenessException e) {
      throw new AppianRuntimeException(e, ErrorCode.EXPR_DESIGNER_RULENAME_NOT_UNIQUE, ruleInfo.getName());
    } catch (DuplicateUuidException e) {
      throw new AppianRuntimeException(e, ErrorCode.EXPR_DESIGNER_NON_UNIQUE_RULE_ID, rule.getUuid());
    } catch (IllegalRecursionException e) {
      throw new AppianRuntimeException(e, ErrorCode.MOVE_CONTENT_ACTION_ILLEGAL_RECURSION);
    } catch (InvalidVersionException e) {
      throw new AppianRuntimeException(e, ErrorCode.KM_INVALID_VERSION, rule.getVersionId(), ruleInfo.getRuleUuid());
    } catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.GENERIC_ERROR);
    }
  }

  @VisibleForTesting
  void setRoleMap(Long id, ContentRoleMap roleMap) {
    // The role map is written through an administrator service context rather than the caller's,
    // and applies to all versions. Failures are wrapped in AppianObjectRuntimeException.
    final ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    final ExtendedContentService adminExtendedContentService = (ExtendedContentService) ServiceLocator.getService(adminSc, "extended-content-service");

    try {
      adminExtendedContentService.setRoleMapForAllVersions(id, roleMap, 2);
    } catch (PrivilegeException | InvalidContentException | InvalidUserException e) {
      throw new AppianObjectRuntimeException("Unable to set the role map of the updated interface", e);
    }
  }

  /**
   * Copies name, description, folder, expression, inputs, version, UUID and id from the metadata.
   * It also sets preferredEditor to "interface" and records the offline flag as attributes.
   */
  protected FreeformRule constructRule(RuleMetadata metadata) {
    FreeformRule rule = new FreeformRule();
    final RuleMetadata.RuleInformation ruleInformation = metadata.getRuleInformation();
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
   * Copies every key and storage value, then replaces or appends isPersisted=true and ruleId, both
   * stored as Variants. For example, a new rule id of 42 yields ruleId 42. The id is narrowed with
   * intValue, so values beyond the int range wrap.
   */
  private Dictionary getUpdatedMetadata(Dictionary metadataTv, Long newRuleId) {
    final Integer id = newRuleId.intValue();
    List<String> keys = Lists.newArrayList(metadataTv.getFieldKeys());
    List<Object> values = Lists.newArrayList(metadataTv.getFieldStorageValues());
    int persistIdx = keys.indexOf("isPersisted");
    Variant newFlag = new Variant(Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE));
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

  private Dictionary updateVersionToLatest(Dictionary ruleMetadata, AppianScriptContext context) {
    // Dictionaries do not change: the result is a new dictionary with the version replaced.
    int idx = ruleMetadata.getIndex("version");
    // The stored version number is replaced by the VERSION_CURRENT constant, the same one the load
    // function uses for unsaved rules.
    return ruleMetadata.set(context, idx, Type.INTEGER.valueOf(ContentConstants.VERSION_CURRENT));
  }
}
