/*
 * Checks one activity class parameter during process model validation and reports problems through
 * the ValidationContext instead of throwing. validate reads the ValidationParams passed down by
 * its parent and checks the ACP schema id. It flags empty non-nullable inputs depending on whether
 * the node is unattended and whether the parameter is custom. It then runs vex over the main,
 * interior and assignment expressions, writes the results back, and checks that the interior
 * expressions still fit the parameter's type. Bean values nested in the parameter go back through
 * ValidateProcessModel with the same ValidationParams, so these checks repeat at each level.
 */
package com.torneno.core.design.validation;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.design.ValidationException;
import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ActivityClassParameterSchema;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ActivityClassParameterValidator extends Validator<ActivityClassParameter> {

  /**
   * Schema id that marks a custom parameter. Together with 0, which marks an unset schema id, it
   * is never looked up in the ACP table.
   */
  private static final Long CUSTOM_ACP = -1L;

  /**
   * Options passed from the parent validator through contextFromParent. unattended is compared
   * with 1 (unattended node) and 0 (attended node), and null skips every empty-value check.
   * acSchemaId names the activity class schema used to decide whether a non-custom parameter is an
   * input.
   */
  public static class ValidationParams {
    private Long unattended = null;
    private boolean customParameter;
    private boolean checkDeferredMutable;
    private Long acSchemaId;

    public ValidationParams() {
      this(false, null);
    }

    public ValidationParams(boolean customParameter) {
      this(customParameter, null);
    }

    public ValidationParams(boolean customParameter, Long unattended) {
      this(customParameter, unattended, false, null);
    }

    public ValidationParams(boolean customParameter, Long unattended, boolean checkDeferredMutable, Long acSchemaId) {
      this.customParameter = customParameter;
      this.unattended = unattended;
      this.checkDeferredMutable = checkDeferredMutable;
      this.acSchemaId = acSchemaId;
    }

    public Long getUnattended() {
      return unattended;
    }

    public boolean isCustomParameter() {
      return customParameter;
    }

    public boolean isCheckDeferredMutable() {
      return checkDeferredMutable;
    }

    public Long getAcSchemaId() {
      return acSchemaId;
    }
  }

  public ActivityClassParameterValidator() {
    super(Validate.class, ActivityClassParameter.class);
  }

  @Override
  public Object validate(ValidationContext validationContext, Annotation annotation, Location msg, Object containingObject, ActivityClassParameter objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }

    // A null context from the parent falls back to all defaults: not custom, unattended unknown,
    // no deferred-mutable check and no schema id.
    ValidationParams validationParams = (ValidationParams)contextFromParent;
    if (validationParams==null) {
      validationParams = new ValidationParams();
    }

    Object value = objectToValidate.getValue();
    String expression = objectToValidate.getExpression();
    // A parameter counts as missing only when both its expression and its value are null or empty,
    // so a value of "" is treated like null.
    boolean missing = ((expression == null || "".equals(expression)) && (value == null || "".equals(value)));

    //If the ACP schema ID is the custom marker, we are dealing with a custom ACP.
    Long acpSchemaId = objectToValidate.getAcpSchemaId();
    boolean customARV = CUSTOM_ACP.equals(acpSchemaId);

    if (!customARV && acpSchemaId != 0L) { //we don't validate customARV nor unset acpSchemaIds
      validationContext.validateId(ValidationContext.Table.ACP,acpSchemaId);
    }

    // Empty-value checks run only outside quick mode, and only when unattended is set.
    if (missing && !validationContext.isQuickMode()) {
      Long unattended = validationParams.getUnattended();

      if (unattended != null && unattended.longValue() == 1L) {
        // Nullable is stored as a number, where 0 means not nullable.
        boolean nullable = objectToValidate.getNullable().intValue()!=0;
        boolean isInputAcp = objectToValidate.getInputToAc();

        if (!nullable) {
          //For non-custom parameters, examine the ActivityClassParameterSchema.
          //Otherwise, we can examine the ACP directly.
          if (!customARV) {
            // For a non-custom parameter the input flag comes from the activity class schema, not
            // from the parameter. The schema parameter whose id equals this ACP's schema id
            // decides. No match gives false, a schema with a null parameter array keeps the
            // parameter's own flag, and a failed schema lookup gives false. Without a schema id in
            // the params the parameter's own flag stays.
            Long acSchemaId = validationParams.getAcSchemaId();
            if (acSchemaId != null) {
              try {
                ActivityClassParameterSchema[] acpSchemaParams = validationContext.getActivityClassSchema(acSchemaId).getParameters();
                //Let's find the Parameter Schema with the same Id as our ACP.
                ActivityClassParameterSchema acpSchema = null;
                if (acpSchemaParams != null) {
                  for (ActivityClassParameterSchema acpSchemaParam : acpSchemaParams) {
                    Long match = acpSchemaParam.getId();
                    if (match != null && match.equals(acpSchemaId)) {
                      acpSchema = acpSchemaParam;
                      break;
                    }
                  }
                  isInputAcp = (acpSchema != null) ? acpSchema.getInputToAc() : false;
                }
              } catch (InvalidActivityClassSchemaException e) {
                isInputAcp = false;
              }
            }
          }

          //Check to see if ACP has been marked as input to AC.
          if (isInputAcp) {
            validationContext.pm_val_amsg("Non-nullable input ACP(s) for unattended node(s) must not be null: " + objectToValidate.getName());
          }
        }
      }

      // These two cases use isCustomParameter from the params, which the parent sets for its
      // customParameters list, not the -1 schema id marker used above. So one empty parameter in
      // an unattended node can raise both the input message above and the custom message below.
      if (unattended != null) {
        if (unattended.longValue() == 0L && !validationParams.isCustomParameter()) { //Normal non-custom ACP in an attended node.
          if (objectToValidate.getInputToAc() &&
                  Long.valueOf(0L).equals(objectToValidate.getNullable()) &&
                  Long.valueOf(0L).equals(objectToValidate.getMutable())) {
            validationContext.pm_val_amsg("Unmutable non-nullable input ACP(s) for attended node(s) must not be null: " + objectToValidate.getName());
          }
        } else if (unattended.longValue() == 1L && validationParams.isCustomParameter()) { //Custom ACP in an unattended node.
          if ( Long.valueOf(0L).equals(objectToValidate.getNullable())) {
            validationContext.pm_val_amsg("Non-nullable custom ACP(s) for unattended node(s) must not be null: " + objectToValidate.getName());
          }
        }
      }
    }

    //Vex any expressions in parameters
    String msgKey = objectToValidate.getKey();
    // When the location is empty the key gets an "@" prefix, the same rule ActivityClassValidator
    // applies to "activityClass".
    if (msg.isEmpty()) {
      msgKey = "@" + msgKey;
    }
    if (expression != null && expression.length() > 0) {
      // The vex result replaces the stored expression; a null or empty expression is left as it
      // is.
      objectToValidate.setExpression(validationContext.vex(expression, msg.copyWith(msgKey, "expression")));
    }
    // Interior expressions are rewritten element by element inside their own arrays, and the
    // returned structure is set back.
    objectToValidate.setInteriorExpressions((Object[])vexInteriorExpressions(validationContext, objectToValidate.getInteriorExpressions(), msg.copyWith(msgKey, "expression")));
    String assignToProcessVariable = objectToValidate.getAssignToProcessVariable();
    if (assignToProcessVariable != null && assignToProcessVariable.length() > 0) {
      objectToValidate.setAssignToProcessVariable(validationContext.vex(assignToProcessVariable, msg.copyWith(msgKey, "assignToProcessVariable")));
    }

    //Check the interior expressions
    Object[] ie = objectToValidate.getInteriorExpressions();
    // The list of index paths is discarded; the call only tests that the interior expression
    // arrays still match the parameter's type. A mismatch, or a type id that Type cannot resolve,
    // is reported as one error and ends validation of this parameter, so the deferred-mutable and
    // nested bean checks are skipped.
    try {
      findInteriorExpressionIndices(ie, objectToValidate.getType());
    } catch (Exception e) {
      validationContext.error("Invalid interior expressions, a data tab with interior expressions had its type changed, but was not cleared first: " + e.getMessage(), e);
      return null;
    }

    // The parent turns this on only for non-custom parameters.
    if (validationParams.isCheckDeferredMutable()){
      analyzeBeanTopLevel(validationContext, objectToValidate);
    }

    //Validate BEAN values
    if (value instanceof ActivityClassParameter) {
      // A bean value is either one nested parameter or an array of them. Null array slots are
      // skipped, and each nested parameter gets the same params, so the unattended and custom
      // flags apply at every depth.
      ActivityClassParameter bean = ((ActivityClassParameter)value);
      ValidateProcessModel.validateInContext(validationContext, msg, bean, validationParams);
    } else if (value instanceof ActivityClassParameter[]) {
      ActivityClassParameter[] beans = ((ActivityClassParameter[])value);
      for (ActivityClassParameter bean : beans) {
        if (bean != null) {
          ValidateProcessModel.validateInContext(validationContext, msg, bean, validationParams);
        }
      }
    }

    //Not returning anything meaningful as of yet.
    return null;
  }

  /**
   * Descends into bean and list-of-bean parameters and applies checkDeferredMutable to what lies
   * inside them; any other type is checked directly. Unlike analyzeBean, a bean parameter whose
   * value is neither a parameter nor an array is not checked at all here.
   */
  private void analyzeBeanTopLevel(ValidationContext vc, ActivityClassParameter tv){

    Long type = tv.getType();

    if (!(AppianTypeLong.BEAN.equals(type) || CoreTypeLong.LIST_OF_BEAN.equals(type))){
      checkDeferredMutable(vc, tv);
      return;
    }

    Object value = tv.getValue();
    if (value == null){
      return;
    }

    if (value instanceof ActivityClassParameter){
      analyzeBean(vc, (ActivityClassParameter)value);
    } else if (value instanceof Object[]){
      Object [] array = (Object[])value;
      for (Object element: array){
        if (element instanceof ActivityClassParameter){
          analyzeBean(vc, (ActivityClassParameter)element);
        }
      }
    }
  }

  /**
   * Recursive step of analyzeBeanTopLevel. A bean-typed parameter with a null value is skipped,
   * and one holding a parameter or an array is descended into. Any other parameter, including a
   * bean-typed one holding some other value, is checked as a leaf.
   */
  private void analyzeBean(ValidationContext vc, ActivityClassParameter tv){

    Long type = tv.getType();

    if (AppianTypeLong.BEAN.equals(type) || CoreTypeLong.LIST_OF_BEAN.equals(type)){

      Object value = tv.getValue();

      if (value == null){
        return;
      }

      if (value instanceof ActivityClassParameter){
        analyzeBean(vc, (ActivityClassParameter)value);
        return;
      }

      if (value instanceof Object[]){
        Object [] array = (Object[])value;

        for (Object element: array){
          if (element instanceof ActivityClassParameter){
            analyzeBean(vc, (ActivityClassParameter)element);
          }
        }
        return;
      }
    }

    checkDeferredMutable(vc, tv);
  }

  /**
   * A leaf fails when its type is DEFERRED or its mutable code is 2, the code this check reports
   * as undefined mutability. Both messages can be raised for the same parameter.
   */
  private void checkDeferredMutable(ValidationContext vc, ActivityClassParameter tv){

    Long type = tv.getType();
    if (AppianTypeLong.DEFERRED.equals(type)){
      vc.pm_val_amsg("ACP must have non-defered type.");
    }

    Long mutable = tv.getMutable();
    if (mutable != null){
      switch (mutable.intValue()){
        case 2:
          vc.pm_val_amsg("ACP mutability must be defined.");
      }
    }
  }

  /**
   * Walks nested Object arrays and replaces each non-empty string with its vex result in place.
   * Empty strings, null and all other leaves are returned unchanged.
   */
  private Object vexInteriorExpressions(ValidationContext vc, Object ie, Location msg) {
    if (ie == null) {
      return ie;
    }
    if (ie instanceof Object[]) {
      Object[] array = (Object[])ie;
      for (int i = 0; i < array.length; i++) {
        array[i] = vexInteriorExpressions(vc, array[i], msg);
      }
      return array;
    } else if (ie instanceof String) {
      String expr = (String)ie;
      if (expr.length() == 0) {
        return expr;
      }
      return vc.vex(expr, msg);
    } else {
      return ie;
    }
  }

  /**
   * Resolves the type id with Type.getType, which may throw InvalidTypeException, and collects
   * index paths starting from an empty path.
   */
  private List findInteriorExpressionIndices(Object ie, Long typeId) throws InvalidTypeException {
    Type type = Type.getType(typeId);
    return collectInteriorIndices(ie,new Object[0],type);
  }

  /**
   * Returns one index path for each non-array leaf of data, where a path is the property names or
   * 1-based positions leading to that leaf. For example, a non-list type with properties a and b
   * and data {"x", "y"} gives the paths [a] and [b]. A list type with no properties and data {"p",
   * "q", "r"} gives [1], [2] and [3], each element drilled with the element type. Null or "" gives
   * no path, and so does an array under a null type.
   */
  private List collectInteriorIndices(Object data, Object[] idx, Type type) throws InvalidTypeException {
    if (data == null || "".equals(data)) {
      return new ArrayList();
    }

    if (!(data instanceof Object[])) {
      ArrayList trail = new ArrayList();
      trail.add(idx);
      return trail;
    }

    // The expression does not point to a static type, return nothing
    if (type == null) {
      return new ArrayList();
    }

    Object[] dataArray = (Object[])data;
    int length = dataArray.length;

    Type[] drill;

    Type typeof = type;
    boolean listType = type.isListType();
    if (listType) {
      typeof = type.typeOf();
      drill = new Type[length];
      Arrays.fill(drill, typeof);
    } else
      drill = new Type[] { type };

    PropertyDescriptor[] iprops = typeof.getInstanceProperties();
    if (iprops == null) {
      iprops = new PropertyDescriptor[0];
    }

    // Collect the instance property names
    String[] ipropsname = new String[iprops.length];
    for (int i = 0; i < iprops.length; i++)
      ipropsname[i] = iprops[i].getName();

    // useIprops alone decides the drill types, but labelling children by name also needs the data
    // length to equal the property count.
    boolean useIprops = (iprops.length > 0);

    Object[][] overallIdx;

    // If instance properties match the dataArray size - consider the array index names, else consider the
    // array index numbers
    if (useIprops && dataArray.length == iprops.length) {
      overallIdx = new Object[ipropsname.length][];
      for (int i = 0; i < ipropsname.length; i++) {
        Object[] childIdx = new Object[idx.length + 1];
        System.arraycopy(idx, 0, childIdx, 0, idx.length);
        childIdx[idx.length] = ipropsname[i];
        overallIdx[i] = childIdx;
      }
    } else {
      overallIdx = new Object[length][];
      for (int i = 0; i < length; i++) {
        Object[] childIdx = new Object[idx.length + 1];
        System.arraycopy(idx, 0, childIdx, 0, idx.length);
        childIdx[idx.length] = i + 1;
        overallIdx[i] = childIdx;
      }
    }

    // With properties, each child is drilled with its property's type, made a list type when the
    // parent is a list, and these replace the types chosen above.
    if (useIprops) {
      PropertyDescriptor[] typeofIProps = typeof.getInstanceProperties();
      drill = new Type[typeofIProps.length];
      if (listType) {
        for (int i = 0; i < drill.length; i++)
          drill[i] = typeofIProps[i].getType().listOf();
      } else {
        for (int i = 0; i < drill.length; i++)
          drill[i] = typeofIProps[i].getType();
      }
    }

    // Trim the drill types and the data to the number of indices
    int count = overallIdx.length;

    if (drill.length > count) {
      Type[] trimmedDrill = new Type[count];
      System.arraycopy(drill, 0, trimmedDrill, 0, count);
      drill = trimmedDrill;
    }

    if (dataArray.length > count) {
      Object[] trimmedData = new Object[count];
      System.arraycopy(dataArray, 0, trimmedData, 0, count);
      dataArray = trimmedData;
    }

    if (dataArray.length != count || dataArray.length != drill.length) {
      throw new ValidationException("Could not create interior indices, different lengths");
    }

    int resultLength = dataArray.length;
    List result = new ArrayList();
    for (int i = 0; i < resultLength; i++) {
      List indices = collectInteriorIndices(dataArray[i], overallIdx[i], drill[i]);
      for (Iterator iter = indices.iterator(); iter.hasNext();) {
        result.add(iter.next());
      }
    }

    return result;
  }
}
