/*
 * Evaluates UI component constructors through an engine and a context whose validation is a
 * DefaultValidation, checking which arguments each component accepts and the message of each
 * refusal. Before each test the minimal environment is configured with the system types so the
 * type! names resolve. The context is then built with one Content object serving both as the
 * opaque-id builder and as the content version service, and after each test the earlier
 * environment is put back. Helpers build row and gallery expressions, and assertRefused fails
 * unless evaluation throws with the expected text.
 */
package com.torneno.core.expr.portable.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.core.expr.portable.content.PortableVersionedContent;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.environments.core.DefaultSettingsProvider;
import com.torneno.environments.core.DefaultThunkWithSystemCdts;
import com.torneno.environments.core.ExpressionEnvironmentBuilder;
import com.torneno.environments.minimal.MinimalEvaluationEnvironment;

import javax.script.ScriptEngineManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ComponentValidationEngineTest {
  /**
   * Paging of one batch of ten from the first row, shared by the grid field tests.
   */
  private static final String PAGING = "value: 'type!PagingInfo'(startIndex: 1, batchSize: 10)";
  /**
   * One row config with selection on, which changes how many cells a row may hold under column
   * headers.
   */
  private static final String SELECTABLE = "rowConfigs: {'type!GridRowLayoutConfig'(selection: true)}";

  /**
   * Captured at construction, before startEngine replaces the environment, and restored
   * afterwards.
   */
  private final EvaluationEnvironment previous = EvaluationEnvironment.peekEvaluationEnvironment();
  private AppianScriptContext context;
  private AppianScriptEngine engine;

  @Before
  public void startEngine() {
    Thunk thunk = new DefaultThunkWithSystemCdts();
    MinimalEvaluationEnvironment.configureWithOverrides(thunk, new DefaultSettingsProvider());
    Content content = new Content();
    // DefaultValidation receives the same Content for its first two parameters, together with the
    // cache factory of the environment configured just above.
    context = AppianScriptContextBuilder.init()
        .expressionEnvironment(ExpressionEnvironmentBuilder.init(new DefaultExpressionEnvironment())
            .setValidationOverride(new DefaultValidation(content, content, null,
                EvaluationEnvironment.getAppianCacheFactory(), null))
            .build())
        .buildTop();
    // Cast to AppianScriptEngine so tests can pass the built context and get a Value from eval.
    engine = (AppianScriptEngine) new ScriptEngineManager()
        .getEngineByName(new AppianScriptEngineFactory().getNames().get(0));
  }

  @After
  public void restoreEnvironment() {
    if (previous != null) {
      EvaluationEnvironment.setEvaluationEnvironment(previous);
    }
  }

  @Test
  public void selectableGridLayoutRowsMatchTheHeaderLessTheSelectionColumn() throws Exception {
    // Without column headers, two single-cell rows are accepted.
    assertEquals(2, engine.eval("length('type!GridLayout'(label: \"G\", " + SELECTABLE
        + ", contents: {" + row(1, "a") + ", " + row(2, "b") + "}).contents)", context).getValue());
    // With two headers and selection on, a row may hold 2 minus 1 = 1 cell, so a one-cell row
    // passes.
    assertEquals(1, engine.eval("length('type!GridLayout'(label: \"G\", columnHeaders: {" + row(0, "x", "y")
        + "}, " + SELECTABLE + ", contents: {" + row(1, "a") + "}).contents)", context).getValue());
    // A two-cell row under the same headers exceeds that one cell and is refused.
    assertRefused("'type!GridLayout'(label: \"G\", columnHeaders: {" + row(0, "x", "y") + "}, " + SELECTABLE
        + ", contents: {" + row(1, "a", "b") + "})", "gridlayout invalid row size: G, 1, 2, 1");
  }

  @Test
  public void textColumnLinksAreCheckedLikeLinkColumnLinks() throws Exception {
    // A SafeLink without a uri is refused in a link column, with a message naming the grid and the
    // column.
    assertRefused("'type!GridField'(label: \"G\", " + PAGING
        + ", columns: {'type!GridLinkColumn'(label: \"C\", data: {'type!SafeLink'(label: \"L\")})})",
        "grid link null uri: G, C, 1");
    // The same link among a text column's links gets the same message.
    assertRefused("'type!GridField'(label: \"G\", " + PAGING
        + ", columns: {'type!GridTextColumn'(label: \"C\", data: {\"t\"}, links: {'type!SafeLink'(label: \"L\")})})",
        "grid link null uri: G, C, 1");
    // A LabelValue is not a link, so the text column refuses it as invalid data.
    assertRefused("'type!GridField'(label: \"G\", " + PAGING
        + ", columns: {'type!GridTextColumn'(label: \"C\", data: {\"t\"}, links: {'type!LabelValue'(label: \"L\")})})",
        "grid text column invalid data");
  }

  @Test
  public void slideshowGalleriesMayNotStandInANarrowColumn() throws Exception {
    String narrow = "columnConfigs: {'type!GridLayoutColumnConfig'(width: \"NARROW\")}, ";
    // A thumbnail gallery in a NARROW column is refused, but the same gallery passes without
    // thumbnails or without the narrow config.
    assertRefused("'type!GridLayout'(label: \"G\", " + narrow + "contents: {" + galleryRow("isThumbnail: true") + "})",
        "gridlayout invalid gridcolumnwidth for gallery: G");
    assertEquals(1, engine.eval("length('type!GridLayout'(label: \"G\", " + narrow + "contents: {"
        + galleryRow("isThumbnail: false") + "}).contents)", context).getValue());
    assertEquals(1, engine.eval("length('type!GridLayout'(label: \"G\", contents: {"
        + galleryRow("isThumbnail: true") + "}).contents)", context).getValue());
  }

  @Test
  public void dateTimePickerTakesATextValueButNotAListOfText() throws Exception {
    // The text is kept as given, and it is compared through toString.
    assertEquals("1/2/2020 3:04 AM", engine.eval(
        "'type!DateTimePickerField'(label: \"DT\", value: \"1/2/2020 3:04 AM\").value", context).getValue().toString());
    // A list of two strings is refused, even though together they spell a date and a time.
    assertRefused("'type!DateTimePickerField'(label: \"DT\", value: {\"1/2/2020\", \"3:04 AM\"})",
        "datetimepickerfield invalid value type: DT");
  }

  @Test
  public void indexSelectionsTakeTheirIndicesAsIntegers() throws Exception {
    String choices = "choices: {\"a\",\"b\"}, ";
    // Values are indices into two choices counted from 1, so 1 and 2 pass and 3 is refused.
    assertEquals(1, engine.eval("'type!DropdownField'(label: \"D\", " + choices + "value: 1).value", context).getValue());
    assertRefused("'type!DropdownField'(label: \"D\", " + choices + "value: 3)", "Sail val simple dropdown value valid index");
    assertEquals(2, engine.eval("'type!RadioButtonField'(label: \"R\", " + choices + "value: 2).value", context).getValue());
    // A checkbox takes a list of indices, here holding only 2.
    assertEquals(2, engine.eval("'type!CheckboxField'(label: \"C\", " + choices + "value: {2}).value[1]", context).getValue());
  }

  @Test
  public void layoutsHoldOnlyTheComponentsTheyAllow() throws Exception {
    // allowNesting lets a section hold a section, and without it the nested one is refused.
    assertEquals("T", engine.eval("'type!SectionLayout2'(label: \"S\", allowNesting: true,"
        + " contents: {'type!SectionLayout2'(label: \"T\")}).contents[1].label", context).getValue());
    assertRefused("'type!SectionLayout2'(label: \"S\", contents: {'type!SectionLayout2'(label: \"T\")})",
        "section layout contains section layout");
    assertEquals("T", engine.eval("'type!ColumnLayout'(contents: {'type!TextField'(label: \"T\")}).contents[1].label", context).getValue());
    // A TextField is accepted inside a column layout, while a LabelValue is refused.
    assertRefused("'type!ColumnLayout'(contents: {'type!LabelValue'(label: \"L\")})", "non ui");
  }

  @Test
  public void listFieldsAndLinksHoldTheTypesTheirValidatorsRead() throws Exception {
    // Each component is built with the list or link type its validator reads, and reading the
    // label back shows that evaluation succeeded.
    assertEquals("I", engine.eval("'type!ImageGalleryField'(label: \"I\", images: {'type!DocumentImage'(document: 1)}).label",
        context).getValue());
    assertEquals("V", engine.eval("'type!VideoField'(label: \"V\", videos: {'type!SafeVideo'(source: \"http://localhost/v.mp4\")}).label",
        context).getValue());
    assertEquals("P", engine.eval("'type!ProcessModelLink'(label: \"P\", processModel: 1).label", context).getValue());
    // processModel may be left out.
    assertEquals("P", engine.eval("'type!ProcessModelLink'(label: \"P\").label", context).getValue());
    String toggle = "'type!ToggleWidget'(choiceLabels: {\"a\"}, choiceTooltips: {\"t\"}, value: 1, choiceIconIdentifiers: ";
    // fa-user is accepted as an icon identifier, while the unknown fa-nope is refused with a
    // message that names it.
    assertEquals(1, engine.eval(toggle + "{\"fa-user\"}).value", context).getValue());
    assertRefused(toggle + "{\"fa-nope\"})", "fa-nope");
    assertEquals("W", engine.eval("'type!ImageWrapper'(label: \"W\", image: 'type!SafeImage'(uri: \"http://localhost/a.png\")).label",
        context).getValue());
  }

  @Test
  public void richTextAndQueryFilterBuildTheTypesTheyLookUp() throws Exception {
    assertEquals("hello", engine.eval(
        "tostring(a!richtextdisplayfieldinner(value: \"hello\").value.values)", context).getValue());
    assertEquals("name", engine.eval(
        "queryfilter_appian_internal(field: \"name\", operator: \"=\", value: \"x\").field", context).getValue());
    // try catches the error raised by fn!error, and lasterror().title then reads Error.
    assertEquals("Error", engine.eval("try(fn!error(\"x\"), lasterror().title)", context).getValue());
  }

  @Test
  public void pickerIdsAreOptionalAndGridRowsMayNotPassTheEndOfTheData() throws Exception {
    // Both choices leave id null, and the picker is still built.
    assertEquals("P", engine.eval("'type!PickerField'(label: \"P\", inlineChoices: {'type!NestedChoice'(id: null, label: \"a\"),"
        + " 'type!NestedChoice'(id: null, label: \"b\")}).label", context).getValue());
    // With 15 rows in total and paging from row 11 in batches of 10, only rows 11 to 15 remain, so
    // at most 5 data items fit.
    String lastPage = "'type!GridField'(label: \"G\", totalCount: 15, value: 'type!PagingInfo'(startIndex: 11, batchSize: 10),"
        + " columns: {'type!GridTextColumn'(label: \"C\", data: {1, 2, 3, 4, 5";
    assertEquals("G", engine.eval(lastPage + "})}).label", context).getValue());
    // Ten items go past the 5 remaining rows and are refused.
    assertRefused(lastPage + ", 6, 7, 8, 9, 10})})", "grid more data than batch: G, 11, 10, 15, 10");
    // The older Grid with a GridFieldColumn is held to the same limit.
    String legacyPage = "'type!Grid'(label: \"G\", totalCount: 15, value: 'type!PagingInfo'(startIndex: 11, batchSize: 10),"
        + " columns: {'type!GridFieldColumn'(label: \"C\", data: {1, 2, 3, 4, 5";
    assertEquals("G", engine.eval(legacyPage + "})}).label", context).getValue());
    assertRefused(legacyPage + ", 6, 7, 8, 9, 10})})", "grid more data than batch: G, 11, 10, 15, 10");
  }

  /**
   * Builds a RowLayout with the given id whose contents are one TextField per cell, each labelled
   * with the cell text.
   */
  private static String row(int id, String... cells) {
    StringBuilder contents = new StringBuilder();
    for (String cell : cells) {
      // The comma goes before every cell but the first, judged by whether anything has been
      // appended yet.
      contents.append(contents.length() == 0 ? "" : ", ").append("'type!TextField'(label: \"").append(cell).append("\")");
    }
    return "'type!RowLayout'(id: " + id + ", contents: {" + contents + "})";
  }

  /**
   * Builds a one-row layout holding a GALLERY-sized image gallery, with the isThumbnail argument
   * spliced in as given.
   */
  private static String galleryRow(String thumbnail) {
    return "'type!RowLayout'(id: 1, contents: {'type!ImageGalleryField'(label: \"I\", size: \"GALLERY\", "
        + thumbnail + ")})";
  }

  /**
   * If evaluation returns, fail throws an AssertionError, which is an Error rather than an
   * Exception, so the catch below does not swallow it.
   */
  private void assertRefused(String expression, String message) {
    try {
      engine.eval(expression, context);
      fail(expression + " must be refused");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  /** The content and process model services that a host hands to the validation for opaque ids. */
  private static final class Content implements PortableOpaqueUrlBuilder, PortableContentVersionService, PortableVersionedContent {
    /**
     * Each opaque id is the raw id behind a one-letter prefix, and the content version is ignored.
     */
    public String makeTaskIdOpaque(long id) { return "t" + id; }
    public String makeProcessModelIdOpaque(Long id) { return "p" + id; }
    public String makeContentIdOpaque(Long id, Integer version) { return "c" + id; }
    /**
     * Returns this object, so the latest version of any content has version id 1 and uuid SYSTEM.
     */
    public PortableVersionedContent getLatestVersion(Long id) { return this; }
    /**
     * A new int array is zero-filled, so every requested id reports version 0.
     */
    public int[] getLatestVersions(Long[] ids) { return new int[ids.length]; }
    public Integer getLatestVersionId() { return 1; }
    public String getUuid() { return "SYSTEM"; }
    /**
     * No content has a parent.
     */
    public Long getParentId() { return null; }
  }
}
