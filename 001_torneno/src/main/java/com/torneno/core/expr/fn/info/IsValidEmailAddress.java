package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.util.AppianEmailValidator;

/**
 * This checks that a given string matches an email address according to specified
 * rules.  This can also accept a list of strings.
 */
public class IsValidEmailAddress extends PublicFunction {

  public static final String FN_NAME = "isvalidemailaddress_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public IsValidEmailAddress() {
    this.setKeywords(new String[] { "emailAddress" });
  }

  @Override
  public Value eval(EvalPath ep, Value[] params, AppianScriptContext ctx) {
    // Any number of arguments is accepted, but only the first is examined.
    check(params, 1, params.length);

    boolean isValidEmailAddress = false;
    Value target = params[0];
    Type targetType = target.getType();
    // A null argument is reported valid, as is an empty string in isValid, so only non-empty text
    // is checked.
    if(Value.isNull(target)) {
      isValidEmailAddress = true;
    }
    else if (targetType.isListType()) {
      // Lists are cast to strings and must all pass; one bad entry makes the whole result false.
      isValidEmailAddress = this.isValid(Type.LIST_OF_STRING.castStorage(target, ctx));
    } else {
      isValidEmailAddress = this.isValid(Type.STRING.castStorage(target, ctx));
    }

    return Type.getBooleanValue(isValidEmailAddress);
  }

  /**
   * @param email The email string whose value is to be validated
   * @return True if the value represents a valid email string, false otherwise
   */
  public boolean isValid(String email) {
    return Strings.isNullOrEmpty(email) ? true : AppianEmailValidator.getInstance().isValid(email);
  }

  /**
   * @param emails The email string array whose value is to be validated
   * @return True if all values represent valid email strings, false otherwise
   */
  public boolean isValid(String[] emails) {
    // A null array or an empty list yields true.
    if (emails != null) {
      final int len = emails.length;
      for (int i = 0; i < len; i++) {
        if(!this.isValid(emails[i])) {
          return false;
        }
      }
    }
    return true;
  }
}
