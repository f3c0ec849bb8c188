/*
 * Implements a system function that renders a record type reference as quoted expression text: the
 * domain's original name, "!", the uuid in braces, then a cleaned name. A null argument returns a
 * null string, and any other type throws IllegalArgumentException.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class RecordTypeReferenceDisplayForm extends Function {

  public static final String FN_NAME = "recordTypeReferenceDisplayForm";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);

    if (Value.isNull(value[0])) {
      return Type.STRING.nullValue();
    }

    if (Type.RECORD_TYPE_REFERENCE.equals(value[0].getType())) {
      RecordTypeReference recordTypeReference = (RecordTypeReference) value[0].getValue();

      String uuid = recordTypeReference.getUuid();
      String name = recordTypeReference.getName();
      // Strips every dot and apostrophe, since an apostrophe would close the surrounding quotes
      // early; "Acme.Co's" becomes "AcmeCos", and a null name adds nothing after the braces.
      String displayName = name != null ? name.replaceAll("[.']", "") : "";
      // For uuid "abc" and name "Cases" the result is the domain name followed by "!{abc}Cases",
      // all wrapped in single quotes.
      return Type.STRING.valueOf("'" + Domain.RECORD_TYPE_REFERENCE.getOriginalDomainName() + "!{" + uuid + "}" + displayName + "'");
    } else {
      throw new IllegalArgumentException("Cannot produce display form for type: " + value[0].getType());
    }
  }
}
