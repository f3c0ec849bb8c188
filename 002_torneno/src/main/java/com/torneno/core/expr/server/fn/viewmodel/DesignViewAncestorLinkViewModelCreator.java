/*
 * Builds the ancestor link for a config panel by moving the params' navigator up the parse tree.
 * getNodeNameAndType finds the ancestor and, unless it is the root, its parent. It then evaluates
 * a system rule with both to get a display name and type. create wraps these with the ancestor
 * path and marks the link selected when that path equals the selected path.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelNavigator;
import com.torneno.exprdesigner.ParseModelUtils;
import com.google.common.base.Preconditions;

public class DesignViewAncestorLinkViewModelCreator {
  /**
   * Levels to move up to reach the ancestor by default; also the step used to reach the ancestor's
   * parent.
   */
  private static final int DEFAULT_PATH_NAV_LINK_LEVEL = 1;
  private static final String NODE_NAME_AND_TYPE_SYS_RULE = "expd_nodeNameAndType_viewModel";
  private static final String[] NODE_NAME_AND_TYPE_KEYWORDS = {
          "parentParseModel", "childParseModel", "isTopLevel", "topLevelLabel"
  };

  private static final DesignViewAncestorLinkViewModelCreator INSTANCE = new DesignViewAncestorLinkViewModelCreator();

  protected DesignViewAncestorLinkViewModelCreator() {
  }

  public static DesignViewAncestorLinkViewModelCreator getInstance() {
    return INSTANCE;
  }

  public DesignViewAncestorLinkViewModel create(ViewModelCreatorParameters params) throws ScriptException {
    NodeNameAndTypeResult nodeNameAndTypeResult = getNodeNameAndType(params);

    // A null result means the navigator is not deep enough, and the panel then has no ancestor
    // link.
    if (nodeNameAndTypeResult == null) {
      return null;
    }

    return new DesignViewAncestorLinkViewModel(
            nodeNameAndTypeResult.name, nodeNameAndTypeResult.type,
            nodeNameAndTypeResult.ancestorPath,
            (nodeNameAndTypeResult.ancestorPath.equals(params.getSelectedPath())));
  }

  /**
   * Protected so a subclass can link to a more distant ancestor; the value must stay above zero,
   * which getNodeNameAndType checks.
   */
  protected int getPathNavigationLevel() {
    return DEFAULT_PATH_NAV_LINK_LEVEL;
  }

  private NodeNameAndTypeResult getNodeNameAndType(ViewModelCreatorParameters params) throws ScriptException {
    Preconditions.checkArgument(getPathNavigationLevel() > 0);

    Value ruleName = params.getOptionalParam(ViewModelCreatorParameters.OptionalParameter.RULE_NAME);
    // Stays a null-typed value when the ancestor is the root, since there is no parent model to
    // pass to the rule.
    Value ancestorParentParseModelValue = Type.NULL.valueOf(null);
    ParseModelNavigator navigator = params.getParseModelNavigator();

    // Example with the default level 1: a navigator of depth 0 returns null here; otherwise it
    // moves up one level to the ancestor, and only if that is not the root one more level to its
    // parent.
    if (navigator.getNavigationDepth() < getPathNavigationLevel()) {
      return null;
    }

    navigator.navigateUp(getPathNavigationLevel());
    ParseModel ancestorParseModel = navigator.getCurrent();

    boolean ancestorLinkAtRootLevel = navigator.isAtRoot();

    if (!ancestorLinkAtRootLevel) {
      // This step always uses DEFAULT_PATH_NAV_LINK_LEVEL rather than getPathNavigationLevel, so
      // the parent is exactly one level above the ancestor.
      navigator.navigateUp(DEFAULT_PATH_NAV_LINK_LEVEL);
      ancestorParentParseModelValue = navigator.getCurrent().toValue();
    }

    Rule rule = RuleRepository.getSysRuleByFoldedName(NODE_NAME_AND_TYPE_SYS_RULE);

    // The values line up by position with NODE_NAME_AND_TYPE_KEYWORDS: parent model, ancestor
    // model, root flag, rule name.
    Value<Dictionary> ruleEvalResults = rule.eval(params.getEvalPath(),
            NODE_NAME_AND_TYPE_KEYWORDS,
            new Value[]{ ancestorParentParseModelValue, ancestorParseModel.toValue(), ancestorLinkAtRootLevel ? Value.TRUE : Value.FALSE, ruleName },
            params.getContext());

    return new NodeNameAndTypeResult(ruleEvalResults, ancestorParseModel.getPath());
  }

  /**
   * Pulls the "name" and "type" entries out of the rule result as strings and converts the
   * ancestor's object path to variant form.
   */
  private static class NodeNameAndTypeResult {
    public String name;
    public String type;
    public Value<Variant[]> ancestorPath;

    public NodeNameAndTypeResult(Value<Dictionary> ruleEvalResults, Object[] ancestorPath) {
      this.name = ruleEvalResults.getValue().get("name").toString();
      this.type = ruleEvalResults.getValue().get("type").toString();
      this.ancestorPath = ParseModelUtils.convertObjectPathToVariantPath(ancestorPath);
    }
  }
}
