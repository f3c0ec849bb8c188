/*
 * Collects client-side upload error messages for documents: the first argument is cast to a list
 * of document ids, passed to the environment's upload error provider, and the messages come back
 * as a list of strings. A missing provider, no arguments or an empty document list each yield an
 * empty string list without calling the provider.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.content.FileUploadClientErrorsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetFileUploadClientErrorsAppianInternal extends Function {

  public static final String FN_NAME = "getFileUploadClientErrors_appian_internal";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    FileUploadClientErrorsProvider fileUploadClientErrorsProvider = context.getExpressionEnvironment().getFileUploadClientErrorsProvider();

    if (fileUploadClientErrorsProvider == null || value == null || value.length == 0) {
      return Type.LIST_OF_STRING.valueOf(new String[]{});
    }

    // Arguments after the first are ignored.
    Value<Integer[]> fileUploadValue = Type.LIST_OF_DOCUMENT.cast(value[0], context);

    if (fileUploadValue.getLength() == 0) {
      return Type.LIST_OF_STRING.valueOf(new String[]{});
    }

    List<Integer> documentIds = new ArrayList<>(Arrays.asList(fileUploadValue.getValue()));

    List<String> errors = fileUploadClientErrorsProvider.getClientErrors(documentIds);

    return Type.LIST_OF_STRING.valueOf(errors.toArray(new String[errors.size()]));
  }
}
