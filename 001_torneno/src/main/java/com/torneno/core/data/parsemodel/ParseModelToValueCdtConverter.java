/*
 * Supplies the field values that the ParseModelConverter base turns into a parse model CDT record.
 * Each getter turns one property of the wrapped model into a typed Value. Enums are stored as
 * their strings under a type looked up by the enum's simple class name, tokens become a list of
 * token records, subtypes go through the subtype converter, and details are wrapped as a variant.
 * The target record type depends on whether the model is an ImmutableParseModel. Static helpers
 * expose the CDT types and wrap existing references.
 */
package com.torneno.core.data.parsemodel;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableParseModel;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.ImmutableParseModelConstants;
import com.torneno.core.expr.portable.cdt.ParseModelConstants;
import com.torneno.core.expr.portable.cdt.ParseModelTokensConstants;
import com.torneno.core.expr.portable.cdt.ParseModelUnlimitedParameterPosition;
import com.torneno.core.util.FluentRecord;
import com.torneno.core.util.FluentValueList;

import javax.xml.namespace.QName;

public final class ParseModelToValueCdtConverter extends ParseModelConverter{

  private final BaseParseModel<?> instance;

  ParseModelToValueCdtConverter(BaseParseModel<?> instance){
    this.instance = instance;
  }

  /**
   * Callers pass Java simple class names, so each enum class name must equal its CDT type's local
   * part in this namespace.
   */
  private static Type getTypeByLocalPart(String localPart){
    QName qName = new QName("http://www.appian.com/ae/types/2009", localPart);
    return Type.getType(qName);
  }

  @Override
  protected BaseParseModel getInstance(){
    return instance;
  }

  @Override
  protected Type getTargetConversionType(){
   // Immutable models convert to the immutable CDT, and every other model converts to the ordinary
   // one.
   if(instance instanceof ImmutableParseModel){
     return Type.getType(ImmutableParseModelConstants.QNAME);
   }
   return Type.getType(ParseModelConstants.QNAME);
  }

  @Override
  public Value<?> getUnlimitedTypeValue(){
    UnlimitedParameterPosition unlimitedParameterPosition = instance.getUnlimitedParameterPosition();
    // An absent position is stored as an empty string, which UnlimitedParameterPosition.fromName
    // turns back into null.
    return getTypeByLocalPart(ParseModelUnlimitedParameterPosition.class.getSimpleName()).valueOf(unlimitedParameterPosition!=null?unlimitedParameterPosition.toString():"");
  }

  @Override
  public Value<?> getElementTypeValue(){
    ParseModelElementType elementType = instance.getElementType();
    Type parseModelElementType = getTypeByLocalPart(ParseModelElementType.class.getSimpleName());

    // A missing element type becomes a typed null, not an empty string.
    if(elementType == null){
      return parseModelElementType.nullValue();
    }else{
      return parseModelElementType.valueOf(elementType.toString());
    }
  }

  @Override
  protected Value<?> emptyChildrenList(){
    // The empty children list has the same type as the target record, so an immutable parent gets
    // an empty list of immutable models.
    Type listOfParseModelType = getTargetConversionType().listOf();
    Object[] emptyOf = listOfParseModelType.emptyOf();
    return listOfParseModelType.valueOf(emptyOf);
  }

  @Override
  public Value<?> getTypeValue(){
    Type parseModelNodeType = getTypeByLocalPart(ParseModelNodeType.class.getSimpleName());
    if(instance.getType() == null){
      return parseModelNodeType.nullValue();
    }else{
      return parseModelNodeType.valueOf(instance.getType().toString());
    }
  }

  @Override
  public Value<?> getTokensValue(){
    Type parseModelTokensType = Type.getType(ParseModelTokensConstants.QNAME);
    // Each inner token list becomes one record with a "tokens" field, so [["a","b"],["c"]] yields
    // two records. These are gathered into one list typed as the token CDT.
    return instance.getTokens().stream()
      .map(tokenList -> Type.LIST_OF_STRING.valueOf(tokenList
        .toArray(new String[0])))
      .map(tokenListValue -> FluentRecord.create(parseModelTokensType)
        .put("tokens", tokenListValue)
        .toValue())
      .reduce(FluentValueList.create(), (FluentValueList list, Value tokens) -> {
        return list.add(tokens);
      }, (list, ignore) -> {
        return list;
      }).toValue(parseModelTokensType.getTypeId().longValue());
  }


  @Override
  public Value<?> getSubtypeValue(){
    return ParseModelNodeSubtype.ParseModelNodeSubtypeValueConverter.toValue(instance.getSubtypes());
  }

  @Override
  public Value<?> getDetailsValue(){
    Value<?> detailsValue = instance.getDetails();
    if(detailsValue == null){
      return Type.VARIANT.nullValue();
    }
    // A value that is already a variant is returned as is, so it is not wrapped twice.
    if(detailsValue.getType().isVariant()){
      return detailsValue;
    }
    return Type.VARIANT.valueOf(new Variant(detailsValue));
  }

  @Override
  protected Value<FieldAddressable> toValue(BaseParseModel instance){
    // Converts the model passed in, which may be a child, rather than the instance field.
    return createRecordConverter(instance).toValue();
  }

  public static Type<Object> getParseModelCdtType(){
    return Type.getType(ParseModelConstants.QNAME);
  }

  /**
   * The parse model CDT type, as the designer functions name it.
   */
  public static Type<Object> getParseModelType(){
    return getParseModelCdtType();
  }

  public static Type<Object> getParseModelCdtListType(){
    return Type.getType(ParseModelConstants.QNAME).listOf();
  }

  public static Type<Object> getImmutableParseModelType(){
    return Type.getType(ImmutableParseModelConstants.QNAME);
  }

    /**
     * Returns a {@code Value} of either {@code ParseModel_CDT} or {@code ImmutableParseModel_CDT} based on the input type,
     * using {@code Type.valueOf} to wrap the portable reference.
     *
     * @param parseModel a portable reference
     * @return {@link Value}
     */
  public static Value<? extends FieldAddressable> toParseModelCDTValue(FieldAddressable parseModel){
    // Checks the immutable case first; any other reference is wrapped as the ordinary parse model
    // CDT.
    if (parseModel instanceof ImmutableParseModel){
      return (Value<? extends FieldAddressable>) (Value) getImmutableParseModelType().valueOf(parseModel);
    } else {
      return (Value<? extends FieldAddressable>) (Value) getParseModelCdtType().valueOf(parseModel);
    }
  }

  }
