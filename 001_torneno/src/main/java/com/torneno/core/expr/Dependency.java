package com.torneno.core.expr;

import com.torneno.core.expr.rule.Rule;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Holds details on dependencies identified for a script. Each method returns,
 * and each setter accepts, the dependents of the script.
 */
public class Dependency {
	/**
	 * Each set stays null until its setter is called. Getters return the stored reference itself,
	 * so callers share the set with this object.
	 */
	private Set<Id> variables;
	private Set<Id> functions;
	private Set<Rule> rules;
    private Set<IdChain> fullVariables;
	private Lex lex;

	public void setLex(Lex lex) {
		this.lex = lex;
	}

	public Lex getLex() {
		return lex;
	}

	/**
	 * Returns the set of variables on which the script depends.
	 * 
	 * @return Set of dependent variables, or null if none were set.
	 */
	public Set<Id> getVariables() {
		return variables;
	}

	/**
	 * Sets the variables on which the script depends.
	 */
	public void setVariables(Set<Id> variables) {
		this.variables = variables;
	}

	/**
	 * Returns the set of functions on which the script depends.
	 * 
	 * @return Set of dependent functions, or null if none were set.
	 */
	public Set<Id> getFunctions() {
		return functions;
	}

	/**
	 * Sets the functions on which the script depends.
	 */
	public void setFunctions(Set<Id> functions) {
		this.functions = functions;
	}

	public Set<Rule> getRules() {
		return rules;
	}

	public void setRules(Set<Rule> rules) {
		this.rules = rules;
	}

    public Set<IdChain> getFullVariables() {
        return fullVariables;
    }

    public void setFullVariables(Set<IdChain> fullVariables) {
        this.fullVariables = fullVariables;
    }

	/**
	 * Null or empty input yields Collections.emptySet(), which rejects additions. Otherwise the
	 * result is a new mutable HashSet with one Id per name, so {"a", "b"} gives two Ids.
	 */
	public static Set<Id> toIdSet(Set<String> variableNames) {
		if (variableNames == null || variableNames.size() == 0) return Collections.emptySet();

		Set<Id> set = new HashSet<Id>(variableNames.size());
		for (String variableName : variableNames) {
			set.add(new Id(variableName));
		}
		return set;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null field prints as empty brackets, e.g. "variables=[]". An empty set prints as
		// "variables=[[]]".
		sb.append(super.toString()).append('[').append("variables=[").append(variables != null ? variables.toString() : "")
				.append("],").append("functions=[").append(functions != null ? functions.toString() : "").append("],")
				.append("rules=[").append(rules != null ? rules.toString() : "").append("],").append("fullVariables=[")
				.append(fullVariables != null ? fullVariables.toString() : "").append("],").append("lex=[")
				.append(lex != null ? lex.toString() : "").append("]]");
		return sb.toString();
	}
}
