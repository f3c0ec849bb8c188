/*
 * Builds the UI designer's component validators as Spring beans and wires shared helper validators
 * into them. Helpers with no-argument constructors (label position, canonical alignment, choice
 * layout and the opaque id maker driver) are each created once. Spring then passes them into every
 * field, chart and layout validator bean whose factory method declares them as parameters. Spring
 * matches parameters by type rather than by where a method sits in the class, so the bean methods
 * can appear in any order. ChildExaminer and OpaqueUrlBuilder are not created in this class, so
 * another bean definition in the context must supply each of them, or creating the dependent
 * validators fails at startup.
 */
package com.torneno.common.config;

import com.torneno.record.ui.OpaqueUrlBuilder;
import com.torneno.uidesigner.conf.validation.AnyLinkFieldValidator;
import com.torneno.uidesigner.conf.validation.ApplicationHeaderLayoutValidator;
import com.torneno.uidesigner.conf.validation.BarChartValidator;
import com.torneno.uidesigner.conf.validation.CanonicalHasAlignValidator;
import com.torneno.uidesigner.conf.validation.CanonicalMaskedTextFieldValidator;
import com.torneno.uidesigner.conf.validation.CanonicalParagraphFieldValidator;
import com.torneno.uidesigner.conf.validation.CanonicalTextFieldValidator;
import com.torneno.uidesigner.conf.validation.CheckboxFieldValidator;
import com.torneno.uidesigner.conf.validation.ChildExaminer;
import com.torneno.uidesigner.conf.validation.ColumnChartValidator;
import com.torneno.uidesigner.conf.validation.DateFieldValidator;
import com.torneno.uidesigner.conf.validation.DatePickerFieldValidator;
import com.torneno.uidesigner.conf.validation.DateTimePickerFieldValidator;
import com.torneno.uidesigner.conf.validation.DropdownFieldValidator;
import com.torneno.uidesigner.conf.validation.ExpressionEditorFieldValidator;
import com.torneno.uidesigner.conf.validation.FileUploadFieldValidator;
import com.torneno.uidesigner.conf.validation.GridFieldValidator;
import com.torneno.uidesigner.conf.validation.GridLayoutColumnValidator;
import com.torneno.uidesigner.conf.validation.GridLayoutValidator;
import com.torneno.uidesigner.conf.validation.HasChoiceLayoutValidator;
import com.torneno.uidesigner.conf.validation.HasLabelPositionValidator;
import com.torneno.uidesigner.conf.validation.HierarchyFieldValidator;
import com.torneno.uidesigner.conf.validation.ImageGalleryFieldValidator;
import com.torneno.uidesigner.conf.validation.ImageWrapperValidator;
import com.torneno.uidesigner.conf.validation.LabelValidator;
import com.torneno.uidesigner.conf.validation.LineChartValidator;
import com.torneno.uidesigner.conf.validation.LinkedItemValidator;
import com.torneno.uidesigner.conf.validation.MasterDetailLayoutValidator;
import com.torneno.uidesigner.conf.validation.MenuLayoutValidator;
import com.torneno.uidesigner.conf.validation.MilestoneFieldValidator;
import com.torneno.uidesigner.conf.validation.MultipleDropdownFieldValidator;
import com.torneno.uidesigner.conf.validation.PickerFieldValidator;
import com.torneno.uidesigner.conf.validation.PickerSuggestionValidator;
import com.torneno.uidesigner.conf.validation.PieChartValidator;
import com.torneno.uidesigner.conf.validation.ProcessModelLinkValidator;
import com.torneno.uidesigner.conf.validation.ProgressBarFieldValidator;
import com.torneno.uidesigner.conf.validation.RadioButtonFieldValidator;
import com.torneno.uidesigner.conf.validation.RecordLinkValidator;
import com.torneno.uidesigner.conf.validation.RichTextDisplayFieldValidator;
import com.torneno.uidesigner.conf.validation.SectionLayoutValidator;
import com.torneno.uidesigner.conf.validation.SelectableItemListFieldValidator;
import com.torneno.uidesigner.conf.validation.TimeFieldValidator;
import com.torneno.uidesigner.conf.validation.ToggleWidgetValidator;
import com.torneno.uidesigner.conf.validation.ToolbarLayoutValidator;
import com.torneno.uidesigner.conf.validation.UserCardValidator;
import com.torneno.uidesigner.conf.validation.UserSummaryLayoutValidator;
import com.torneno.uidesigner.conf.validation.VideoFieldValidator;
import com.torneno.uidesigner.conf.validation.opaqueid.OpaqueIdMakerDriver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Each factory method takes its helpers as parameters instead of calling the other bean methods
 * directly. Each helper is therefore created once and shared by all of its dependents, under the
 * default singleton scope.
 */
@Configuration
public class ComponentValidatorSpringConfig {
  /**
   * This helper is injected into 21 of the 47 beans defined here. A change to its construction or
   * scope reaches all of the field and chart validators that take it.
   */
  @Bean
  public HasLabelPositionValidator hasLabelPositionValidator() {
    return new HasLabelPositionValidator();
  }

