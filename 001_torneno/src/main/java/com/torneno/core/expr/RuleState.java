package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;

import java.util.Optional;

/**
 * This class holds properties about the Rule that is currently being evaluated.
 * This class acts like a POJO holder with getters, so all member fields are final
 * and there are no setters. This allows us to create various instances of this class
 * throughout the evaluation chain. These additional getter fields can be used to enrich
 * EvalPaths and logs with rule information.
 * The validity of the information in this class is dependent on the calling
 * code creating new RuleStates at the appropriate points.
 */
public final class RuleState {

    /**
     * Fallback source used when neither the caller nor a parent supplies one.
     */
    private static final TokenText SENTINEL_TOKEN_TEXT = new TokenText("UNSPECIFIED","UNSPECIFIED", -1);

    /**
     * The main interesting bits of this class aside from just hosting data is the getCurrentlyActiveDesignerRule()
     * method. When you do a call to getRule(), you will get the rule that is currently being evaluated. However,
     * the rule that matters from a logging perspective is a rule owned by a designer, since designer rules are
     * composed of many system and lambda rules. getCurrentlyActiveDesignerRule() returns the closest rule that is
     * neither a system rule nor a lambda.
     */
    public static final EvalState.Key<Object> RULE_UUID_KEY = EvalState.generateNameKey("ruleUuid");

    private final Rule rule;
    private final TokenText source;
    private final EvalPath evalPathAnchor;
    private final Rule currentlyActiveDesignerRule;
    private final Rule topmostDesignerRule;

    public RuleState(EvalPath previousEvalPath, RuleState parent, Rule rule, TokenText source) {
        this.evalPathAnchor = previousEvalPath;

        TokenText provisionalSource = source;
        this.rule = rule;

        // System and lambda rules never count as designer rules. They inherit the parent's
        // designer rules, or fall back to the rule uuid in the eval state.
        if (rule.isSystem() || rule.isLambda()){
            // A parent is used only when it has at least one designer rule. Otherwise the eval
            // state is consulted.
            if (parent != null && (parent.getTopmostDesignerRule() != null || parent.getCurrentlyActiveDesignerRule() != null)) {
                this.currentlyActiveDesignerRule = parent.getCurrentlyActiveDesignerRule();
                this.topmostDesignerRule = parent.getTopmostDesignerRule();
            }
            else {
                this.currentlyActiveDesignerRule = this.getDesignerRuleFromEvalState(this.evalPathAnchor);
                // Both fields get their own Rule built from the same uuid. Both are null when no
                // uuid is stored.
                this.topmostDesignerRule = this.getDesignerRuleFromEvalState(this.evalPathAnchor);
            }
        }
        else {
            // A designer rule is itself the currently active designer rule.
            this.currentlyActiveDesignerRule = rule;

            if (parent != null && parent.getTopmostDesignerRule() != null){
                this.topmostDesignerRule = parent.getTopmostDesignerRule();
            } else {
                Rule designerRuleFromEvalState = this.getDesignerRuleFromEvalState(this.evalPathAnchor);
                // The topmost designer rule comes from the parent if it has one, then from the
                // eval state, and finally falls back to this rule.
                this.topmostDesignerRule = designerRuleFromEvalState != null ? designerRuleFromEvalState : rule;
            }
        }

        // Use parent source if no source was given.
        if (provisionalSource == null){
            provisionalSource = parent != null ? parent.getSource() : SENTINEL_TOKEN_TEXT;
        }

        this.source = provisionalSource;
    }

    private String getRuleUuidFromEvalState(EvalPath evalPath) {
        Optional<Object> evalStateRuleUuidOpt = evalPath.getEvalState(RULE_UUID_KEY);
        if (evalStateRuleUuidOpt.isPresent()) {
            Object evalStateObject = evalStateRuleUuidOpt.get();
            if (evalStateObject instanceof Value) {
                // Value entries are dereferenced before conversion. Other objects use toString
                // directly.
                return ((Value)evalStateObject).dereference().toString();
            }
            else {
                return evalStateObject.toString();
            }
        }
        else return null;
    }

    private Rule getDesignerRuleFromEvalState(EvalPath evalPathAnchor) {
        String evalStateRuleUuid = this.getRuleUuidFromEvalState(evalPathAnchor);
        if (evalStateRuleUuid != null) {
            // Only the uuid is set on the built Rule. Its other properties stay at the builder
            // defaults.
            return new Rule.RuleBuilder().setUuid(evalStateRuleUuid).build();
        }
        return null;
    }

    /**
     * See the Javadoc on RULE_UUID_KEY for details on why this rule is fancier than just getter
     */
    public Rule getCurrentlyActiveDesignerRule() {
        return this.currentlyActiveDesignerRule;
    }

    /**
     * Returns the top userland rule, which is not a lambda or a system rule
     */
    public Rule getTopmostDesignerRule() {
        return topmostDesignerRule;
    }

    public Rule getRule() {
        return this.rule;
    }

    public TokenText getSource() {
        return this.source;
    }

    public EvalPath getEvalPathAnchor()
    {
        return this.evalPathAnchor;
    }


}
