/*
 * Renders the pagesize input of a grid columns rule as a dropdown. handles() accepts the node only
 * when its parent system rule name, lowercased, is in getParentRuleNames(), and only when its
 * value is empty or exactly one of getDropdownValues(). The config panel model shows the parsed
 * integer, or the default page size when the value is empty. Subclasses can swap the parent rules,
 * values, labels and default through the protected getters.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.ParseModelUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

public class GridPageSizeViewModelCreator implements ConfigPanelViewModelCreator {

  /**
   * -1 is both the default and the first dropdown value, so an empty page size selects the
   * localized "all" entry.
   */
  private static final Value<Integer> DEFAULT_PAGE_SIZE = Type.INTEGER.valueOf(-1);
  private static final String RULE_INPUT_NAME = "pagesize";
  private static final String RESOURCE_BUNDLE = "text.java.com.torneno.core.expd.expd_viewmodelcreator";
  /**
   * There is one label fewer than there are values. getDropdownLabels prepends the "all" label,
   * giving six labels that line up with the six values: "all" with -1, "5" with 5, and so on.
   */
  private static final String[] DROPDOWN_LABELS = new String[]{"5", "10", "25", "50", "100"};
  private static final Integer[] DROPDOWN_VALUES = new Integer[] {-1, 5, 10, 25, 50, 100};
  private static final List<String> PARENT_TRIGGER_RULES = ImmutableList.of("gridlayoutcolumns", "recordgridlayoutcolumns");

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType handledParseModelType) {
    final ParseModel<ParseModel> current = params.getCurrentParseModel();
    final ParseModel<ParseModel> parent = params.getParentParseModel();
    if (parent != null && parent.isSystemRule() && parent.getName() != null 
        && getParentRuleNames().contains(parent.getName().toLowerCase()) 
        && RULE_INPUT_NAME.equalsIgnoreCase(current.getElementName())) {
      final String value = current.getValue();
      // Only empty values or values offered by the dropdown are handled here
      if (current.isNullOrEmptyOrEmptyList() || isValueInDropdownValues(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares text exactly, so "25" matches, while "025", " 25" and null do not.
   */
  private boolean isValueInDropdownValues(final String value) {
    final Integer[] values = getDropdownValues();
    for (int allowable : values) {
      if (String.valueOf(allowable).equals(value)) {
        return true;
      }
    }
    return false;
  }

  private String getAllLabel(final Locale locale) {
    return ResourceFromBundleAppianInternal.getInternationalizedValue(RESOURCE_BUNDLE, "all", locale);
  }

  protected List<String> getParentRuleNames() {
    return PARENT_TRIGGER_RULES;
  }

  protected Integer[] getDropdownValues() {
    return DROPDOWN_VALUES;
  }

  protected String[] getDropdownLabels(final Locale locale) {
    // The localized "all" text comes from the resource bundle for the caller's locale and is
    // placed first.
    final List<String> labels = Lists.asList(getAllLabel(locale), DROPDOWN_LABELS);
    return labels.toArray(new String[0]);
  }

  protected Value<Integer> getDefaultPageSize() {
    return DEFAULT_PAGE_SIZE;
  }

  @Override
  public BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters params)
      throws ScriptException {
    final ParseModel<ParseModel> parseModel = params.getCurrentParseModel();
    final Object[] modelPath = parseModel.getPath();
    final Value<Variant[]> variantPath = ParseModelUtils.convertObjectPathToVariantPath(modelPath);
    final String parsedValue = parseModel.getValue();
    Value<Integer> value = getDefaultPageSize();
    // handles() admits only empty values or the exact text of a listed integer, so the parse here
    // sees such a value.
    if (!parseModel.isNullOrEmptyOrEmptyList() && !Strings.isNullOrEmpty(parsedValue)) {
      value = Type.INTEGER.valueOf(Integer.valueOf(parsedValue));
    }
    return new DropdownViewModel(parseModel)
        .setPath(variantPath)
        .setChoiceLabels(Type.LIST_OF_STRING.valueOf(getDropdownLabels(params.getContext().getLocale())))
        .setChoiceValues(ParseModelUtils.convertObjectPathToVariantPath(getDropdownValues()))
        .setValue(value)
        .setReadOnly(params.getReadOnly());
  }

  @Override
  public boolean getIsResettable(final BaseConfigPanelViewModel viewModel) {
    // Page size dropdowns are never offered a reset.
    return false;
  }
}