  /**
   * This helper is shared by seven validators: picker, application header, menu, linked item,
   * image wrapper, picker suggestion and toggle.
   */
  @Bean
  public OpaqueIdMakerDriver opaqueIdMakerDriver() {
    return new OpaqueIdMakerDriver();
  }

  /**
   * The alignment helper is shared by seven validators: date, date picker, dropdown, checkbox, any
   * link, label and canonical text.
   */
  @Bean
  public CanonicalHasAlignValidator canonicalHasAlignValidator() {
    return new CanonicalHasAlignValidator();
  }

  @Bean
  public TimeFieldValidator timeFieldValidator() {
    return new TimeFieldValidator();
  }

  /**
   * Unlike the date picker validator below, the plain date validator receives only the alignment
   * helper and no label-position helper.
   */
  @Bean
  public DateFieldValidator dateFieldValidator(final CanonicalHasAlignValidator canonicalHasAlignValidator) {
    return new DateFieldValidator(canonicalHasAlignValidator);
  }

  /**
   * In this bean and in the dropdown, checkbox, any link and canonical text beans, the
   * label-position helper is passed before the alignment helper. The two types differ, so
   * arguments in the wrong order fail to compile rather than being wired into the wrong slots.
   */
  @Bean
  public DatePickerFieldValidator datePickerFieldValidator(
      final HasLabelPositionValidator hasLabelPositionValidator,
      final CanonicalHasAlignValidator canonicalHasAlignValidator) {
    return new DatePickerFieldValidator(hasLabelPositionValidator, canonicalHasAlignValidator);
  }

