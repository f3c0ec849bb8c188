package com.torneno.sail;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.RuleRepository;

public class RuleOrFunctionOrFunctionVariableValidator {

    private final RuleRepository ruleRepository;

    public RuleOrFunctionOrFunctionVariableValidator(RuleRepository ruleRepository) {
        this.ruleRepository = ruleRepository;
    }

    /**
     * Dots are rejected first. Rule and constant ids count only if the repository finds them.
     * Every other listed domain is accepted by domain alone.
     */
    public boolean isValidRuleOrFunctionOrFunctionVariable(Id id) {
        if (id.isDot()) { // Dots can't be rules
            return false;
        }
        Domain domain = id.getDomain();
        if (Domain.TYPE.isDomain(domain)) { // All types count
            return true;
        }
        if (Domain.FN.isDomain(domain)) { //All functions are applications
            return true;
        }
        if (Domain.RULE.isDomain(domain) || Domain.CONS.isDomain(domain)) { //Only existing rules count
            return ruleRepository.getRuleById(id) != null;
        }
        if (Domain.SYS.isDomain(domain)) { //All system rules are applications
            return true;
        }
        if (id.isDomain(Domain.SAVE)) { // Save functions count
            return true;
        }
        return Domain.FV.isDomain(id.getDomain());
    }

}
