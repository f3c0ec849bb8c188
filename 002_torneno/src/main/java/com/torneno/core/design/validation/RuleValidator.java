/*
 * Validates an event rule according to its type. A complex rule needs a non-blank expression,
 * which vc.vex checks and which is written back. A simple rule needs both operands. Its right
 * operand must lex to a single identifier or literal, or else parse and evaluate without error. A
 * left operand under the message-properties prefix must name a valid key. After that, the right
 * operand and the whole comparison are checked by vc.vex. Each failure adds a message and returns
 * at once, so the later checks are skipped.
 */
package com.torneno.core.design.validation;

import com.torneno.core.Expression;
import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.Lexer;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.suiteapi.process.events.Rule;

import java.lang.annotation.Annotation;

public class RuleValidator extends Validator<Rule> {
  /**
   * Prefix of left operands that refer to message properties. The text after it must pass
   * isValidKey.
   */
  private static final String MSG_PROPERTIES = "msg!properties.";

  public RuleValidator() {
    super(Validate.class, Rule.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg,
          Object containingObject, Rule objectToValidate, Object contextFromParent) {

    if (null == objectToValidate) {
      return null;
    }

    Long type = objectToValidate.getType();
    if (Rule.COMPLEX_RULE.equals(type)) {
      String expression = objectToValidate.getExpression();
      if (null == expression || expression.length() == 0) {
        vc.pm_val_amsg("Rules expressions cannot be blank.");
        return null;
      }
      objectToValidate.setExpression(vc.vex(expression,msg.copyWith("expression")));
    } else if (Rule.SIMPLE_RULE.equals(type)) {
      String left = objectToValidate.getLeftOperand();
      String right = objectToValidate.getRightOperand();
      if (null == left || left.length() == 0
          || null == right || right.length() == 0) {
        vc.pm_val_amsg("Rules booleans cannot have blank conditions.");
        return null;
      }

      // Check that the right operand matches a constant or a variable
      try {
        Lex lex = Lexer.lex(right);
        TokenCollection tokens = lex.getTokens();
        boolean idOrLiteral = false;
        if (tokens.size() == 1) {
          TokenText tokenText = tokens.get(0);
          Object token = tokenText.getToken();
          idOrLiteral = (token instanceof Id) ||
              (token instanceof String) ||
              (token instanceof Integer) ||
              (token instanceof Double);
        }
        // Anything other than a single Id, String, Integer or Double token, such as a multi-token
        // operand, must parse and evaluate in the engine's context. Any exception from lexing,
        // parsing or evaluation lands in the catch below.
        if (!idOrLiteral) {
          Parse parse = Expression.validateExpression(lex);
          parse.eval(parse.getEngine().getContext());
        }
      } catch (Exception e) {
        vc.pm_val_amsg(""//$NON-NLS-1$
            + "Invalid expression: "//$NON-NLS-1$
            + msg
            + "@"//$NON-NLS-1$
            + "simpleRule"//$NON-NLS-1$
            + "@"//$NON-NLS-1$
            + "Right operand of message boolean expression must be a constant or variable."); //$NON-NLS-1$
        return null;
      }

      // If the left operand refers to a message property, the property name
      // must be a valid key.
      if (left.startsWith(MSG_PROPERTIES)) {
        // For example, "msg!properties.Amount" gives the field name "Amount".
        String fieldName = left.substring(MSG_PROPERTIES.length());
        if (!isValidKey(fieldName)) {
          vc.pm_val_amsg(""//$NON-NLS-1$
              + "Invalid expression: "//$NON-NLS-1$
              + msg
              + "@"//$NON-NLS-1$
              + "simpleRule"//$NON-NLS-1$
              + "@"//$NON-NLS-1$
              + "Left operand of message boolean expression can only contain letters, numbers, and underscores, and must begin with a letter."); //$NON-NLS-1$
          return null;
        }
      }

      // Validate the right operand, then the whole comparison with its operator
      vc.vex(right,msg.copyWith("simpleRule"));
      // The operands and the operator are joined with no added spaces; for example, left "a",
      // operator "=" and right "b" give "a=b".
      vc.vex(left+objectToValidate.getOperator()+right,msg.copyWith("simpleRule"));
    }

    return null;
  }

  /**
   * Accepts letters anywhere, and digits or underscores only after the first character: "a1_b"
   * passes, while "1a" and "_x" fail. An empty key passes because the loop never runs.
   */
  private static boolean isValidKey(String key) {
    for (int i = 0, length = key.length(); i < length; i++) {
      char ch = key.charAt(i);
      if (('a' <= ch && ch <= 'z') ||
          ('A' <= ch && ch <= 'Z') ||
          (0 < i && (ch == '_' || ('0' <= ch && ch <= '9'))))
        continue;
      else
        return false;
    }
    return true;
  }


}
