package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Returns the username of the currently authenticated user
 */
public class CurrentUser extends Function {
    public static final Id ID_CURRENT_USER = new Id(Domain.CT, "loggedInUser");

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 0, 0);
        // A loggedInUser variable in scope takes precedence over the session identity, so an
        // evaluation can bind its own user.
        Value currentUser = context.getVariableOrNull(ID_CURRENT_USER);
        // If present in the current scope, return it
        if(currentUser != null) {
            return currentUser;
        }
        else {
            // return username from the current session
            return Type.USERNAME.valueOf(context.getServiceContext().getIdentity().getIdentity());
        }
    }

}
