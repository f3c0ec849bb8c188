/*
 * Turns a component or parameter name into a localized display name for the current locale. The
 * name is normalized (lower-cased, trimmed, spaces removed) and looked up in a static map of
 * resource-bundle keys. The matching key is then read from the bundle for the locale. If either
 * lookup misses, the caller's original Value comes back unchanged. The live-view variant checks a
 * small second map first and then falls back to the main one. Both maps are built lazily under the
 * class lock, and every lookup calls the matching init method before it reads a map.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Expression function with one argument that returns the friendly name of a string argument; the
 * static lookup methods are also public so other functions can call them directly with their own
 * locale.
 */
public class GetFriendlyNameAppianInternal extends Function
{
  /**
   * Null until initMap runs. Keys are normalized names and values are resource-bundle keys, not
   * display text. Several keys can share one bundle key, as the chart series entries do.
   */
  private static HashMap<String, String> friendlyNames = null;
  /**
   * Null until initLiveViewMap runs. It holds three entries and is read only by
   * getFriendlyNameForLiveView, which consults it before friendlyNames.
   */
  private static HashMap<String, String> liveViewFriendlyNames = null;
  /**
   * Base name given to ResourceBundle.getBundle. The locale chooses the variant, and the standard
   * lookup falls back through less specific locales to the base bundle.
   */
  private static final String BUNDLE_NAME = "text.java.com.torneno.core.expd.FriendlyNames";

  @Override
  public boolean hideFromTrace() { return true; }

  /**
   * Returns a STRING argument translated through getFriendlyName using the context's locale. Any
   * other argument is returned as it came in.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] val, AppianScriptContext ctx) throws ScriptException
  {
    super.check(val, 1);
    Value functionNameValue = val[0];
    // Types are compared by type id. A null argument or a non-string value, such as an integer 5,
    // skips translation and is returned as is below.
    if(functionNameValue != null && functionNameValue.getType().getTypeId().equals(Type.STRING.getTypeId()))
    {
      return getFriendlyName(functionNameValue, ctx.getLocale());
    }
    return functionNameValue;
  }

  /**
   * Gets the friendly name for the given name, if possible.
   *
   * @param functionNameValue The name to look up.
   * @param locale The locale of the resource bundle.
   * @return The friendly name, or the given value if there is none.
   */
  public static Value getFriendlyName(Value functionNameValue, Locale locale)
  {

    // A null Value, a Value whose isNull() is true, or a null locale returns the input before any
    // map or bundle work. This keeps the dereferences of getValue() and locale below from failing.
    if(hasNullArguments(functionNameValue, locale))
    {
      return functionNameValue;
    }
    // friendlyNames stays null until this runs, so it must come before the lookup below.
    initMap();

    // ResourceBundle.getBundle throws MissingResourceException when no bundle exists for the base
    // name. Nothing here catches it, so it reaches the caller.
    ResourceBundle res = ResourceBundle.getBundle(BUNDLE_NAME, locale);

    // Normalization must match how the map keys are written. For example, " Text Field "
    // lower-cases to " text field ", trims to "text field", and loses its space to become
    // "textfield", which is a key. Only plain spaces are removed, so a tab inside the name stays
    // and the lookup misses.
    String systemName = functionNameValue.getValue().toString().toLowerCase().trim().replace(" ", "");
    // A null result covers two cases: the name is not in the map, or the bundle has no entry for
    // the mapped key.
    Value name = getFriendlyNameFromString(systemName, friendlyNames, res);
    // On a miss, the original Value object is returned, not the normalized string. An unknown " My
    // Thing " therefore keeps its spacing and case.
    return name == null ? functionNameValue : name;
  }

