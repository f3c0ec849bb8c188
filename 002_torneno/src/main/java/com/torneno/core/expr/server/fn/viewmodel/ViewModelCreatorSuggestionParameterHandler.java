package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelNavigator;
import com.torneno.exprdesigner.sysrulemetadata.RuleInputEntry;
import com.torneno.exprdesigner.sysrulemetadata.SuggestionCategory;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

import java.util.Optional;

/**
 * Class that encapsulates the logic to determine if suggestions should be provided for the node due to a parameter's expected type.
 */
public final class ViewModelCreatorSuggestionParameterHandler {

  private static final ViewModelCreatorSuggestionParameterHandler INSTANCE = new ViewModelCreatorSuggestionParameterHandler();

  private ViewModelCreatorSuggestionParameterHandler() {
    // prevent instantiation
  }

  /**
   * Returns the singleton instance of {@code ViewModelCreatorSuggestionParameterHandler}.
   * @return static instance of the class
   */
  public static ViewModelCreatorSuggestionParameterHandler getInstance() {
    return INSTANCE;
  }

  /**
   * Navigates the tree upwards to determine whether or not suggestions should be provided for the node being currently created.
   * @param parseModelNavigator the parseModelNavigator with a reference to the tree emanating from the root
   * @return the suggestion category when the current node requires node suggestions otherwise {@code Optional.empty()}
   */
  public Optional<SuggestionCategory> getSuggestions(ParseModelNavigator parseModelNavigator) {
    // The walk moves the navigator from newInstance, not the one passed in.
    ParseModelNavigator copy = ParseModelNavigator.newInstance(parseModelNavigator);
    if (copy.isAtRoot()) {
      // A root node has no parent, so only the root's own list check applies.
      return getRootSuggestionCategory(copy);
    }
    // Climbs one level per pass. The nearest system rule, function or user rule ancestor decides,
    // or the root does if none is met.
    while (!copy.isAtRoot()) {
      ParseModel current = copy.getCurrent();
      copy.navigateUp(1);
      ParseModel parent = copy.getCurrent();
      // A system rule parent ends the climb, deciding from the metadata of the input the child
      // fills.
      if (parent.isSystemRule()) {
        Optional<RuleInputEntry> ruleInputEntry = SystemRuleMetadata.getRuleInputEntry(parent, current);
        if (ruleInputEntry.isPresent() && ruleInputEntry.get().hasSuggestions()) {
          // A rule input with suggestions but a null category still gives empty.
          return Optional.ofNullable(ruleInputEntry.get().getSuggestionCategory());
        } else {
          return Optional.empty();
        }
      } else if (copy.isAtRoot()) {
        return getRootSuggestionCategory(copy);
      } else if (parent.isFunction() || parent.isUserRule()) {
        // A function or user rule below the root ends the climb with no suggestions.
        return Optional.empty();
      }
    }
    return Optional.empty();
  }

  private Optional<SuggestionCategory> getRootSuggestionCategory(ParseModelNavigator parseModelNavigator) {
    // Only a list root yields a category.
    if (parseModelNavigator.getNavigationRoot().isList()) {
      return Optional.of(SuggestionCategory.COLUMN_LAYOUT_BLACKLIST);
    }
    return Optional.empty();
  }

}
