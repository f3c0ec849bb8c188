/*
 * Decides whether a node should get the suggestion-picking view and, if so, builds a
 * SelectComponentLinkViewModel for it. handles accepts only editable nodes that are rule inputs of
 * a system rule whose metadata entry offers suggestions. Even then, the input must be generated or
 * be a valid leaf of null type. createConfigPanelViewModel0 looks up the same metadata entry to
 * take its suggestion category and attaches the path from params. A single shared instance is
 * exposed through getInstance.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.presentation.LeafParseModelFieldAddressableReader;
import com.torneno.exprdesigner.sysrulemetadata.RuleInputEntry;
import com.torneno.exprdesigner.sysrulemetadata.SuggestionCategory;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

import java.util.Optional;

/**
 * A ConfigPanelViewModel creator for a SelectComponentLinkView node.
 * Call {@link SelectComponentLinkViewModelCreator#getInstance()} to get a singleton.
 */
public class SelectComponentLinkViewModelCreator implements ConfigPanelViewModelCreator {

  private static final SelectComponentLinkViewModelCreator INSTANCE = new SelectComponentLinkViewModelCreator();

  /**
   * Protected, so subclasses can exist while callers use the shared instance.
   */
  protected SelectComponentLinkViewModelCreator() {
  }

  public static SelectComponentLinkViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType nodeType) {
    if (params.getReadOnly()) {
      return false;
    }

    final ParseModel currentParseModel = params.getCurrentParseModel();
    final ParseModel parentParseModel = params.getParentParseModel();

    // only rule inputs of system rules that offer suggestions and are generated or null leaf nodes
    if (parentParseModel != null && parentParseModel.isSystemRule()) {
      Optional<RuleInputEntry> ruleInputEntry = SystemRuleMetadata.getRuleInputEntry(parentParseModel, currentParseModel);
      if (ruleInputEntry.isPresent()) {
        if (ruleInputEntry.get().hasSuggestions()) {
          if (currentParseModel.isGenerated()) {
            return true;
          }
          // A non-generated input qualifies only while it is still empty, that is, when the leaf
          // reader sees a valid leaf whose type is null.
          Value<FieldAddressable> parseModelValue = currentParseModel.toValue();

          LeafParseModelFieldAddressableReader reader = LeafParseModelFieldAddressableReader.create(parseModelValue.getValue());
          return reader.isValidLeafNode() && reader.isNullType();
        }
      }
    }

    return false;
  }

  @Override
  public BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters params) throws ScriptException {
    // get is called without a check, so this relies on handles having returned true for the same
    // params; otherwise the Optional is empty and get throws NoSuchElementException.
    RuleInputEntry ruleInputEntry = SystemRuleMetadata.getRuleInputEntry(params.getParentParseModel(), params.getCurrentParseModel()).get();
    SuggestionCategory suggestionCategory = ruleInputEntry.getSuggestionCategory();
    BaseConfigPanelViewModel result = new SelectComponentLinkViewModel(params.getCurrentParseModel(), suggestionCategory).setPath(params.getPath());

    return result;
  }

  @Override
  public boolean getIsResettable(BaseConfigPanelViewModel viewModel) {
    // Views built by this creator are never offered a reset.
    return false;
  }
}