  /**
   * Gets the "friendly" name for a live view row label.
   *
   * @param functionNameValue The name to look up.
   * @param locale The locale of the resource bundle.
   * @return The friendly name, or the given value if there is none.
   */
  public static Value getFriendlyNameForLiveView(Value functionNameValue, Locale locale)
  {
    // Same guard as getFriendlyName, with the same pass-through result.
    if(hasNullArguments(functionNameValue, locale))
    {
      return functionNameValue;
    }
    // Both maps are initialized because a live-view miss falls back to friendlyNames below.
    initMap();
    initLiveViewMap();

    ResourceBundle res = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    // Uses the same normalization as getFriendlyName, so both maps are keyed in the same
    // lower-case, space-free form.
    String systemName = functionNameValue.getValue().toString().toLowerCase().trim().replace(" ", "");

    // For example, "First Column Contents" normalizes to "firstcolumncontents", which the
    // live-view map sends to the liveView key. If the bundle has that key, its text wins over the
    // regular entry.
    Value name = getFriendlyNameFromString(systemName, liveViewFriendlyNames, res);
    if(name != null)
    {
      // A live-view hit returns without consulting friendlyNames at all.
      return name;
    }
    else
    {
      // If we do not have a live view name, fall back to its regular name.
      name = getFriendlyNameFromString(systemName, friendlyNames, res);
      // The regular lookup runs for names missing from the live-view map, and also for names whose
      // live-view bundle key is absent. If this also misses, the original Value is returned.
      return name == null ? functionNameValue : name;
    }
  }

  /**
   * Gets the friendlyName from the given string value of the function.
   *
   * @param systemName The name of the function (lower case, spaces removed)
   * @param map The map to get the function name from
   * @param res The resource bundle
   * @return the Appian Value of the name
   */
  private static Value getFriendlyNameFromString(String systemName, HashMap<String, String> map, ResourceBundle res)
  {
    // The check has two stages: the name must be in the map, and the mapped key must be in the
    // bundle. A map hit with no bundle text still counts as a miss.
    if(map.containsKey(systemName))
    {
      String bundleLocation = map.get(systemName);
      // ResourceBundle.containsKey also searches parent bundles. Once it is true, getString on the
      // next line finds the key instead of throwing MissingResourceException.
      if(res.containsKey(bundleLocation))
      {
        String resultantName = res.getString(bundleLocation);
        // The localized text is wrapped as a STRING Value so callers can return it directly from
        // an expression.
        return Type.STRING.valueOf(resultantName);
      }
    }
    // Null is the miss signal. Both public lookups replace it with a fallback, so it never leaves
    // the class.
    return null;
  }

  /**
   * Checks if either the name value or the locale is null.
   *
   * @return If either argument is null
   */
  private static boolean hasNullArguments(Value functionNameValue, Locale locale)
  {
    // The locale check matters because getBundle is called with it later. A Value that exists but
    // holds null is treated the same as no Value.
    return functionNameValue == null || functionNameValue.isNull() || locale == null;
  }

