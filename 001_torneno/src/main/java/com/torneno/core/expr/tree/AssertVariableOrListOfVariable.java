/*
 * A system function that checks whether a parse tree is a valid explicit dependency list. A valid
 * tree is a variable, a select on a variable with integer or string literal indices, a call under
 * either null-function id, or a ListAtIndices whose elements each meet one of these. Any other
 * shape raises INVALID_EXPLICIT_DEPENDENCIES. eval unwraps a call of the design-info rule to its
 * second argument before checking, and on success returns the argument it was given.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.info.Null;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class AssertVariableOrListOfVariable extends Function {

	public final static String FN_NAME = "assertVariableOrListOfVariable";
	public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);
	private static final String EXPD_DESIGNINFO_FN = "a!expd_designInfo";

	private static void assertNullOrVariable(Tree tree) {
		// A bare variable is always accepted.
		if (tree instanceof Variable) {
			//Its a variable
			return;
		}
		if (tree instanceof Select) {
			final Select select = (Select) tree;

			// A select passes with a Variable base and indices such as Literal 1 or Literal "a". A
			// variable index or a DOUBLE literal fails.
			if (!(select.getBase() instanceof Variable)) {
				throwInvalidExplicitDepError();
			}

			for (Tree subtree : select.getIndices()) {
				if (!(subtree instanceof Literal)) {
					throwInvalidExplicitDepError();
				}
				// throwInvalidExplicitDepError always throws, so this cast is reached only for a
				// Literal.
				final Literal literal = (Literal) subtree;
				final Type type = literal.getValue().getType();
				if (!Type.INTEGER.equals(type) && !Type.STRING.equals(type)) {
					throwInvalidExplicitDepError();
				}
			}
			return;
		}
		
		// Any other tree must be a null-function call under one of its two ids.
		final Id id = tree.getId();
		if (!Null.FN_ID.equals(id) && !Null.FN_ALTERNATIVE_ID.equals(id)) {
			throwInvalidExplicitDepError();
		}
	}

	private static void throwInvalidExplicitDepError(){
		throw new ExpressionRuntimeException(ErrorCode.INVALID_EXPLICIT_DEPENDENCIES, "{");
	}
	
	static void assertVariableOrListOfVariable(Tree tree) {
		// Only one level of list is unwrapped. Each element must itself pass assertNullOrVariable.
		if (tree instanceof ListAtIndices) {
			for (Tree subtree : tree.getBody()) {
				assertNullOrVariable(subtree);
			}
		} else {
			assertNullOrVariable(tree);
		}
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
		// Exactly one argument is allowed.
		ParameterCountException.checkBackwardsCompatible(value, 1, 1);

		Value valueToCheck = value[0];
		// A null value is returned as is, without any check.
		if (Value.isNull(valueToCheck)) {
			return valueToCheck;
		} 
		
		if (!valueToCheck.getType().equals(Type.PARSE_TREE)) {
			throw new FunctionException(FN_ID + " must take a parameter of type PARSE_TREE");
		}
		
		final Tree tree = (Tree) valueToCheck.getValue();

		Tree treeToCheck;
		// The rule name is matched ignoring case. Index 1 is the second argument, so such a call
		// needs at least two arguments.
		if (tree instanceof FreeformRule && EXPD_DESIGNINFO_FN.equalsIgnoreCase(tree.getId().getName())) {

				//For expd_designInfo, check its second argument
				treeToCheck = ((FreeformRule) valueToCheck.getValue()).getBody()[1];
		}
		else {
			treeToCheck = tree;
		}

		assertVariableOrListOfVariable(treeToCheck);

		// The original value is returned, not the unwrapped tree, so the caller gets back exactly
		// what it passed.
		return valueToCheck;
	}

}
