/*
 * Starts the expression rule designer. It gathers rule metadata from keyword arguments layered
 * over a set of defaults, then evaluates a fixed a!sdx_startExprDesigner call with that metadata
 * and any save errors bound as rule inputs. Only keyword calls are accepted: eval0 handles them,
 * while positional eval always throws. The metadata dictionary passes through
 * IfcDesignerLoadAppianInternal.createMetadata before it is bound. Asking for the examples folder
 * looks it up under the system rules root and creates it there when the lookup fails.
 */
package com.torneno.core.expr.server.fn.test;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.interfacedesigner.IfcDesignerLoadAppianInternal;
import com.torneno.core.util.FluentDictionary;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.rules.RulesFolder;

import java.util.UUID;

/**
 * Opens the expression rule designer.
 */
public class StartExprDesigner extends Function {
  public static final String FN_NAME = "startexprdesigner";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Parsed when the class loads; a parse failure raises an Error from the static initializer.
   */
  private static final Parse START_EXPR_DESIGNER = startInterfaceDesignerExpression();

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] values, AppianScriptContext context) throws ScriptException {
    ContentService contentService = ServiceLocator.getContentService(context.getServiceContext());
    // Root of the system rules tree, used only as the parent when locating or creating the
    // examples folder.
    Long rootId = contentService.getIdByUuid("SYSTEM_RULES_ROOT");

    // Defaults for a new unsaved rule: version -1, rule id 1, a random UUID, no folder, not
    // persisted and not read-only. Each of these can be replaced by a matching keyword.
    Value name = Type.STRING.valueOf("Unnamed Interface");
    Value readOnly = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    Value description = Type.STRING.valueOf("");
    Value expression = Type.STRING.valueOf("");
    Value inputs = Type.LIST_OF_DICTIONARY.valueOf(new Dictionary[0]);
    Value version = Type.INTEGER.valueOf(-1);
    Value ruleId = Type.INTEGER.valueOf(1);
    Value ruleUuid = Type.STRING.valueOf(UUID.randomUUID().toString());
    Value folderId = Type.INTEGER.nullValue();
    Value isPersisted = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    Value isOfflineEnabled = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    Value saveErrors = Type.NULL.nullValue();
    // uiState cannot be set by keyword; both flags start at BOOLEAN_FALSE stored as integers.
    Value<Dictionary> uiState = new FluentDictionary()
        .put(FluentDictionary.path("isDirty"), Type.INTEGER.valueOf(Constants.BOOLEAN_FALSE))
        .put(FluentDictionary.path("runProfiler"), Type.INTEGER.valueOf(Constants.BOOLEAN_FALSE))
        .toValue();

    // A null keywords array leaves every default in place. keywords[i] names values[i]; unknown
    // keywords are ignored, and a repeated keyword keeps its last value.
    if (keywords != null) {
      for (int i = 0; i < keywords.length; i++) {
        String keyword = keywords[i];
        Value value = values[i];

        if ("name".equals(keyword)) {
          name = value;
        } else if ("readOnly".equals(keyword)) {
          readOnly = value;
        } else if ("description".equals(keyword)) {
          description = value;
        } else if ("expression".equals(keyword)) {
          expression = value;
        } else if ("isPersisted".equals(keyword)) {
          isPersisted = value;
        } else if ("isOfflineEnabled".equals(keyword)) {
          isOfflineEnabled = value;
        } else if ("inputs".equals(keyword)) {
          inputs = value;
        } else if ("version".equals(keyword)) {
          version = value;
        } else if ("ruleId".equals(keyword)) {
          ruleId = value;
        } else if("ruleUuid".equals(keyword)) {
          ruleUuid = value;
        } else if ("folderId".equals(keyword)) {
          folderId = value;
        } else if ("saveErrors".equals(keyword)) {
          saveErrors = value;
        } else if ("useExamplesFolderId".equals(keyword) && value.booleanValue()) {
          folderId = getExamplesFolderId(rootId, contentService);
        }
      }
    }

    // These keys are the metadata fields the designer expression receives; saveErrors is kept out
    // of the dictionary and bound separately.
    Value<Dictionary> metadata = new FluentDictionary()
        .put(FluentDictionary.path("name"), name)
        .put(FluentDictionary.path("description"), description)
        .put(FluentDictionary.path("expression"), expression)
        .put(FluentDictionary.path("inputs"), inputs)
        .put(FluentDictionary.path("ruleId"), ruleId)
        .put(FluentDictionary.path("ruleUuid"), ruleUuid)
        .put(FluentDictionary.path("version"), version)
        .put(FluentDictionary.path("folderId"), folderId)
        .put(FluentDictionary.path("readOnly"), readOnly)
        .put(FluentDictionary.path("isPersisted"), isPersisted)
        .put(FluentDictionary.path("isOfflineEnabled"), isOfflineEnabled)
        .put(FluentDictionary.path("uiState"), uiState)
        .toValue();

    return startInterfaceDesigner(evalPath, metadata, saveErrors, context);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Positional calls are rejected outright; only the keyword path through eval0 builds a
    // designer.
    throw new IllegalArgumentException("You really should try named parameters, they're cool.");
  }

  private Value startInterfaceDesigner(EvalPath evalPath, Value<Dictionary> metadata, Value saveErrors,
      AppianScriptContext context) throws ScriptException {

    IfcDesignerLoadAppianInternal ifcLoadFn = new IfcDesignerLoadAppianInternal();
    AppianBindings bindings = new AppianBindings();
    // The dictionary goes through createMetadata before binding, so ri!metadata holds that
    // method's output rather than the raw dictionary.
    bindings.put(new Id(Domain.RI, "metadata"), ifcLoadFn.createMetadata(metadata, "opaqueRuleId"));
    bindings.put(new Id(Domain.RI, "saveErrors"), saveErrors);

    // A child context in the RI domain, so that ri!metadata and ri!saveErrors resolve to these
    // bindings, with the caller's context as its parent.
    AppianScriptContext evalContext = AppianScriptContextBuilder.init()
        .bindings(bindings)
        .domain(Domain.RI)
        .parent(context)
        .build();

    Parse parse = START_EXPR_DESIGNER;
    return evalPreParsedExpression(evalPath, parse, evalContext);
  }

  private static Parse startInterfaceDesignerExpression() {
    try {
      return ParseFactory.create("a!sdx_startExprDesigner(metadata: ri!metadata, saveErrors: ri!saveErrors)");
    } catch (Exception e) {
      throw new Error(e);
    }
  }

  // creates Examples folder under System Rules if missing
  private Value<?> getExamplesFolderId(Long rootId, ContentService contentService) {
    Value<?> examplesFolderId;
    try {
      // A lookup that fails with InvalidContentException falls through to creating the folder.
      Long examplesFolderIdLong = contentService.getIdByPath(rootId, "/Examples");
      examplesFolderId = Type.INTEGER.valueOf(examplesFolderIdLong.intValue());
    } catch (InvalidContentException e) {
      examplesFolderId = createExamplesFolder(rootId, contentService);
    }
    // Whether the folder was found or created, the integer id is rewrapped as a rule folder value,
    // which is what folderId then holds in the metadata.
    return Type.RULE_FOLDER.valueOf(examplesFolderId.intValue());
  }

  private Value<?> createExamplesFolder(Long rootId, ContentService contentService) {
    try {
      RulesFolder rulesFolder = new RulesFolder();
      rulesFolder.setName("Examples");
      rulesFolder.setParent(rootId);
      // UNIQUE_FOR_PARENT is passed with the create. Any failure here, checked or not, is rethrown
      // as a RuntimeException and ends the designer call.
      return Type.INTEGER.valueOf(contentService.create(rulesFolder, ContentConstants.UNIQUE_FOR_PARENT).intValue());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private Value<Object> evalPreParsedExpression(EvalPath evalPath, Parse parse, AppianScriptContext context) throws ScriptException {
	//TODO: Should we filter the script context elements that get passed on here?
    return parse.eval(evalPath, context);
  }
}