  /**
   * Synchronized on the class, so concurrent first callers build the map only once. After the
   * first call, the method just sees a non-null field and returns. Each lookup in this class calls
   * it before reading friendlyNames, so reads wait until any fill in progress has finished.
   */
  private static synchronized void initMap()
  {
    if (null == friendlyNames)
    {
      // Every key must be lower-case with no spaces, because lookups normalize their input that
      // way. A key written with an upper-case letter could never match.
      friendlyNames = new HashMap<String, String>();
      // The first group of entries covers component names; later entries cover parameter names,
      // and the same bundle key namespace serves both.
      friendlyNames.put("textfield","sysrule.expd_toFriendlyName.textField");
      friendlyNames.put("paragraphfield","sysrule.expd_toFriendlyName.paragraphField");
      friendlyNames.put("encryptedtextfield","sysrule.expd_toFriendlyName.encryptedTextField");
      friendlyNames.put("integerfield","sysrule.expd_toFriendlyName.integerField");
      friendlyNames.put("floatingpointfield","sysrule.expd_toFriendlyName.floatingPointField");
      friendlyNames.put("datefield","sysrule.expd_toFriendlyName.dateField");
      friendlyNames.put("datetimefield","sysrule.expd_toFriendlyName.dateTimeField");
      friendlyNames.put("dropdownfield","sysrule.expd_toFriendlyName.dropdownField");
      friendlyNames.put("multipledropdownfield","sysrule.expd_toFriendlyName.multipleDropdownField");
      friendlyNames.put("radiobuttonfield","sysrule.expd_toFriendlyName.radioButtonField");
      friendlyNames.put("checkboxfield","sysrule.expd_toFriendlyName.checkboxField");
      friendlyNames.put("fileuploadfield","sysrule.expd_toFriendlyName.fileUploadField");
      friendlyNames.put("columnlayout","sysrule.expd_toFriendlyName.columnLayout");
      friendlyNames.put("formlayout","sysrule.expd_toFriendlyName.formLayout");
      friendlyNames.put("dashboardlayout","sysrule.expd_toFriendlyName.dashboardLayout");
      friendlyNames.put("sectionlayout","sysrule.expd_toFriendlyName.sectionLayout");
      friendlyNames.put("imagefield","sysrule.expd_toFriendlyName.imageField");
      friendlyNames.put("linkfield","sysrule.expd_toFriendlyName.linkField");
      friendlyNames.put("milestonefield","sysrule.expd_toFriendlyName.milestoneField");
      friendlyNames.put("progressbarfield","sysrule.expd_toFriendlyName.progressBarField");
      friendlyNames.put("barchartfield","sysrule.expd_toFriendlyName.barChartField");
      friendlyNames.put("columnchartfield","sysrule.expd_toFriendlyName.columnChartField");
      friendlyNames.put("piechartfield","sysrule.expd_toFriendlyName.pieChartField");
      friendlyNames.put("linechartfield","sysrule.expd_toFriendlyName.lineChartField");
      friendlyNames.put("chartseries","sysrule.expd_toFriendlyName.chartSeries");
      friendlyNames.put("pickerfieldusers","sysrule.expd_toFriendlyName.pickerFieldUsers");
      friendlyNames.put("pickerfieldgroups","sysrule.expd_toFriendlyName.pickerFieldGroups");
      friendlyNames.put("pickerfieldusersandgroups","sysrule.expd_toFriendlyName.pickerFieldUsersAndGroups");
      friendlyNames.put("pickerfielddocuments","sysrule.expd_toFriendlyName.pickerFieldDocuments");
      friendlyNames.put("pickerfieldfolders","sysrule.expd_toFriendlyName.pickerFieldFolders");
      friendlyNames.put("pickerfielddocumentsandfolders","sysrule.expd_toFriendlyName.pickerFieldDocumentsAndFolders");
      friendlyNames.put("pickerfieldcustom","sysrule.expd_toFriendlyName.pickerFieldCustom");
      friendlyNames.put("gridfield","sysrule.expd_toFriendlyName.gridField");
      friendlyNames.put("gridlayout","sysrule.expd_toFriendlyName.gridLayout");
      friendlyNames.put("gridlayoutheadercell","sysrule.expd_toFriendlyName.gridLayoutHeaderCell");
      friendlyNames.put("gridrowlayout","sysrule.expd_toFriendlyName.gridRowLayout");
      friendlyNames.put("gridtextcolumn","sysrule.expd_toFriendlyName.gridTextColumn");
      friendlyNames.put("gridimagecolumn","sysrule.expd_toFriendlyName.gridImageColumn");
      // The map key and the bundle key suffix differ here: "gridlayoutcolumnconfig" resolves to
      // the gridColumnConfig text.
      friendlyNames.put("gridlayoutcolumnconfig","sysrule.expd_toFriendlyName.gridColumnConfig");
      friendlyNames.put("buttonlayout","sysrule.expd_toFriendlyName.buttonLayout");
      friendlyNames.put("buttonarraylayout","sysrule.expd_toFriendlyName.buttonArrayLayout");
      friendlyNames.put("buttonwidget","sysrule.expd_toFriendlyName.buttonWidget");
      friendlyNames.put("buttonwidgetsubmit","sysrule.expd_toFriendlyName.buttonWidgetSubmit");
      friendlyNames.put("documentdownloadlink","sysrule.expd_toFriendlyName.documentDownloadLink");
      friendlyNames.put("dynamiclink","sysrule.expd_toFriendlyName.dynamicLink");
      friendlyNames.put("processtasklink","sysrule.expd_toFriendlyName.processTaskLink");
      friendlyNames.put("recordlink","sysrule.expd_toFriendlyName.recordLink");
      friendlyNames.put("safelink","sysrule.expd_toFriendlyName.safeLink");
      friendlyNames.put("userrecordlink","sysrule.expd_toFriendlyName.userRecordLink");
      friendlyNames.put("newsentrylink","sysrule.expd_toFriendlyName.newsEntryLink");
      friendlyNames.put("documentimage","sysrule.expd_toFriendlyName.documentImage");
      friendlyNames.put("webimage","sysrule.expd_toFriendlyName.webImage");
      friendlyNames.put("richtextdisplayfield","sysrule.expd_toFriendlyName.richTextDisplayField");
      friendlyNames.put("richtextitem","sysrule.expd_toFriendlyName.richTextItem");
      friendlyNames.put("richtextbulletedlist","sysrule.expd_toFriendlyName.richTextBulletedList");
      friendlyNames.put("richtextnumberedlist","sysrule.expd_toFriendlyName.richTextNumberedList");
      friendlyNames.put("richtextlistitem","sysrule.expd_toFriendlyName.richTextListItem");
      friendlyNames.put("dashboardlayoutcolumns","sysrule.expd_toFriendlyName.dashboardLayoutColumns");
      friendlyNames.put("formlayoutcolumns","sysrule.expd_toFriendlyName.formLayoutColumns");
      friendlyNames.put("sectionlayoutcolumns","sysrule.expd_toFriendlyName.sectionLayoutColumns");
      friendlyNames.put("checkboxfieldbyindex","sysrule.expd_toFriendlyName.checkboxFieldByIndex");
      friendlyNames.put("dropdownfieldbyindex","sysrule.expd_toFriendlyName.dropdownFieldByIndex");
      friendlyNames.put("multipledropdownfieldbyindex","sysrule.expd_toFriendlyName.multipleDropdownFieldByIndex");
      friendlyNames.put("radiobuttonfieldbyindex","sysrule.expd_toFriendlyName.radioButtonFieldByIndex");
      friendlyNames.put("documentbrowserfieldcolumns","sysrule.expd_toFriendlyName.documentBrowserFieldColumns");
      friendlyNames.put("orgchartfield","sysrule.expd_toFriendlyName.orgChartField");
      friendlyNames.put("iconindicator","sysrule.expd_toFriendlyName.iconIndicator");
      friendlyNames.put("iconnewsevent","sysrule.expd_toFriendlyName.iconNewsEvent");
      // From here the entries are parameter names; they share the map with component names, so a
      // name like "label" resolves the same way whatever component it belongs to.
      friendlyNames.put("label","sysrule.expd_toFriendlyName.label");
      friendlyNames.put("labelposition","sysrule.expd_toFriendlyName.labelPosition");
      friendlyNames.put("instructions","sysrule.expd_toFriendlyName.instructions");
      friendlyNames.put("choicelabels","sysrule.expd_toFriendlyName.choiceLabels");
      friendlyNames.put("placeholderlabel","sysrule.expd_toFriendlyName.placeholderLabel");
      friendlyNames.put("choicevalues","sysrule.expd_toFriendlyName.choiceValues");
      friendlyNames.put("choicelayout","sysrule.expd_toFriendlyName.choiceLayout");
      friendlyNames.put("target","sysrule.expd_toFriendlyName.target");
      friendlyNames.put("documentname","sysrule.expd_toFriendlyName.documentName");
      friendlyNames.put("documentdescription","sysrule.expd_toFriendlyName.documentDescription");
      friendlyNames.put("totalcount","sysrule.expd_toFriendlyName.totalCount");
      friendlyNames.put("columns","sysrule.expd_toFriendlyName.columns");
      friendlyNames.put("identifiers","sysrule.expd_toFriendlyName.identifiers");
      friendlyNames.put("headercells","sysrule.expd_toFriendlyName.headerCells");
      friendlyNames.put("columnconfigs","sysrule.expd_toFriendlyName.columnConfigs");
      friendlyNames.put("rows","sysrule.expd_toFriendlyName.rows");
      friendlyNames.put("maxselections","sysrule.expd_toFriendlyName.maxSelections");
      friendlyNames.put("groupfilter","sysrule.expd_toFriendlyName.groupFilter");
      friendlyNames.put("folderfilter","sysrule.expd_toFriendlyName.folderFilter");
      friendlyNames.put("suggestfunction","sysrule.expd_toFriendlyName.suggestFunction");
      friendlyNames.put("selectedlabels","sysrule.expd_toFriendlyName.selectedLabels");
      friendlyNames.put("text","sysrule.expd_toFriendlyName.text");
      friendlyNames.put("style","sysrule.expd_toFriendlyName.style");
      friendlyNames.put("confirmmessage","sysrule.expd_toFriendlyName.confirmMessage");
      friendlyNames.put("value","sysrule.expd_toFriendlyName.value");
      friendlyNames.put("saveinto","sysrule.expd_toFriendlyName.saveInto");
      friendlyNames.put("refreshafter","sysrule.expd_toFriendlyName.refreshAfter");
      friendlyNames.put("required","sysrule.expd_toFriendlyName.required");
      friendlyNames.put("requiredmessage","sysrule.expd_toFriendlyName.requiredMessage");
      friendlyNames.put("selection","sysrule.expd_toFriendlyName.selection");
      friendlyNames.put("requireselection","sysrule.expd_toFriendlyName.requireSelection");
      friendlyNames.put("selectable","sysrule.expd_toFriendlyName.selectable");
      friendlyNames.put("selectionrequired","sysrule.expd_toFriendlyName.selectionRequired");
      friendlyNames.put("selectionvalue","sysrule.expd_toFriendlyName.selectionValue");
      friendlyNames.put("selectionsaveinto","sysrule.expd_toFriendlyName.selectionSaveInto");
      friendlyNames.put("readonly","sysrule.expd_toFriendlyName.readOnly");
      friendlyNames.put("disabled","sysrule.expd_toFriendlyName.disabled");
      friendlyNames.put("submit","sysrule.expd_toFriendlyName.submit");
      friendlyNames.put("validate","sysrule.expd_toFriendlyName.validate");
      friendlyNames.put("skipvalidation","sysrule.expd_toFriendlyName.skipValidation");
      friendlyNames.put("validations","sysrule.expd_toFriendlyName.validations");
      friendlyNames.put("validationgroup","sysrule.expd_toFriendlyName.validationGroup");
      friendlyNames.put("align","sysrule.expd_toFriendlyName.align");
      friendlyNames.put("categories","sysrule.expd_toFriendlyName.categories");
      friendlyNames.put("series","sysrule.expd_toFriendlyName.series");
      friendlyNames.put("xaxistitle","sysrule.expd_toFriendlyName.xAxisTitle");
      friendlyNames.put("yaxistitle","sysrule.expd_toFriendlyName.yAxisTitle");
      friendlyNames.put("yaxismin","sysrule.expd_toFriendlyName.yAxisMin");
      friendlyNames.put("yaxismax","sysrule.expd_toFriendlyName.yAxisMax");
      friendlyNames.put("stacking","sysrule.expd_toFriendlyName.stacking");
      friendlyNames.put("showlegend","sysrule.expd_toFriendlyName.showLegend");
      friendlyNames.put("showdatalabels","sysrule.expd_toFriendlyName.showDataLabels");
      friendlyNames.put("showtooltips","sysrule.expd_toFriendlyName.showTooltips");
      friendlyNames.put("allowdecimalaxislabels","sysrule.expd_toFriendlyName.allowDecimalAxisLabels");
      friendlyNames.put("showaspercentage","sysrule.expd_toFriendlyName.showAsPercentage");
      friendlyNames.put("contents","sysrule.expd_toFriendlyName.contents");
      friendlyNames.put("firstcolumncontents","sysrule.expd_toFriendlyName.firstColumnContents");
      friendlyNames.put("secondcolumncontents","sysrule.expd_toFriendlyName.secondColumnContents");
      friendlyNames.put("primarybuttons","sysrule.expd_toFriendlyName.primaryButtons");
      friendlyNames.put("secondarybuttons","sysrule.expd_toFriendlyName.secondaryButtons");
      friendlyNames.put("buttons","sysrule.expd_toFriendlyName.buttons");
      friendlyNames.put("document","sysrule.expd_toFriendlyName.document");
      friendlyNames.put("task","sysrule.expd_toFriendlyName.task");
      friendlyNames.put("recordtype","sysrule.expd_toFriendlyName.recordType");
      friendlyNames.put("identifier","sysrule.expd_toFriendlyName.identifier");
      friendlyNames.put("dashboard","sysrule.expd_toFriendlyName.dashboard");
      friendlyNames.put("user","sysrule.expd_toFriendlyName.user");
      friendlyNames.put("view","sysrule.expd_toFriendlyName.view");
      friendlyNames.put("uri","sysrule.expd_toFriendlyName.uri");
      friendlyNames.put("source","sysrule.expd_toFriendlyName.source");
      friendlyNames.put("alttext","sysrule.expd_toFriendlyName.altText");
      friendlyNames.put("caption","sysrule.expd_toFriendlyName.caption");
      friendlyNames.put("link","sysrule.expd_toFriendlyName.link");
      friendlyNames.put("data","sysrule.expd_toFriendlyName.data");
      friendlyNames.put("links","sysrule.expd_toFriendlyName.links");
      friendlyNames.put("entry","sysrule.expd_toFriendlyName.entry");
      friendlyNames.put("color","sysrule.expd_toFriendlyName.color");
      friendlyNames.put("items","sysrule.expd_toFriendlyName.items");
      friendlyNames.put("nestedlist","sysrule.expd_toFriendlyName.nestedList");
      friendlyNames.put("iscollapsible","sysrule.expd_toFriendlyName.isCollapsible");
      friendlyNames.put("anytype","sysrule.expd_toFriendlyName.anyType");
      friendlyNames.put("localvar1","sysrule.expd_toFriendlyName.localVar1");
      friendlyNames.put("choice1","sysrule.expd_toFriendlyName.choice1");
      friendlyNames.put("size","sysrule.expd_toFriendlyName.size");
      friendlyNames.put("images","sysrule.expd_toFriendlyName.images");
      friendlyNames.put("field","sysrule.expd_toFriendlyName.field");
      friendlyNames.put("alignment","sysrule.expd_toFriendlyName.alignment");
      friendlyNames.put("selectiondisabled","sysrule.expd_toFriendlyName.selectionDisabled");
      friendlyNames.put("width","sysrule.expd_toFriendlyName.width");
      friendlyNames.put("active","sysrule.expd_toFriendlyName.active");
      friendlyNames.put("steps","sysrule.expd_toFriendlyName.steps");
      friendlyNames.put("percentage","sysrule.expd_toFriendlyName.percentage");
      // These four series names point at the same chartSeries bundle key as "chartseries", so each
      // chart type's series shows the same label.
      friendlyNames.put("barchartseries","sysrule.expd_toFriendlyName.chartSeries");
      friendlyNames.put("columnchartseries","sysrule.expd_toFriendlyName.chartSeries");
      friendlyNames.put("linechartseries","sysrule.expd_toFriendlyName.chartSeries");
      friendlyNames.put("piechartseries","sysrule.expd_toFriendlyName.chartSeries");
      // This key and its bundle key are separate from "gridlayoutcolumnconfig" above, so the two
      // names can show different text.
      friendlyNames.put("gridcolumnconfiguration","sysrule.expd_toFriendlyName.gridColumnConfiguration");
      friendlyNames.put("validationmessage","sysrule.expd_toFriendlyName.validationMessage");
      friendlyNames.put("showallancestors","sysrule.expd_toFriendlyName.showAllAncestors");
      friendlyNames.put("knowledgecenter","sysrule.expd_toFriendlyName.knowledgeCenter");
      friendlyNames.put("folder","sysrule.expd_toFriendlyName.folder");
      friendlyNames.put("height","sysrule.expd_toFriendlyName.height");
      friendlyNames.put("icon","sysrule.expd_toFriendlyName.icon");

    }
  }

  /**
   * Instantiates liveViewFriendlyNames Map.
   */
  private static synchronized void initLiveViewMap()
  {
    // Same lazy, class-locked build as initMap. Only the live-view lookup calls it.
    if (liveViewFriendlyNames == null)
    {
      liveViewFriendlyNames = new HashMap<String, String>();
      // The two column-contents entries below also exist in friendlyNames. Here they map to
      // liveView-specific bundle keys, which the live-view lookup prefers and falls back from.
      liveViewFriendlyNames.put("list", "sysrule.expd_toFriendlyName.liveView.list");
      liveViewFriendlyNames.put("firstcolumncontents", "sysrule.expd_toFriendlyName.liveView.firstColumnContents");
      liveViewFriendlyNames.put("secondcolumncontents", "sysrule.expd_toFriendlyName.liveView.secondColumnContents");
    }
  }

}
