/*
 * Builds a static nested dictionary once, on first use, and returns it from eval. The dictionary
 * maps lower-cased component names to per-parameter hints used when producing errors about what a
 * container may hold. The builder first assembles plain Java maps of parameter names, category
 * lists of component names and type display names. It derives exclusion lists from the categories,
 * then turns each hint into a small Dictionary value keyed by title, disallowTypes, providedTypes,
 * typeDisplayName, hasNoSuggestions or parameterName. All callers share one cached instance
 * guarded by the class lock, and getDictionaryAtKey reads a single entry back out of it.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.torneno.core.expr.exceptions.ScriptException;

/**
* An internal-only class that returns a dictionary that can be used to assist 
* in generating contextual Sail-based errors at a per-container level.
*
*/
public final class GetContainerContextMapAppianInternal  extends Function {
  
  /**
   * Keys into the type display name map built by makeTypeDisplayNamesMap; COMPONENT, for instance,
   * resolves to listOfComponents there.
   */
  private static final String COLUMN = "column"; 
  private static final String IMAGE = "image"; 
  private static final String GRIDCELLS = "gridcells"; 
  private static final String COMPONENT = "component"; 
  
  /**
   * Category key for the three layouts that hold contents; it seeds both exclusion lists and is
   * the title used for column-content and top-level hints.
   */
  private static final String CONTAINERS = "containers"; 
  
  /**
   * Keys of the parameter name map; most of them map to themselves, so the looked-up name equals
   * the key.
   */
  private static final String SAVE_VALUE_TO = "savevalueto"; 
  private static final String SELECTED_INDEX = "selectedindex"; 
  private static final String SELECTED_VALUE = "selectedvalue"; 
  private static final String SELECTED_INDICES = "selectedindices"; 
  private static final String SAVE_SELECTION_TO = "saveselectionto"; 
  private static final String SELECTED_VALUES = "selectedvalues"; 
  /**
   * Category of rich text pieces excluded at top level; its four names join the top-level
   * exclusion list.
   */
  private static final String RICHTEXT_DISALLOWED_TOPLEVEL_ITEMS = "richtextdisallowedtoplevelitems"; 
  /**
   * Lower-case form, used both as the title of series hints and as the outer map key for the
   * series component itself.
   */
  private static final String CHART_SERIES_PARAM = "chartseries"; 
  /**
   * Mixed-case form, used as the category key and as the one component name that this category
   * lists.
   */
  private static final String CHART_SERIES_RULE = "chartSeries"; 
  /**
   * Category and title keys for the grid layout hints; each maps to a single-name category.
   */
  private static final String GRIDCOLUMNCONFIGS = "gridcolumnconfigs"; 
  
  private static final String GRIDHEADERS = "gridheaders"; 
  
  private static final String GRIDROWS = "gridrows"; 
  
  private static final String GRIDCOLUMNS = "gridcolumns"; 
  
  /**
   * Keys that appear inside the per-parameter hint dictionaries rather than in the outer map.
   */
  private static final String TYPE_DISPLAY_NAME = "typeDisplayName"; 
  private static final String PARAMETER_NAME = "parameterName"; 
  private static final String HAS_NO_SUGGESTIONS = "hasNoSuggestions"; 
  private static final String PROVIDED_TYPES = "providedTypes"; 
  private static final String DISALLOW_TYPES = "disallowTypes"; 
  /**
   * Parameter keys used inside each component's entry, one per parameter being described.
   */
  private static final String TEXT = "text"; 
  private static final String SECONDARYBUTTONS = "secondarybuttons"; 
  private static final String PRIMARYBUTTONS = "primarybuttons"; 
  private static final String BUTTONS = "buttons"; 
  private static final String SAVEINTO = "saveinto"; 
  private static final String VALUE = "value"; 
  private static final String LINKS = "links"; 
  private static final String IMAGES = "images"; 
  private static final String DATA = "data"; 
  private static final String COLUMNCONFIGS = "columnconfigs"; 
  private static final String HEADERCELLS = "headercells"; 
  private static final String ROWS = "rows"; 
  private static final String ID = "id"; 
  private static final String SECONDCOLUMNCONTENTS = "secondcolumncontents"; 
  
  private static final String FIRSTCOLUMNCONTENTS = "firstcolumncontents"; 
  private static final String ITEMS = "items"; 
  private static final String CONTENTS = "contents"; 
  private static final String COLUMNS = "columns"; 
  private static final String SERIES = "series"; 
  /**
   * Key under which each suggestion hint stores the category name it was built from.
   */
  private static final String TITLE = "title"; 
  
