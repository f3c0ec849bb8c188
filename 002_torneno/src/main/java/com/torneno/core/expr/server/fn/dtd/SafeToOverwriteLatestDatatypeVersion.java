/*
 * Expression function that decides whether the opened version of a data type, given by integer id,
 * may overwrite the latest version. A type that is not deactivated is always judged safe. A
 * deactivated type is compared with the active type found under its original qualified name. Both
 * are rendered to XSD schemas, the opened schema's first type definition takes the active local
 * name, and the structural diff of the two schemas must be identical. A missing active type gives
 * false, and comparison failures are wrapped in a FunctionException.
 */
package com.torneno.core.expr.server.fn.dtd;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.data.XsdStructuralComparison;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.config.xsd.DatatypeXsdHelper;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;
import com.torneno.type.util.DatatypeUtils;

import javax.xml.namespace.QName;

import org.custommonkey.xmlunit.Diff;
import org.eclipse.xsd.XSDSchema;

public class SafeToOverwriteLatestDatatypeVersion extends Function {
  private static final long serialVersionUID = 1L;
  public static final Id FUNCTION_ID = new Id(Domain.SYS, "isSafeToOverwriteLatestDatatypeVersion");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);
    return Type.BOOLEAN.valueOf(safeToOverwriteLatestDatatypeVersion(value[0].getValue(), context) ? 1 : 0);
  }

  private boolean safeToOverwriteLatestDatatypeVersion(Object openedTypeIdObject, AppianScriptContext context) {
    // Only an Integer passes; a long or string id raises IllegalArgumentException naming the
    // function.
    if (!(openedTypeIdObject instanceof Integer)) {
      throw new IllegalArgumentException("Only an Integer may be passed as a parameter to the function " + FUNCTION_ID.getName() + ".");
    }
    long openedTypeId = ((Integer) openedTypeIdObject).longValue();

    TypeService ts = context.getTypeService();
    Datatype openedType = ts.getType(openedTypeId);
    // Types that are not deactivated return true without any schema comparison.
    if (!DatatypeUtils.isDeactivated(openedType)) {
      return true;
    }

    // Recovers the qualified name of the active type that this deactivated version belongs to.
    QName activeQName = DatatypeUtils.getOriginalQNameForDeactivatedType(openedType);
    Datatype currentType = ts.getTypeByQualifiedName(activeQName);
    // With no type under the original name there is nothing to compare against, so the answer is
    // false.
    if (currentType == null) {
      return false;
    }

    try {
      ServiceContext sc = context.getServiceContext();
      DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);

      // Both helpers share one model repository provider and the same flags, so the two schemas
      // are generated the same way.
      DatatypeXsdHelper openedTypeXsdHelper = new DatatypeXsdHelper(openedType, ts, dtmRepoProvider, true, true);
      DatatypeXsdHelper currentTypeXsdHelper = new DatatypeXsdHelper(currentType, ts, dtmRepoProvider, true, true);

      XSDSchema openSchema = openedTypeXsdHelper.getXsdSchema();
      // Renaming keeps the name difference from making the diff non-identical on its own; this
      // step expects the schema to hold at least one type definition.
      openSchema.getTypeDefinitions().get(0).setName(activeQName.getLocalPart());

      Diff diff = XsdStructuralComparison.getDiff(openSchema, currentTypeXsdHelper.getXsdSchema());
      // XMLUnit's identical() requires no differences at all, so even a difference it counts as
      // recoverable, such as a change in sibling order, makes this false.
      return diff.identical();
    } catch (Exception e) {
      // Any failure while building or comparing the schemas, runtime ones included, is reported as
      // a comparison error carrying the active type's qualified name and the cause.
      throw new FunctionException(new AppianException(ErrorCode.TYPE_IMPORT_DTD_XSD_COMPARISON_ERROR, e, new Object[] {currentType.getQualifiedName(), e}));
    }
  }
}
