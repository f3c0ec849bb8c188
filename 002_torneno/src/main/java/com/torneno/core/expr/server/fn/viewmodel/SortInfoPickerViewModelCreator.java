/*
 * Offers a variable picker for the field input of a sortInfo system rule, with choices drawn from
 * the sort field browse data passed as an optional parameter. handles filters on the parent, the
 * input's name and that data. It then either loads picker choices from the data's bindings for an
 * empty field, or checks a typed string literal against the data. Both branches store variable
 * collections on the instance through setVariableCollections, so the state read later reflects the
 * most recent handles call on that instance, including the shared singleton. The picker is limited
 * to primitive fields with no type filter, and its display value drops the surrounding quotes.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import static com.torneno.core.expr.server.fn.viewmodel.ViewModelCreatorParameters.OptionalParameter.SORT_FIELD_BROWSE_DATA;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.variablesearch.VariableBindingsSearch;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.viewmodel.ViewModelCreatorParameters.OptionalParameter;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.data.TypeSelectionValidator;
import com.torneno.exprdesigner.data.VariableSignature;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A PickerViewModel creator for a Sort Info Field nodes. Call {@link SortInfoPickerViewModelCreator#getInstance()} to get a singleton.
 */
class SortInfoPickerViewModelCreator extends VariablePickerViewModelCreator {

  /**
   * Splits a dotted selection such as customer.name into [customer, name]: the first part names a
   * variable and the rest is a field path into its type.
   */
  private final static Pattern DOT = Pattern.compile("[.]");

  /**
   * Removes one leading and one trailing double quote, so the quoted literal "customer.name"
   * becomes customer.name; quotes inside the text are left alone.
   */
  private static final String BEGIN_AND_END_QUOTES = "^\"|\"$";

  private static final String SORT_INFO = "sortInfo";
  private static final String FIELD = "field";

  private static final Logger LOG = Logger.getLogger(SortInfoPickerViewModelCreator.class);

  private static SortInfoPickerViewModelCreator INSTANCE = new SortInfoPickerViewModelCreator();

  protected SortInfoPickerViewModelCreator() {
    // Declares SORT_FIELD_BROWSE_DATA as the optional parameter this creator accepts.
    this(Lists.newArrayList(OptionalParameter.SORT_FIELD_BROWSE_DATA));
  }

  private SortInfoPickerViewModelCreator(List<OptionalParameter> optionalParams) {
    super(optionalParams);
  }

  public static SortInfoPickerViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType nodeType) {
    ParseModel parentParseModel = params.getParentParseModel();

    if (!isAcceptedParent(parentParseModel)) {
      return false;
    }
    ParseModel currentParseModel = params.getCurrentParseModel();

    // this Creator can only handle Field keyword.
    if (!currentParseModel.isRuleInput() || !FIELD.equalsIgnoreCase(currentParseModel.getElementName())) {
      return false;
    }


    // Without the browse data the method falls through to false, even for an empty field.
    if (params.hasOptionalParam(SORT_FIELD_BROWSE_DATA)) {
      Value sortInfoData = params.getOptionalParam(SORT_FIELD_BROWSE_DATA);
      if (Value.isNull(sortInfoData) || Value.isEmptyList(sortInfoData)) {
        return false;
      }
      // An empty field takes its choices from the variable bindings of the browse data and is
      // always accepted.
      if (currentParseModel.isNullOrEmptyOrEmptyList()) {
        setVariableCollections(params.getVariableCollectionsFromBindings(SORT_FIELD_BROWSE_DATA));
        return true;
      }
      // Only string literals are checked against the data; any other filled value, such as an
      // expression or a number, is rejected.
      if (currentParseModel.isLiteral() && currentParseModel.hasSubtype(ParseModelNodeSubtype.fromTypeId(AppianTypeLong.STRING))) {
        // this is the case where a String literal has been manually typed into a Sort Info field.
        // check the value selected against the Sort Info Data.
        String selectedValue = currentParseModel.getValue().replaceAll(BEGIN_AND_END_QUOTES, "");
        // returns false if the value is not found or the Sort Info Data is not in a valid format.
        return checkValueIsInData(selectedValue, sortInfoData);
      } else {
        return false;
      }
    }
    return false;
  }

  /**
   * Matches sortInfo ignoring case; protected so a subclass can accept other parents.
   */
  protected boolean isAcceptedParent(ParseModel parentParseModel) {
    return (parentParseModel != null) && parentParseModel.isSystemRule() && SORT_INFO.equalsIgnoreCase(parentParseModel.getName());
  }

  private boolean checkValueIsInData(String selectedValue, Value sortInfoData) {
    try {
      setVariableCollections(VariableCollection.generateVariableCollections(sortInfoData));
      List<String> indices = Lists.newArrayList(DOT.split(selectedValue));
      for (VariableCollection variableCollection : getVariableCollections()) {
        for (VariableSignature variableSignature : variableCollection.getVariables()) {
          // For customer.name, a variable whose expressionable name is customer passes its
          // datatype to TypeSelectionValidator with the path [name]; the first variable that
          // validates returns true, and later variables are tried only while none has.
          if (variableSignature.getExpressionableName().equals(indices.get(0))) {
            List<String> path = indices.subList(1, indices.size());
            TypeSelectionValidator typeSelectionValidator = new TypeSelectionValidator(variableSignature.getType().getDatatype());
            if (typeSelectionValidator.isValidSelection(path.toArray(new String[path.size()]))) {
              return true;
            }
          }
        }
      }
    } catch (InvalidTypeException e) {
      // Malformed data is logged and treated the same as a value that was not found.
      LOG.error("The Sort Info Data is malformed. Cannot create VariableCollection.", e);
    }
    return false;
  }

  @Override
  protected Dictionary getVariables(ViewModelCreatorParameters params) {
    // Picker choices come from the bindings of the sort field browse data, not from the general
    // variable bindings.
    return params.getVariableBindings(SORT_FIELD_BROWSE_DATA).getValue();
  }

  @Override
  public VariableBindingsSearch.FilterType getFilterType() {
    return VariableBindingsSearch.FilterType.PRIMITIVE;
  }

  @Override
  public Optional<Long> getFilterId(ViewModelCreatorParameters params) {
    // Empty, so no type id narrows the choices beyond the primitive filter.
    return Optional.empty();
  }

  @Override
  public String getDisplayValue(ViewModelCreatorParameters params) {
    ParseModel currParseModel = params.getCurrentParseModel();
    if (currParseModel.isNullOrEmptyOrEmptyList()) {
      return null;
    }
    // Stripping the quotes shows the bare field path, which is the same form checkValueIsInData
    // compares.
    return currParseModel.getValue().replaceAll(BEGIN_AND_END_QUOTES, "");
  }

  @Override
  public String getInitialValue(ViewModelCreatorParameters params) {
    if (params.getCurrentParseModel().isNullOrEmptyOrEmptyList()) {
      return null;
    }
    // unlike the display value, the initial value keeps its quotes
    return params.getCurrentParseModel().getValue();
  }

  @Override
  public boolean getExcludeDomain() {
    return true;
  }

  @Override
  public boolean isTextLiteral() {
    return true;
  }
}
