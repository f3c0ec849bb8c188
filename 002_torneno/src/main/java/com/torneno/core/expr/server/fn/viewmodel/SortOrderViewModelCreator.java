/*
 * Builds the config-panel radio buttons and the navigator entry for the ascending argument of a
 * sortinfo system-rule call. handles decides whether this creator applies, and both builders then
 * show the same two localized labels, ascending and descending. The config panel pairs those
 * labels with boolean true and false. The navigator shows one label as literal text. In both, any
 * value that is not true, including null or empty, is shown as descending.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;

import java.util.Locale;

/**
 * A view model creator for the ascending parameter in sortinfo().
 * Returns the appropriate parent node path.
 */
public final class SortOrderViewModelCreator implements ConfigPanelViewModelCreator, NavigatorViewModelCreator
{
  /**
   * Bundle that supplies both labels; ASCENDING and DESCENDING below are used as keys into it.
   */
  private static final String VIEW_MODEL_CREATOR_RESOURCE_BUNDLE = "text.java.com.torneno.core.expd.expd_viewmodelcreator";
  private static final String SORT_INFO = "sortinfo";
  /**
   * Used twice: as the element name matched in handles and as the bundle key for the ascending
   * label.
   */
  private static final String ASCENDING = "ascending";
  private static final String DESCENDING = "descending";

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType type)
  {
    ParseModel parentParseModel = params.getParentParseModel();
    // Only arguments whose parent is a system rule can match; anything else returns false.
    if (parentParseModel != null && parentParseModel.isSystemRule())
    {
      ParseModel parseModel = params.getCurrentParseModel();
      // The value must be a true or false literal, or null, empty or an empty list. Other values,
      // such as a variable reference, are not taken even under sortinfo's ascending parameter.
      // Both names are compared case-insensitively.
      return (parseModel.isNullOrEmptyOrEmptyList() || parseModel.valueIsTrue() || parseModel.valueIsFalse()) &&
          SORT_INFO.equalsIgnoreCase(parentParseModel.getName()) &&
          ASCENDING.equalsIgnoreCase(parseModel.getElementName());
    }
    return false;
  }

  @Override
  public BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters params)
  {
    ParseModel parseModel = params.getCurrentParseModel();
    return new RadioButtonViewModel(parseModel)
      .setChoiceLabels(getChoiceLabels(params.getContext().getLocale()))
      .setChoiceValues(getChoiceValues())
      .setPath(params.getPath())
      .setValue(parseModel.valueIsTrue() ? Value.TRUE : Value.FALSE)
      .setReadOnly(params.getReadOnly());
  }

  @Override
  public boolean getIsResettable(BaseConfigPanelViewModel baseConfigPanelViewModel)
  {
    // This panel never offers a reset.
    return false;
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(ViewModelCreatorParameters params)
  {
    Locale locale = params.getContext().getLocale();

    NavigatorViewModel viewModel = NavigatorViewModel.create(params)
      .setPrimaryType(NavigatorViewModel.NavigatorViewModelType.LITERAL)
      .setPrimaryText(
        (params.getCurrentParseModel().valueIsTrue()? getAscendingInternationalized(locale):getDescendingInternationalized(locale)));

    // A leaf entry selects its parent's path rather than its own.
    if (viewModel.isLeaf())
    {
      viewModel.setSelectionValue(ParentNavigatorViewModelCreator.getParentPath(params));
    }

    return viewModel;
  }

  private Value<String[]> getChoiceLabels(Locale locale)
  {
    // Label order must line up with getChoiceValues: index 0 pairs ascending with true, and index
    // 1 pairs descending with false.
    return Type.LIST_OF_STRING.valueOf(new String[] {
      getAscendingInternationalized(locale), getDescendingInternationalized(locale)
    });
  }

  private static Value<Variant[]> getChoiceValues()
  {
    return Type.LIST_OF_VARIANT.valueOf(new Variant[] {
      new Variant(Type.getBooleanValue(true)), new Variant(Type.getBooleanValue(false))
    });
  }

  private String getAscendingInternationalized(Locale locale)
  {
    return ResourceFromBundleAppianInternal.getInternationalizedValue(
      VIEW_MODEL_CREATOR_RESOURCE_BUNDLE,
      ASCENDING,
      locale);
  }

  private String getDescendingInternationalized(Locale locale)
  {
    return ResourceFromBundleAppianInternal.getInternationalizedValue(
      VIEW_MODEL_CREATOR_RESOURCE_BUNDLE,
      DESCENDING,
      locale);
  }
}