  @Bean
  public DateTimePickerFieldValidator dateTimePickerFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new DateTimePickerFieldValidator(hasLabelPositionValidator);
  }

  @Bean
  public DropdownFieldValidator dropdownFieldValidator(
      final HasLabelPositionValidator hasLabelPositionValidator,
      final CanonicalHasAlignValidator canonicalHasAlignValidator) {
    return new DropdownFieldValidator(hasLabelPositionValidator, canonicalHasAlignValidator);
  }

  @Bean
  public FileUploadFieldValidator fileUploadFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new FileUploadFieldValidator(hasLabelPositionValidator);
  }

  @Bean
  public RichTextDisplayFieldValidator richTextDisplayFieldValidator() {
    return new RichTextDisplayFieldValidator();
  }

  @Bean
  public CheckboxFieldValidator checkboxFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator,
                                                       final CanonicalHasAlignValidator canonicalHasAlignValidator) {
    return new CheckboxFieldValidator(hasLabelPositionValidator, canonicalHasAlignValidator);
  }

  @Bean
  public MultipleDropdownFieldValidator multipleDropdownFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new MultipleDropdownFieldValidator(hasLabelPositionValidator);
  }

  /**
   * The choice layout helper has exactly one consumer, the radio button validator.
   */
  @Bean
  public HasChoiceLayoutValidator hasChoiceLayoutValidator() {
    return new HasChoiceLayoutValidator();
  }

  @Bean
  public RadioButtonFieldValidator radioButtonFieldValidator(
      final HasLabelPositionValidator hasLabelPositionValidator,
      final HasChoiceLayoutValidator hasChoiceLayoutValidator) {
    return new RadioButtonFieldValidator(hasLabelPositionValidator, hasChoiceLayoutValidator);
  }

  @Bean
  CanonicalParagraphFieldValidator canonicalParagraphFieldValidator() {
    return new CanonicalParagraphFieldValidator();
  }

  @Bean
  public ImageGalleryFieldValidator imageGalleryFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new ImageGalleryFieldValidator(hasLabelPositionValidator);
  }

  @Bean
  public VideoFieldValidator videoFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new VideoFieldValidator(hasLabelPositionValidator);
  }

  @Bean
  public AnyLinkFieldValidator anyLinkFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator, final CanonicalHasAlignValidator canonicalHasAlignValidator) {
    return new AnyLinkFieldValidator(hasLabelPositionValidator, canonicalHasAlignValidator);
  }

  @Bean
  public LabelValidator labelValidator(final CanonicalHasAlignValidator canonicalHasAlignValidator) {
    return new LabelValidator(canonicalHasAlignValidator);
  }

  /**
   * The milestone, progress bar, rich text, paragraph and several layout validators take no
   * constructor arguments, so each is only a plain instance held in the context.
   */
  @Bean
  public MilestoneFieldValidator milestoneFieldValidator() {
    return new MilestoneFieldValidator();
  }

  @Bean
  public ProgressBarFieldValidator progressBarFieldValidator() {
    return new ProgressBarFieldValidator();
  }

  @Bean
  public CanonicalTextFieldValidator canonicalTextFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator,
                                                                 final CanonicalHasAlignValidator canonicalHasAlignValidator) {
    return new CanonicalTextFieldValidator(hasLabelPositionValidator, canonicalHasAlignValidator);
  }

  @Bean
  public GridLayoutValidator gridLayoutValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new GridLayoutValidator(hasLabelPositionValidator);
  }

  @Bean
  public GridLayoutColumnValidator gridLayoutColumnValidator() {
    return new GridLayoutColumnValidator();
  }

  @Bean
  public CanonicalMaskedTextFieldValidator canonicalMaskedTextFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new CanonicalMaskedTextFieldValidator(hasLabelPositionValidator);
  }

  @Bean
  public BarChartValidator barChartValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new BarChartValidator(hasLabelPositionValidator);
  }

  @Bean
  public ColumnChartValidator columnChartValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new ColumnChartValidator(hasLabelPositionValidator);
  }

  @Bean
  public LineChartValidator lineChartValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new LineChartValidator(hasLabelPositionValidator);
  }

  @Bean
  public PieChartValidator pieChartValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new PieChartValidator(hasLabelPositionValidator);
  }

  /**
   * The bean name comes from the method name, canonicalPickerFieldValidator, not from the type
   * PickerFieldValidator. Any lookup or qualifier by name must use the method name.
   */
  @Bean
  public PickerFieldValidator canonicalPickerFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator,
                                                            final OpaqueIdMakerDriver opaqueIdMakerDriver) {
    return new PickerFieldValidator(hasLabelPositionValidator, opaqueIdMakerDriver);
  }

  @Bean
  public SelectableItemListFieldValidator selectableItemListFieldValidator() {
    return new SelectableItemListFieldValidator();
  }

  @Bean
  public MasterDetailLayoutValidator masterDetailLayoutValidator() {
    return new MasterDetailLayoutValidator();
  }

  @Bean
  public UserSummaryLayoutValidator userSummaryLayoutValidator() {
    return new UserSummaryLayoutValidator();
  }

  @Bean
  public ToolbarLayoutValidator toolbarLayoutValidator() {
    return new ToolbarLayoutValidator();
  }

  /**
   * The application header validator depends only on the opaque id helper. It needs neither the
   * label-position helper nor the alignment helper.
   */
  @Bean
  public ApplicationHeaderLayoutValidator applicationHeaderLayoutValidator(final OpaqueIdMakerDriver opaqueIdMakerDriver) {
    return new ApplicationHeaderLayoutValidator(opaqueIdMakerDriver);
  }

  @Bean
  public ExpressionEditorFieldValidator expressionEditorFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new ExpressionEditorFieldValidator(hasLabelPositionValidator);
  }

  /**
   * ChildExaminer is not built in this class. Spring must resolve it to a single matching bean in
   * the context, or the menu validator cannot be created and context startup fails.
   */
  @Bean
  public MenuLayoutValidator menuLayoutValidator(final OpaqueIdMakerDriver opaqueIdMakerDriver, final ChildExaminer examiner) {
    return new MenuLayoutValidator(opaqueIdMakerDriver, examiner);
  }

  @Bean
  public LinkedItemValidator linkedItemValidator(final OpaqueIdMakerDriver opaqueIdMakerDriver) {
    return new LinkedItemValidator(opaqueIdMakerDriver);
  }

  @Bean
  public ImageWrapperValidator imageWrapperValidator(final OpaqueIdMakerDriver opaqueIdMakerDriver) {
    return new ImageWrapperValidator(opaqueIdMakerDriver);
  }

  @Bean
  public PickerSuggestionValidator pickerSuggestionValidator(final OpaqueIdMakerDriver opaqueIdMakerDriver) {
    return new PickerSuggestionValidator(opaqueIdMakerDriver);
  }

  @Bean
  public GridFieldValidator gridFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new GridFieldValidator(hasLabelPositionValidator);
  }

  @Bean
  public HierarchyFieldValidator hierarchyFieldValidator(final HasLabelPositionValidator hasLabelPositionValidator) {
    return new HierarchyFieldValidator(hasLabelPositionValidator);
  }

  @Bean
  public SectionLayoutValidator sectionLayoutValidator() {
    return new SectionLayoutValidator();
  }

  /**
   * OpaqueUrlBuilder comes from outside this class as well. The same instance goes to both the
   * record link validator and the process model link validator.
   */
  @Bean
  public RecordLinkValidator recordLinkValidator(final OpaqueUrlBuilder opaqueUrlBuilder) {
    return new RecordLinkValidator(opaqueUrlBuilder);
  }

  @Bean
  public UserCardValidator userCardValidator() {
    return new UserCardValidator();
  }

  @Bean
  public ToggleWidgetValidator toggleWidgetValidator(final OpaqueIdMakerDriver opaqueIdMakerDriver) {
    return new ToggleWidgetValidator(opaqueIdMakerDriver);
  }

  /**
   * This bean and the record link bean both depend on the OpaqueUrlBuilder bean, so a missing or
   * ambiguous builder breaks both of them.
   */
  @Bean
  public ProcessModelLinkValidator processModelLinkValidator(final OpaqueUrlBuilder opaqueUrlBuilder) {
    return new ProcessModelLinkValidator(opaqueUrlBuilder);
  }
}