  /**
   * Shared boolean values reused by every hint; TRUE also fills the hasNoSuggestions flag and the
   * disallowTypes flag of exclusion hints.
   */
  private static final Value TRUE = Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE); 
  private static final Value FALSE = Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE);
  
  private static final long serialVersionUID = 121391713664054146L;
  
  /**
   * Cached result of initializeContextMap; null until the first getContainerContextMap call, then
   * shared by every caller and not rebuilt afterwards.
   */
  private static Dictionary contextMap = null;
  

  /**
   * Ignores its arguments, path and context, so each call yields the same cached dictionary
   * wrapped as a dictionary value.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    
    return Type.DICTIONARY.valueOf(getContainerContextMap());
  }


  /**
   * Gets a reference to the internal dictionary, creating it if needed.
   * @return the context map
   */
  public static Dictionary getContainerContextMap() {
    // Locks on the class object so two threads calling at once cannot both see null and build the
    // map twice; the read for the return also happens under the lock.
    synchronized (GetContainerContextMapAppianInternal.class) {
      if (null == contextMap) {
        contextMap = initializeContextMap();
      }
      return contextMap;
    }
  }
  
  
  /**
   * Create a Dictionary with helpful information about each container type.
   * 
   * Comments call out where keys are parent->getAttribute() relationships instead of
   * just getAttribute();
   * 
   * @return a new dictionary containing the helpful error generation content
   */
  private static Dictionary initializeContextMap() {
    // The plain Java maps come first because the exclusion lists below are derived from the
    // category definitions.
    Map<String, String> parameterNames = makeParamNamesMap();
    Map<String, String[]> categoryDefinitions = makeCategoryDefinitionsMap();
    Map<String, String> typeDisplayNamesMap = makeTypeDisplayNamesMap();
    // With the shown categories this list holds 21 names: 7 links, 2 buttons, 2 grid columns, 1
    // grid row, 1 header cell, 1 column config, 1 series, 2 images and 4 rich text pieces.
    List<String> notAllowedAtTopLevel = makeNotAllowedAtTopLevelMap(categoryDefinitions);
    
    // Columns exclude the three containers plus everything excluded at top level, giving 3 + 21 =
    // 24 names, with the container names first.
    List<String> notAllowedInColumns = Lists.newArrayList();
    notAllowedInColumns.addAll(Arrays.asList(categoryDefinitions.get(CONTAINERS)));
    notAllowedInColumns.addAll(notAllowedAtTopLevel);
    
    // Sections add sectionLayout to the column list, giving 1 + 24 = 25 names, so a section layout
    // cannot be suggested inside another section layout.
    List<String> notAllowedInSections = Lists.newArrayList();
    notAllowedInSections.addAll(Arrays.asList(categoryDefinitions.get("sections")));
    notAllowedInSections.addAll(notAllowedInColumns);
    
    // Only the top-level list is wrapped as a Value here, since it goes into one hint unchanged;
    // the other two stay arrays and are wrapped separately by each hint that uses them.
    Value notAllowedAtTopLevelVal = toValue(notAllowedAtTopLevel);
    
    Map<String, Value> mapDictionary = makeContextMap(parameterNames, categoryDefinitions, 
        typeDisplayNamesMap, notAllowedAtTopLevelVal, 
        notAllowedInColumns.toArray(new String[0]), notAllowedInSections.toArray(new String[0]));

    // Keys and values are read from the same unmodified HashMap, so their iteration orders match
    // and each key stays paired with its own value, although that order itself is arbitrary.
    String[] keys = mapDictionary.keySet().toArray(new String[0]);
    return new Dictionary(keys, mapDictionary.values().toArray());
  }
  

  /**
   * Builds the map from each component name to the hints for its parameters.
   */
  private static Map<String, Value> makeContextMap(Map<String, String> parameterNames, 
      Map<String, String[]> categoryDefinitions, Map<String, String> typeDisplayNamesMap, final Value notAllowedAtTopLevel,
      final String[] notAllowedInColumns,
      final String[] notAllowedInSections) {
    // One dictionary value shared by every plain field below; its single generic flag set to TRUE
    // is the whole entry for those components.
    final Value friendlyNameDictionary = Type.DICTIONARY.valueOf(new Dictionary(new String[] { "generic" }, new Value[] { TRUE }));
    
    // Outer map keyed by lower-cased component name; each value is a dictionary from parameter
    // name to hint.
    Map<String, Value> contextMap = Maps.newHashMap();
    // EMPTYINTERFACE
    Map<String, Value> inner = Maps.newHashMap();
    // The empty interface entry uses a bare two-key hint with no title: TRUE for disallowTypes and
    // the 21-name top-level list as providedTypes. Later entries each get a fresh inner HashMap,
    // so no hint carries over between components.
    inner.put(ITEMS,  // emptyInterface->items()
        Type.DICTIONARY.valueOf(new Dictionary(new String[] { DISALLOW_TYPES, PROVIDED_TYPES },
          new Value[] { TRUE, notAllowedAtTopLevel })));
    contextMap.put("emptyinterface", toDictionary(inner));
    
    // Components that use friendlyNameDictionary
    contextMap.put("datefield", friendlyNameDictionary); 
    contextMap.put("datetimefield", friendlyNameDictionary); 
    contextMap.put("documentbrowserfieldcolumns", friendlyNameDictionary); 
    contextMap.put("documentdownloadlink", friendlyNameDictionary); 
    contextMap.put("documentimage", friendlyNameDictionary); 
    contextMap.put("encryptedtextfield", friendlyNameDictionary); 
    contextMap.put("floatingpointfield", friendlyNameDictionary); 
    contextMap.put("gridlayoutcolumnconfig", friendlyNameDictionary); 
    contextMap.put("gridlayoutheadercell", friendlyNameDictionary); 
    contextMap.put("integerfield", friendlyNameDictionary); 
    contextMap.put("milestonefield", friendlyNameDictionary); 
    contextMap.put("newsentrylink", friendlyNameDictionary); 
    contextMap.put("paragraphfield", friendlyNameDictionary); 
    contextMap.put("processtasklink", friendlyNameDictionary); 
    contextMap.put("progressbarfield", friendlyNameDictionary); 
    contextMap.put("recordlink", friendlyNameDictionary); 
    contextMap.put("safelink", friendlyNameDictionary); 
    contextMap.put("textfield", friendlyNameDictionary); 
    contextMap.put("timedisplayfield", friendlyNameDictionary); 
    contextMap.put("userrecordlink", friendlyNameDictionary); 
    contextMap.put("webimage", friendlyNameDictionary);
    
    // Components with a list of strings and a destination parameter
    inner = Maps.newHashMap();
    // Hints without suggestions carry only a parameter name; for example SELECTED_VALUES looks up
    // selectedvalues and yields {hasNoSuggestions: TRUE, parameterName: selectedvalues}.
    inner.put(VALUE, // checkboxField->value()
        paramWithSpecialFriendlyName(parameterNames.get(SELECTED_VALUES)));
    inner.put(SAVEINTO,  // checkboxField->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    // Component keys are stored lower-cased, which is the form getDictionaryAtKey looks up.
    contextMap.put("checkboxfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // checkboxFieldByIndex->value()
        paramWithSpecialFriendlyName(parameterNames.get(SELECTED_INDICES)));
    inner.put(SAVEINTO,  // checkboxFieldByIndex->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("checkboxfieldbyindex", toDictionary(inner));
    
    // Components with a single 'any' type and a destination parameter
    inner = Maps.newHashMap();
    inner.put(SAVEINTO,  // dropdownField->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    // The value hint adds the listOfVariant display name from the anyType entry alongside the
    // parameter name.
    inner.put(VALUE,  // dropdownField->value()
        paramWithSpecialFriendlyAndTypeName(parameterNames.get(SELECTED_VALUE), 
            typeDisplayNamesMap.get("anyType")));
    inner.put(SAVEINTO,  // dropdownField->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("dropdownfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // dropdownFieldByIndex->value()
        paramWithSpecialFriendlyName(parameterNames.get(SELECTED_INDEX)));
    inner.put(SAVEINTO,  // dropdownFieldByIndex->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("dropdownfieldbyindex", toDictionary(inner));
    
    // VALUE resolves to valueword in the parameter name map, not to value, while SAVE_VALUE_TO
    // resolves to savevalueto.
    inner = Maps.newHashMap();
    // Components with an 'anyType' value and a destination parameter
    inner.put(VALUE,  // dynamicLink->value()
        paramWithSpecialFriendlyName(parameterNames.get(VALUE)));
    inner.put(SAVEINTO,  // dynamicLink->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_VALUE_TO)));
    contextMap.put("dynamiclink", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // The upload field uses its own two parameter names, each mapping to itself.
    inner.put(VALUE,  // fileUploadField->value()
        paramWithSpecialFriendlyName(parameterNames.get("selecteddocument")));
    inner.put(SAVEINTO,  // fileUploadField->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get("fileuploadsaveinto")));
    contextMap.put("fileuploadfield", toDictionary(inner));    
    
    inner = Maps.newHashMap();
    inner.put(VALUE, // multipleDropdownField->value()
        paramWithSpecialFriendlyName(parameterNames.get(SELECTED_VALUES)));
    inner.put(SAVEINTO,  // multipleDropdownField->saveInto() 
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("multipledropdownfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // multipleDropdownFieldByIndex->value()
        paramWithSpecialFriendlyName(parameterNames.get(SELECTED_INDICES)));
    inner.put(SAVEINTO,  // multipleDropdownFieldByIndex->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("multipledropdownfieldbyindex", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // radioButtonField->value()
        paramWithSpecialFriendlyAndTypeName(parameterNames.get(SELECTED_VALUE), 
            typeDisplayNamesMap.get("anyType")));
    inner.put(SAVEINTO,  // radioButtonField->saveInto() 
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("radiobuttonfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // radioButtonFieldByIndex->value()
        paramWithSpecialFriendlyName(parameterNames.get(SELECTED_INDEX)));
    inner.put(SAVEINTO,  // radioButtonFieldByIndex->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("radiobuttonfieldbyindex", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // buttonWidget->value() 
        paramWithSpecialFriendlyName(parameterNames.get(VALUE)));
    inner.put(SAVEINTO,  // buttonWidget->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_VALUE_TO)));
    contextMap.put("buttonwidget", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // buttonWidgetSubmit->value() 
        paramWithSpecialFriendlyName(parameterNames.get(VALUE)));
    inner.put(SAVEINTO,  // buttonWidgetSubmit->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_VALUE_TO)));
    contextMap.put("buttonwidgetsubmit", toDictionary(inner));
    
    // Components that provide a single set of suggestions
    inner = Maps.newHashMap();
    // Suggestion hints carry a category name as title, FALSE for disallowTypes and the category's
    // component names as providedTypes; here that is buttonWidget and buttonWidgetSubmit.
    inner.put(BUTTONS, // buttonArrayLayout->buttons() 
        paramWithSuggestions(BUTTONS, FALSE, categoryDefinitions.get(BUTTONS)));
    contextMap.put("buttonarraylayout", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // Both button parameters of this layout get equal but separately built hint values.
    inner.put(PRIMARYBUTTONS,  // buttonLayout->primaryButtons()
        paramWithSuggestions(BUTTONS, FALSE, categoryDefinitions.get(BUTTONS)));
    inner.put(SECONDARYBUTTONS,  // buttonLayout->secondaryButtons() 
        paramWithSuggestions(BUTTONS, FALSE, categoryDefinitions.get(BUTTONS)));
    contextMap.put("buttonlayout", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // Every chart entry offers the chartSeries component as its only suggestion, titled with the
    // lower-case chartseries.
    inner.put(SERIES, // barChartField->series()
        paramWithSuggestions(CHART_SERIES_PARAM, FALSE, categoryDefinitions.get(CHART_SERIES_RULE)));
    contextMap.put("barchartfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(SERIES, // barChart->series()
        paramWithSuggestions(CHART_SERIES_PARAM, FALSE, categoryDefinitions.get(CHART_SERIES_RULE)));
    contextMap.put("barchart", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(SERIES,  // columnChartField->series()
        paramWithSuggestions(CHART_SERIES_PARAM, FALSE, categoryDefinitions.get(CHART_SERIES_RULE)));
    contextMap.put("columnchartfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(SERIES, // columnChart->series()
        paramWithSuggestions(CHART_SERIES_PARAM, FALSE, categoryDefinitions.get(CHART_SERIES_RULE)));
    contextMap.put("columnchart", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(SERIES, // lineChartField->series()
        paramWithSuggestions(CHART_SERIES_PARAM, FALSE, categoryDefinitions.get(CHART_SERIES_RULE)));
    contextMap.put("linechartfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(SERIES, // lineChart->series()
        paramWithSuggestions(CHART_SERIES_PARAM, FALSE, categoryDefinitions.get(CHART_SERIES_RULE)));
    contextMap.put("linechart", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(SERIES,  // pieChartField->series()
        paramWithSuggestions(CHART_SERIES_PARAM, FALSE, categoryDefinitions.get(CHART_SERIES_RULE)));
    contextMap.put("piechartfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(SERIES,  // pieChart->series() 
        paramWithSuggestions(CHART_SERIES_PARAM, FALSE, categoryDefinitions.get(CHART_SERIES_RULE)));
    contextMap.put("piechart", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // The column-array layouts all offer columnLayout as their only suggestion.
    inner.put(COLUMNS, // dashboardLayoutColumns->columns() 
        paramWithSuggestions(COLUMNS, FALSE, categoryDefinitions.get(COLUMNS)));
    contextMap.put("dashboardlayoutcolumns", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(COLUMNS,  // formLayoutColumns->columns()
        paramWithSuggestions(COLUMNS, FALSE, categoryDefinitions.get(COLUMNS)));
    contextMap.put("formlayoutcolumns", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(COLUMNS, // sectionLayoutColumns->columns() 
        paramWithSuggestions(COLUMNS, FALSE, categoryDefinitions.get(COLUMNS)));
    contextMap.put("sectionlayoutcolumns", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(COLUMNS, // columnArrayLayout->columns() 
        paramWithSuggestions(COLUMNS, FALSE, categoryDefinitions.get(COLUMNS)));
    contextMap.put("columnarraylayout", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // Unlike the FALSE hints, this one sets disallowTypes to TRUE and lists the 24 column
    // exclusions as providedTypes, shown as listOfComponents.
    inner.put(CONTENTS, // columnLayout->contents()
        paramWithSuggestionsAndSpecialTypeName(CONTAINERS, TRUE, notAllowedInColumns, 
            typeDisplayNamesMap.get(COMPONENT)));
    contextMap.put("columnlayout", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // The top-level array reuses the 24-name column exclusion list rather than the 21-name
    // top-level one, and carries no type display name.
    inner.put(ITEMS,  // topLevelArray->items()
        paramWithSuggestions(CONTAINERS, TRUE, notAllowedInColumns));
    contextMap.put("toplevelarray", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(FIRSTCOLUMNCONTENTS,  // dashboardLayout->firstColumnContents()
        paramWithSuggestionsAndSpecialTypeName(CONTAINERS, TRUE, notAllowedInColumns,
            typeDisplayNamesMap.get(COMPONENT)));
    inner.put(SECONDCOLUMNCONTENTS,  // dashboardLayout->secondColumnContents()
        paramWithSuggestionsAndSpecialTypeName(CONTAINERS, TRUE, notAllowedInColumns,
            typeDisplayNamesMap.get(COMPONENT)));
    contextMap.put("dashboardlayout", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(FIRSTCOLUMNCONTENTS,  // formLayout->firstColumnContents() 
        paramWithSuggestionsAndSpecialTypeName(CONTAINERS, TRUE, notAllowedInColumns,
            typeDisplayNamesMap.get(COMPONENT)));
    inner.put(SECONDCOLUMNCONTENTS,  // formLayout->secondColumnContents() 
        paramWithSuggestionsAndSpecialTypeName(CONTAINERS, TRUE, notAllowedInColumns,
            typeDisplayNamesMap.get(COMPONENT)));
    contextMap.put("formlayout", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // Section layouts use the 25-name list, which also excludes sectionLayout.
    inner.put(FIRSTCOLUMNCONTENTS,  // sectionLayout->firstColumnContents()
        paramWithSuggestionsAndSpecialTypeName(CONTAINERS, TRUE, notAllowedInSections,
            typeDisplayNamesMap.get(COMPONENT)));
    inner.put(SECONDCOLUMNCONTENTS,  // sectionLayout->secondColumnContents() 
        paramWithSuggestionsAndSpecialTypeName(CONTAINERS, TRUE, notAllowedInSections,
            typeDisplayNamesMap.get(COMPONENT)));
    contextMap.put("sectionlayout", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // Grid row contents suggest the 18 grid cell component names with FALSE and show
    // listOfComponents as the display name.
    inner.put(CONTENTS,  // gridRowLayout->contents()
        paramWithSuggestionsAndSpecialTypeName(GRIDCELLS, FALSE, categoryDefinitions.get(GRIDCELLS),
            typeDisplayNamesMap.get(COMPONENT)));
    // ID resolves to identifier in the parameter name map.
    inner.put(ID,  // gridRowLayout->id()
        paramWithSpecialFriendlyName(parameterNames.get(ID)));
    contextMap.put("gridrowlayout", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(CONTENTS,  // rowLayout->contents()
        paramWithSuggestions(GRIDCELLS, FALSE, categoryDefinitions.get(GRIDCELLS)));
    contextMap.put("rowlayout", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // The grid field has three hints: two plain parameter names and a column suggestion list of
    // gridTextColumn and gridImageColumn, shown as listOfColumns.
    inner.put(VALUE,  // gridField->value()
        paramWithSpecialFriendlyName(parameterNames.get("pagingandselectionvalue")));
    inner.put(SAVEINTO,  // gridField->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get("savepagingandselectionto")));
    inner.put(COLUMNS,  // gridField->columns()
        paramWithSuggestionsAndSpecialTypeName(GRIDCOLUMNS, FALSE, categoryDefinitions.get(GRIDCOLUMNS),
            typeDisplayNamesMap.get(COLUMN)));
    contextMap.put("gridfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // Each grid layout parameter suggests a one-name category: header cell, row layout and column
    // config.
    inner.put(HEADERCELLS,  // gridLayout->headerCells()
        paramWithSuggestions(GRIDHEADERS, FALSE, categoryDefinitions.get(GRIDHEADERS)));
    inner.put(ROWS,  // gridLayout->rows()
        paramWithSuggestions(GRIDROWS, FALSE, categoryDefinitions.get(GRIDROWS)));
    inner.put(COLUMNCONFIGS,  // gridLayout->columnConfigs()
        paramWithSuggestions(GRIDCOLUMNCONFIGS, FALSE, categoryDefinitions.get(GRIDCOLUMNCONFIGS)));
    contextMap.put("gridlayout", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // Image hints suggest documentImage and webImage; this one and imageField add listOfImages,
    // while the gallery entry adds no display name.
    inner.put(DATA,  // gridImageColumn->data()
        paramWithSuggestionsAndSpecialTypeName(IMAGES, FALSE, categoryDefinitions.get(IMAGES),
            typeDisplayNamesMap.get(IMAGE)));
    contextMap.put("gridimagecolumn", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(IMAGES,  // imageField->images()
        paramWithSuggestionsAndSpecialTypeName(IMAGES, FALSE, categoryDefinitions.get(IMAGES),
            typeDisplayNamesMap.get(IMAGE)));
    contextMap.put("imagefield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(IMAGES,  // imageGalleryField->images() 
        paramWithSuggestions(IMAGES, FALSE, categoryDefinitions.get(IMAGES)));
    contextMap.put("imagegalleryfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(LINKS,  // chartSeries->links()
        paramWithSuggestionsAndSpecialTypeName(LINKS, FALSE, categoryDefinitions.get(LINKS),
            typeDisplayNamesMap.get("link")));
    // The series component is keyed by the lower-case chartseries constant, matching the
    // lower-cased form used for lookups.
    contextMap.put(CHART_SERIES_PARAM, toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(DATA,  // gridLinkColumn->data() 
        paramWithSuggestions(LINKS, FALSE, categoryDefinitions.get(LINKS)));
    contextMap.put("gridlinkcolumn", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(LINKS,  // gridTextColumn->links()
        paramWithSuggestionsAndSpecialTypeName(LINKS, FALSE, categoryDefinitions.get(LINKS),
            typeDisplayNamesMap.get("link")));
    contextMap.put("gridtextcolumn", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(LINKS,  // linkField->links()
        paramWithSuggestionsAndSpecialTypeName(LINKS, FALSE, categoryDefinitions.get(LINKS),
            typeDisplayNamesMap.get("link")));
    contextMap.put("linkfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // The literal equals SELECTED_VALUES, so the custom picker resolves to the same parameter name
    // as the checkbox field.
    inner.put(VALUE,  // pickerFieldCustom->value()
        paramWithSpecialFriendlyName(parameterNames.get("selectedvalues")));
    inner.put(SAVEINTO,  // pickerFieldCustom->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("pickerfieldcustom", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // pickerFieldDocuments->value() 
        paramWithSpecialFriendlyName(parameterNames.get("selecteddocuments")));
    inner.put(SAVEINTO,  // pickerFieldDocuments->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("pickerfielddocuments", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // pickerFieldDocumentsAndFolders->value() 
        paramWithSpecialFriendlyName(parameterNames.get("selecteddocumentsorfolders")));
    inner.put(SAVEINTO,  // pickerFieldDocumentsAndFolders->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("pickerfielddocumentsandfolders", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // pickerFieldFolders->value() 
        paramWithSpecialFriendlyName(parameterNames.get("selectedfolders")));
    inner.put(SAVEINTO,  // pickerFieldFolders->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("pickerfieldfolders", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // pickerFieldGroups->value() 
        paramWithSpecialFriendlyName(parameterNames.get("selectedgroups")));
    inner.put(SAVEINTO,  // pickerFieldGroups->saveInto() 
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("pickerfieldgroups", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // pickerFieldUsers->value() 
        paramWithSpecialFriendlyName(parameterNames.get("selectedusers")));
    inner.put(SAVEINTO,  // pickerFieldUsers->saveInto() 
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("pickerfieldusers", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(VALUE,  // pickerFieldUsersAndGroups->value() 
        paramWithSpecialFriendlyName(parameterNames.get("selectedusersorgroups")));
    inner.put(SAVEINTO,  // pickerFieldUsersAndGroups->saveInto()
        paramWithSpecialFriendlyName(parameterNames.get(SAVE_SELECTION_TO)));
    contextMap.put("pickerfieldusersandgroups", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(LINKS,  // anyLinkField->links() 
        paramWithSuggestions(LINKS, FALSE, categoryDefinitions.get(LINKS)));
    contextMap.put("anylinkfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    // Rich text entries draw on three categories: display fields take items and both list types,
    // items take only richTextItem, and lists take items and list items.
    inner.put(VALUE,  // richTextDisplayField->value() 
        paramWithSuggestions("richtextdisplayfieldcomponents", FALSE, categoryDefinitions.get("richtextdisplayfieldcomponents")));
    contextMap.put("richtextdisplayfield", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(TEXT,  // richTextItem->text()
        paramWithSuggestions("richtextitemcomponent", FALSE, categoryDefinitions.get("richtextitemcomponent")));
    contextMap.put("richtextitem", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(ITEMS, //richTextBulletedList->items()
        paramWithSuggestions("richtextlistcomponents", FALSE, categoryDefinitions.get("richtextlistcomponents")));
    contextMap.put("richtextbulletedlist", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(ITEMS, // richTextNumberedList->items() 
        paramWithSuggestions("richtextlistcomponents", FALSE, categoryDefinitions.get("richtextlistcomponents")));
    contextMap.put("richtextnumberedlist", toDictionary(inner));
    
    inner = Maps.newHashMap();
    inner.put(TEXT,  // richTextListItem->text() 
        paramWithSuggestions("richtextitemcomponent", FALSE, categoryDefinitions.get("richtextitemcomponent")));
    contextMap.put("richtextlistitem", toDictionary(inner));
    // Returned as a plain HashMap; initializeContextMap copies its keys and values into the final
    // Dictionary.
    return contextMap;
  }

  /**
   * Build a list that identifies the components that are not allowed
   * at the top level.
   */
  private static List<String> makeNotAllowedAtTopLevelMap(Map<String, String[]> categoryDefinitions) {
    // Each category named here must be defined, since Arrays.asList throws NullPointerException
    // when handed a null array; the order of additions only sets the order of names in the list.
    List<String> notAllowedAtTopLevel = Lists.newArrayList();
    notAllowedAtTopLevel.addAll(Arrays.asList(categoryDefinitions.get(LINKS)));
    notAllowedAtTopLevel.addAll(Arrays.asList(categoryDefinitions.get(BUTTONS)));
    notAllowedAtTopLevel.addAll(Arrays.asList(categoryDefinitions.get(GRIDCOLUMNS)));
    notAllowedAtTopLevel.addAll(Arrays.asList(categoryDefinitions.get(GRIDROWS)));
    notAllowedAtTopLevel.addAll(Arrays.asList(categoryDefinitions.get(GRIDHEADERS)));
    notAllowedAtTopLevel.addAll(Arrays.asList(categoryDefinitions.get(GRIDCOLUMNCONFIGS)));
    notAllowedAtTopLevel.addAll(Arrays.asList(categoryDefinitions.get(CHART_SERIES_RULE)));
    notAllowedAtTopLevel.addAll(Arrays.asList(categoryDefinitions.get(IMAGES)));
    notAllowedAtTopLevel.addAll(Arrays.asList(categoryDefinitions.get(RICHTEXT_DISALLOWED_TOPLEVEL_ITEMS)));
    return notAllowedAtTopLevel;
  }

  /**
   * Display names for list types, keyed by short type words; makeContextMap reads them with
   * COMPONENT, anyType, link, IMAGE or COLUMN.
   */
  private static Map<String, String> makeTypeDisplayNamesMap() {
    Map<String, String> typeDisplayNamesMap = Maps.newHashMap();
    typeDisplayNamesMap.put(COMPONENT, "listOfComponents");
    typeDisplayNamesMap.put("anyType", "listOfVariant");
    typeDisplayNamesMap.put("link", "listOfLinks");
    typeDisplayNamesMap.put(IMAGE, "listOfImages");
    typeDisplayNamesMap.put(COLUMN, "listOfColumns");
    return typeDisplayNamesMap;
  }

  /**
   * Each entry maps a category key to exact-case component names; the lists feed both suggestions
   * and exclusion lists, so a name added here can change several hints at once.
   */
  private static Map<String, String[]> makeCategoryDefinitionsMap() {
    Map<String, String[]> categoryDefinitions = Maps.newHashMap();

    categoryDefinitions.put(BUTTONS, new String[] {"buttonWidget", "buttonWidgetSubmit" });
    
    // Self-referencing entry: the series category holds just its own name.
    categoryDefinitions.put(CHART_SERIES_RULE, new String[] { CHART_SERIES_RULE });
    
    // columnLayout belongs to both containers and columns, so it is excluded inside columns yet
    // suggested for column-array parameters.
    categoryDefinitions.put(CONTAINERS, new String[] { "columnLayout", "dashboardLayout",
        "formLayout" });
    
    categoryDefinitions.put(COLUMNS, new String[] { "columnLayout" });
    
    categoryDefinitions.put("sections", new String[] { "sectionLayout" });
    
    categoryDefinitions.put(LINKS, new String[] {
        "documentDownloadLink", "dynamicLink", "processTaskLink", "recordLink", "safeLink",
            "userRecordLink", "newsEntryLink" });
    
    // Keyed by the literal gridcells, which equals GRIDCELLS, so lookups through either form find
    // it.
    categoryDefinitions.put("gridcells", new String[] {"textField", "integerField",
        "paragraphField", "floatingPointField", "dateField", "dropdownField", "checkboxField",
        "linkField", "richTextDisplayField", "pickerFieldUsers", "pickerFieldGroups",
        "pickerFieldUsersAndGroups", "pickerFieldDocuments", "pickerFieldFolders",
        "pickerFieldDocumentsAndFolders", "pickerFieldCustom", "imageField",
        "encryptedTextField" });
    
    categoryDefinitions.put(GRIDCOLUMNS, new String[] {"gridTextColumn", "gridImageColumn" });
    
    categoryDefinitions.put(GRIDROWS, new String[] {"gridRowLayout" });
    
    categoryDefinitions.put(GRIDHEADERS, new String[] {"gridLayoutHeaderCell" });
    
    categoryDefinitions.put(GRIDCOLUMNCONFIGS, new String[] {"gridLayoutColumnConfig" });
    
    categoryDefinitions.put(IMAGES, new String[] {"documentImage", "webImage" });
    
    categoryDefinitions.put(RICHTEXT_DISALLOWED_TOPLEVEL_ITEMS, new String[] {
        "richTextItem", "richTextListItem", "richTextBulletedList", "richTextNumberedList" });
    
    // These three lists overlap the top-level exclusion category above; each names which rich text
    // pieces a given parent accepts.
    categoryDefinitions.put("richtextdisplayfieldcomponents", new String[] { "richTextItem", "richTextBulletedList", "richTextNumberedList" });
    
    categoryDefinitions.put("richtextitemcomponent", new String[] { "richTextItem"});
    
    categoryDefinitions.put("richtextlistcomponents", new String[] { "richTextItem", "richTextListItem"});

    return categoryDefinitions;
  }

  /**
   * Maps each lookup key to the parameter name shown in hints; most map to themselves, while ID
   * becomes identifier and VALUE becomes valueword.
   */
  private static Map<String, String> makeParamNamesMap() {
    Map<String, String> parameterNames = Maps.newHashMap();
    parameterNames.put(COLUMNS, COLUMNS);
    parameterNames.put("fileuploadsaveinto", "fileuploadsaveinto");
    parameterNames.put(ID, "identifier");
    parameterNames.put("pagingandselectionvalue", "pagingandselectionvalue");
    parameterNames.put("savepagingandselectionto", "savepagingandselectionto");
    parameterNames.put(SAVE_SELECTION_TO, "saveselectionto");
    parameterNames.put(SAVE_VALUE_TO, "savevalueto");
    parameterNames.put("selecteddocument", "selecteddocument");
    parameterNames.put("selecteddocuments", "selecteddocuments");
    parameterNames.put("selecteddocumentsorfolders", "selecteddocumentsorfolders");
    parameterNames.put("selectedfolders", "selectedfolders");
    parameterNames.put("selectedgroups", "selectedgroups");
    parameterNames.put(SELECTED_INDEX, SELECTED_INDEX);
    parameterNames.put(SELECTED_INDICES, SELECTED_INDICES);
    parameterNames.put("selectedusers", "selectedusers");
    parameterNames.put("selectedusersorgroups", "selectedusersorgroups");
    parameterNames.put(SELECTED_VALUE, SELECTED_VALUE);
    parameterNames.put(SELECTED_VALUES, SELECTED_VALUES);
    parameterNames.put(VALUE, "valueword");
    return parameterNames;
  }
  
  
  /**
   * Builds {title, disallowTypes, providedTypes}; the title and name list are wrapped as variants,
   * while disallowTypes is passed through as one of the shared booleans.
   */
  private static Value paramWithSuggestions(String title, Value disallowTypes,
      String[] providedTypes) {
    String[] keys = new String[] { TITLE, DISALLOW_TYPES, PROVIDED_TYPES };
    Value providedTypesVal = v(Type.LIST_OF_STRING.valueOf(providedTypes));
    Value[] values = new Value[] { v(Type.STRING.valueOf(title)), disallowTypes,
          providedTypesVal };
    return Type.DICTIONARY.valueOf(new Dictionary(keys, values));
  }
          
  /**
   * Same as paramWithSuggestions plus a typeDisplayName entry; the third argument receives
   * whatever name list the caller passes, such as grid cells, images or links, not only column
   * exclusions.
   */
  private static Value paramWithSuggestionsAndSpecialTypeName(String title,
      Value disallowTypes, String[] notAllowedInColumns, String typeDisplayName) {
    String[] keys = new String[] { TITLE, DISALLOW_TYPES, PROVIDED_TYPES,
        TYPE_DISPLAY_NAME };
    Value[] values = new Value[] { v(Type.STRING.valueOf(title)), disallowTypes,
        v(Type.LIST_OF_STRING.valueOf(notAllowedInColumns)),
        v(Type.STRING.valueOf(typeDisplayName)) };
    return Type.DICTIONARY.valueOf(new Dictionary(keys, values));
  }
         
  /**
   * Hint for a parameter with no suggestions that also shows a type display name; used for the
   * value parameter of single-selection fields.
   */
  private static Value paramWithSpecialFriendlyAndTypeName(String parameterName,
      String typeDisplayName) {
    String[] keys = new String[] { HAS_NO_SUGGESTIONS, PARAMETER_NAME, TYPE_DISPLAY_NAME };
    Value[] values = new Value[] { TRUE, v(Type.STRING.valueOf(parameterName)),
          v(Type.STRING.valueOf(typeDisplayName)) };
    return Type.DICTIONARY.valueOf(new Dictionary(keys, values));
  }
  
  /**
   * Smallest hint, holding only the hasNoSuggestions flag and the wrapped parameter name.
   */
  private static Value paramWithSpecialFriendlyName(String parameterName) {
    String[] keys = new String[] { HAS_NO_SUGGESTIONS, PARAMETER_NAME };
    return Type.DICTIONARY.valueOf(new Dictionary(keys, new Value[] { TRUE,
        v(Type.STRING.valueOf(parameterName)) }));
  }

  
  /**
   * Converts a string list into a variant holding a list-of-string value, via an array copy of the
   * list.
   */
  private static Value<Variant> toValue(List<String> strings) {
    return v(Type.LIST_OF_STRING.valueOf(strings.toArray(new String[0])));
  }
  
  
  /**
   * Converts any string-keyed map to a dictionary value; keys and values come from the same map in
   * matching order, so each key stays paired with its value.
   */
  private static Value<Dictionary> toDictionary(Map<String, ?> map) {
    String[] keys = map.keySet().toArray(new String[0]);
    return Type.DICTIONARY.valueOf(new Dictionary(keys, map.values().toArray()));
  }
  
  
  /**
   * Wraps a value in a Variant so typed lists and strings can sit beside the boolean values inside
   * hint dictionaries.
   */
  private static Value<Variant> v(Value value) {
    return Type.VARIANT.valueOf(new Variant(value));
  }


  /**
   * Extracts a 'valid' Dictionary from a returned value
   * @return the dictionary stored at the lower-cased key, or null if there is none
   */
  public static Dictionary getDictionaryAtKey(Dictionary contextMap, String key) {
    // Lower-cases the key so mixed-case component names such as checkboxField find the stored
    // checkboxfield entry; a null key throws NullPointerException at this call.
    Value mapAtKey = (Value) contextMap.get(key.toLowerCase());
    // Both a missing entry and a Value that reports itself null yield null instead of a
    // dictionary.
    if (null != mapAtKey && !mapAtKey.isNull()) {
      // Every entry makeContextMap stores is a dictionary value, so for the map from
      // getContainerContextMap this cast matches what was stored.
      return (Dictionary) mapAtKey.getRuntimeValue().getValue();
    } else {
      return null;
    }
  }
  
}
