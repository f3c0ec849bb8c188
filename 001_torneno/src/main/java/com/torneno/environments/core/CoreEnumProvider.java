/*
 * Maps qualified type names to a fixed list of enum classes. Callers can ask whether a name
 * denotes one of these enums, fetch its allowed string values, check a single value against them,
 * or obtain the backing class. Each enum class is keyed by a QName built from one shared namespace
 * URI and the class's simple name, and each constant contributes the string returned by its
 * value() method. Three lookup maps are built from getEnumClasses() on first use and cached in
 * instance fields: values as an array, values as a set, and the class itself. Every public lookup
 * except isEnumCdt goes through one helper, which rejects names that are absent from the map with
 * IllegalArgumentException.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.portable.cdt.AccessibilityRole;
import com.torneno.core.expr.portable.cdt.AggregationFilterTargetType;
import com.torneno.core.expr.portable.cdt.AggregationFunction;
import com.torneno.core.expr.portable.cdt.Align;
import com.torneno.core.expr.portable.cdt.AlignVertical;
import com.torneno.core.expr.portable.cdt.AppianEnum;
import com.torneno.core.expr.portable.cdt.ApplicationHeaderLayoutStyle;
import com.torneno.core.expr.portable.cdt.BarChartHeight;
import com.torneno.core.expr.portable.cdt.BillboardHeight;
import com.torneno.core.expr.portable.cdt.BillboardHeight2;
import com.torneno.core.expr.portable.cdt.BillboardMediaPositionHorizontal;
import com.torneno.core.expr.portable.cdt.BillboardMediaPositionVertical;
import com.torneno.core.expr.portable.cdt.BillboardOverlayAlignVertical;
import com.torneno.core.expr.portable.cdt.BillboardOverlayColumnWidth;
import com.torneno.core.expr.portable.cdt.BillboardOverlayPositionBar;
import com.torneno.core.expr.portable.cdt.BillboardOverlayPositionColumn;
import com.torneno.core.expr.portable.cdt.BillboardOverlayStyle;
import com.torneno.core.expr.portable.cdt.BillboardOverlayStyle2;
import com.torneno.core.expr.portable.cdt.BoxLayoutHoverStyle;
import com.torneno.core.expr.portable.cdt.BoxLayoutStyle;
import com.torneno.core.expr.portable.cdt.ButtonColor;
import com.torneno.core.expr.portable.cdt.ButtonIconPosition;
import com.torneno.core.expr.portable.cdt.ButtonSkin;
import com.torneno.core.expr.portable.cdt.ButtonStyle;
import com.torneno.core.expr.portable.cdt.ButtonStyle2;
import com.torneno.core.expr.portable.cdt.ButtonWidgetSize;
import com.torneno.core.expr.portable.cdt.ButtonWidgetStyle;
import com.torneno.core.expr.portable.cdt.ButtonWidgetWidth;
import com.torneno.core.expr.portable.cdt.CardGroupAlignment;
import com.torneno.core.expr.portable.cdt.CardGroupLayoutHeight;
import com.torneno.core.expr.portable.cdt.CardGroupLayoutSpacing;
import com.torneno.core.expr.portable.cdt.CardGroupLayoutWidth;
import com.torneno.core.expr.portable.cdt.CardLayoutBackgroundColor;
import com.torneno.core.expr.portable.cdt.CardLayoutBorderColor;
import com.torneno.core.expr.portable.cdt.CardLayoutDecorativeBarColor;
import com.torneno.core.expr.portable.cdt.CardLayoutDecorativeBarPosition;
import com.torneno.core.expr.portable.cdt.CardLayoutHeight;
import com.torneno.core.expr.portable.cdt.CardLayoutHoverStyle;
import com.torneno.core.expr.portable.cdt.CardLayoutTooltipAlignment;
import com.torneno.core.expr.portable.cdt.CardLayoutWidth;
import com.torneno.core.expr.portable.cdt.CarouselItemWidth;
import com.torneno.core.expr.portable.cdt.CarouselLayoutButtonAlignment;
import com.torneno.core.expr.portable.cdt.CertifiedSAILExtensionHeight;
import com.torneno.core.expr.portable.cdt.ChartColor;
import com.torneno.core.expr.portable.cdt.ChartColorScheme;
import com.torneno.core.expr.portable.cdt.ChartHeight;
import com.torneno.core.expr.portable.cdt.ChartLegendPosition;
import com.torneno.core.expr.portable.cdt.ChartSeriesLabelStyle;
import com.torneno.core.expr.portable.cdt.CheckboxGroupChoiceLayout;
import com.torneno.core.expr.portable.cdt.ChoicePosition;
import com.torneno.core.expr.portable.cdt.ChoiceSpacing;
import com.torneno.core.expr.portable.cdt.ChoiceStyle;
import com.torneno.core.expr.portable.cdt.CodeMirrorDiffWidgetMode;
import com.torneno.core.expr.portable.cdt.CodelessDataModelingFieldType;
import com.torneno.core.expr.portable.cdt.ColumnArrayLayoutMinHeight;
import com.torneno.core.expr.portable.cdt.ColumnArrayLayoutStyle;
import com.torneno.core.expr.portable.cdt.ColumnLayoutWidth;
import com.torneno.core.expr.portable.cdt.ColumnSpacing;
import com.torneno.core.expr.portable.cdt.ColumnVerticalAlign;
import com.torneno.core.expr.portable.cdt.ComboChartHeight;
import com.torneno.core.expr.portable.cdt.ComboChartType;
import com.torneno.core.expr.portable.cdt.ComponentAlign;
import com.torneno.core.expr.portable.cdt.ComponentPalettePreviewCardWidth;
import com.torneno.core.expr.portable.cdt.ComponentWidth;
import com.torneno.core.expr.portable.cdt.ConfirmButtonStyle;
import com.torneno.core.expr.portable.cdt.ContentHeight;
import com.torneno.core.expr.portable.cdt.ContentLayoutPadding;
import com.torneno.core.expr.portable.cdt.ControlPanelCustomPageScope;
import com.torneno.core.expr.portable.cdt.ControlPanelInterfaceIntent;
import com.torneno.core.expr.portable.cdt.CopilotMessageRole;
import com.torneno.core.expr.portable.cdt.DataPaletteUiType;
import com.torneno.core.expr.portable.cdt.DatasetCustomFieldTemplateType;
import com.torneno.core.expr.portable.cdt.DecisionHitPolicy;
import com.torneno.core.expr.portable.cdt.DecisionInputRestrictionType;
import com.torneno.core.expr.portable.cdt.DecisionOperatorType;
import com.torneno.core.expr.portable.cdt.DecisionOutputRestrictionType;
import com.torneno.core.expr.portable.cdt.DeploymentStatus;
import com.torneno.core.expr.portable.cdt.DeploymentType;
import com.torneno.core.expr.portable.cdt.DesignViewEntryContainerStyle;
import com.torneno.core.expr.portable.cdt.DesignViewInlineMode;
import com.torneno.core.expr.portable.cdt.DesignViewInlineType;
import com.torneno.core.expr.portable.cdt.DesignViewRuleType;
import com.torneno.core.expr.portable.cdt.DiffDecisionUnigridOperation;
import com.torneno.core.expr.portable.cdt.DiffProcessNodeReceiveMessageMessageType;
import com.torneno.core.expr.portable.cdt.DiffProcessNodeTriggerType;
import com.torneno.core.expr.portable.cdt.DocumentEncoding;
import com.torneno.core.expr.portable.cdt.DocumentViewerHeight;
import com.torneno.core.expr.portable.cdt.DocumentsChatFieldHeight;
import com.torneno.core.expr.portable.cdt.DocumentsChatFieldLabelPosition;
import com.torneno.core.expr.portable.cdt.DropdownSearchDisplay;
import com.torneno.core.expr.portable.cdt.DropdownSkin;
import com.torneno.core.expr.portable.cdt.EventFilter;
import com.torneno.core.expr.portable.cdt.EventHistoryCollaborationCommentCardColor;
import com.torneno.core.expr.portable.cdt.EventHistoryColorScheme;
import com.torneno.core.expr.portable.cdt.EventHistoryCommentStyleLayout;
import com.torneno.core.expr.portable.cdt.EventHistoryDisplayUser;
import com.torneno.core.expr.portable.cdt.EventHistoryEventStyle;
import com.torneno.core.expr.portable.cdt.ExpressionEditorContext;
import com.torneno.core.expr.portable.cdt.ExpressionEditorDocPaneHeight;
import com.torneno.core.expr.portable.cdt.ExpressionEditorHeight;
import com.torneno.core.expr.portable.cdt.ExpressionInfoPanelStyle;
import com.torneno.core.expr.portable.cdt.ExpressionTokenType;
import com.torneno.core.expr.portable.cdt.FieldLayoutInstructionsPosition;
import com.torneno.core.expr.portable.cdt.FieldLayoutLabelPosition;
import com.torneno.core.expr.portable.cdt.FieldLayoutRequiredStyle;
import com.torneno.core.expr.portable.cdt.FieldLayoutSkin;
import com.torneno.core.expr.portable.cdt.FileType;
import com.torneno.core.expr.portable.cdt.FontAwesomeIconPickerStyle;
import com.torneno.core.expr.portable.cdt.FormFactor;
import com.torneno.core.expr.portable.cdt.FormLayoutWidth;
import com.torneno.core.expr.portable.cdt.FormType;
import com.torneno.core.expr.portable.cdt.FormatTimestamp;
import com.torneno.core.expr.portable.cdt.GaugeColor;
import com.torneno.core.expr.portable.cdt.GaugeSize;
import com.torneno.core.expr.portable.cdt.GridBorderStyle;
import com.torneno.core.expr.portable.cdt.GridColumnAlignment;
import com.torneno.core.expr.portable.cdt.GridColumnBackgroundColor;
import com.torneno.core.expr.portable.cdt.GridColumnWidth;
import com.torneno.core.expr.portable.cdt.GridDiffOperation;
import com.torneno.core.expr.portable.cdt.GridFieldColumnBackgroundColor;
import com.torneno.core.expr.portable.cdt.GridFieldColumnWidth;
import com.torneno.core.expr.portable.cdt.GridHeight;
import com.torneno.core.expr.portable.cdt.GridImageColumnSize;
import com.torneno.core.expr.portable.cdt.GridImageColumnSize2;
import com.torneno.core.expr.portable.cdt.GridImageSize;
import com.torneno.core.expr.portable.cdt.GridImageSize2;
import com.torneno.core.expr.portable.cdt.GridSelectionStyle;
import com.torneno.core.expr.portable.cdt.GridShowSelectionCount;
import com.torneno.core.expr.portable.cdt.GridSpacing;
import com.torneno.core.expr.portable.cdt.GroupedDropdownChoiceType;
import com.torneno.core.expr.portable.cdt.GroupingFunction;
import com.torneno.core.expr.portable.cdt.HeaderBodyLayoutBackgroundColor;
import com.torneno.core.expr.portable.cdt.HeaderContentLayoutBackgroundColor;
import com.torneno.core.expr.portable.cdt.HeaderSize;
import com.torneno.core.expr.portable.cdt.HeaderTemplateBackgroundColor;
import com.torneno.core.expr.portable.cdt.HeaderTemplateImageSize;
import com.torneno.core.expr.portable.cdt.HeaderTemplateTitleOrSecondaryTextColor;
import com.torneno.core.expr.portable.cdt.HeadingColor;
import com.torneno.core.expr.portable.cdt.HeadingFontWeight;
import com.torneno.core.expr.portable.cdt.HeadingSize;
import com.torneno.core.expr.portable.cdt.HeadingTag;
import com.torneno.core.expr.portable.cdt.HierarchicalGridCellIcon;
import com.torneno.core.expr.portable.cdt.HierarchicalGridCellLabelStyle;
import com.torneno.core.expr.portable.cdt.HierarchyFieldHeight;
import com.torneno.core.expr.portable.cdt.HierarchyFieldLayout;
import com.torneno.core.expr.portable.cdt.HierarchyNavigatorButtonSize;
import com.torneno.core.expr.portable.cdt.HighlightTextColor;
import com.torneno.core.expr.portable.cdt.HttpMethod;
import com.torneno.core.expr.portable.cdt.IconWidgetColor;
import com.torneno.core.expr.portable.cdt.IconWidgetSize;
import com.torneno.core.expr.portable.cdt.ImageSize;
import com.torneno.core.expr.portable.cdt.ImageSize2;
import com.torneno.core.expr.portable.cdt.ImageStyle;
import com.torneno.core.expr.portable.cdt.InputPurpose;
import com.torneno.core.expr.portable.cdt.InvestigationGoal;
import com.torneno.core.expr.portable.cdt.IxPackageType;
import com.torneno.core.expr.portable.cdt.Keyboard;
import com.torneno.core.expr.portable.cdt.KpiColor;
import com.torneno.core.expr.portable.cdt.KpiIconStyle;
import com.torneno.core.expr.portable.cdt.KpiPrimaryTextStyle;
import com.torneno.core.expr.portable.cdt.KpiSize;
import com.torneno.core.expr.portable.cdt.KpiTemplate;
import com.torneno.core.expr.portable.cdt.KpiTrend;
import com.torneno.core.expr.portable.cdt.KpiTrendColor;
import com.torneno.core.expr.portable.cdt.KpiTrendIcon;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.cdt.LayoutLabelHeadingTag;
import com.torneno.core.expr.portable.cdt.LayoutLabelSize;
import com.torneno.core.expr.portable.cdt.LayoutShape;
import com.torneno.core.expr.portable.cdt.LegacyBooleanFieldInputType;
import com.torneno.core.expr.portable.cdt.LegacyPeopleSuggestFieldValueType;
import com.torneno.core.expr.portable.cdt.LineStyle;
import com.torneno.core.expr.portable.cdt.LinkStyle;
import com.torneno.core.expr.portable.cdt.LoadingAnimationTypes;
import com.torneno.core.expr.portable.cdt.LogicalOperator;
import com.torneno.core.expr.portable.cdt.Margin;
import com.torneno.core.expr.portable.cdt.MarginBelow;
import com.torneno.core.expr.portable.cdt.MenuDividerStyle;
import com.torneno.core.expr.portable.cdt.MenuLayoutAlignment;
import com.torneno.core.expr.portable.cdt.MenuLayoutHeight;
import com.torneno.core.expr.portable.cdt.MenuLayoutSize;
import com.torneno.core.expr.portable.cdt.MenuLayoutTooltipStyle;
import com.torneno.core.expr.portable.cdt.MessageLayoutLayout;
import com.torneno.core.expr.portable.cdt.MessageLayoutStyle;
import com.torneno.core.expr.portable.cdt.MilestoneOrientation;
import com.torneno.core.expr.portable.cdt.MilestoneStyle;
import com.torneno.core.expr.portable.cdt.ModalDialogLayoutHeight;
import com.torneno.core.expr.portable.cdt.ModalDialogLayoutWidth;
import com.torneno.core.expr.portable.cdt.MultipleFileUploadButtonDisplay;
import com.torneno.core.expr.portable.cdt.MultipleFileUploadButtonSize;
import com.torneno.core.expr.portable.cdt.MultipleFileUploadButtonStyle;
import com.torneno.core.expr.portable.cdt.MultipleFileUploadMethod;
import com.torneno.core.expr.portable.cdt.NavigationCardGroupStyle;
import com.torneno.core.expr.portable.cdt.NavigationCollapseMode;
import com.torneno.core.expr.portable.cdt.NavigationHeaderSkin;
import com.torneno.core.expr.portable.cdt.NavigationLayoutType;
import com.torneno.core.expr.portable.cdt.NavigationMenuTabSkin;
import com.torneno.core.expr.portable.cdt.NewsEntryTextType;
import com.torneno.core.expr.portable.cdt.NewsEntryType;
import com.torneno.core.expr.portable.cdt.NewsEventIconColor;
import com.torneno.core.expr.portable.cdt.NewsEventIconOption;
import com.torneno.core.expr.portable.cdt.OpenLinkIn;
import com.torneno.core.expr.portable.cdt.PageLayoutWidth;
import com.torneno.core.expr.portable.cdt.PaneBackgroundColor;
import com.torneno.core.expr.portable.cdt.PaneWidth;
import com.torneno.core.expr.portable.cdt.ParagraphFieldHeight;
import com.torneno.core.expr.portable.cdt.ParagraphWidgetHeight;
import com.torneno.core.expr.portable.cdt.ParseModelElementType;
import com.torneno.core.expr.portable.cdt.ParseModelNodeType;
import com.torneno.core.expr.portable.cdt.ParseModelUnlimitedParameterPosition;
import com.torneno.core.expr.portable.cdt.PieChartHeight;
import com.torneno.core.expr.portable.cdt.PieChartStyle;
import com.torneno.core.expr.portable.cdt.PluginComponentHeight3;
import com.torneno.core.expr.portable.cdt.PointMarkers;
import com.torneno.core.expr.portable.cdt.PortalPublishingErrorType;
import com.torneno.core.expr.portable.cdt.PotentialSavingsTimeUnit;
import com.torneno.core.expr.portable.cdt.PotentialSavingsTimeframe;
import com.torneno.core.expr.portable.cdt.ProcessMiningCustomKpiCountOption;
import com.torneno.core.expr.portable.cdt.ProcessMiningCustomKpiDisplayType;
import com.torneno.core.expr.portable.cdt.ProcessMiningCustomKpiMeasureOption;
import com.torneno.core.expr.portable.cdt.ProcessMiningCustomKpiUnitOption;
import com.torneno.core.expr.portable.cdt.ProcessMiningDurationFilterOperator;
import com.torneno.core.expr.portable.cdt.ProcessMiningDurationFilterType;
import com.torneno.core.expr.portable.cdt.ProcessMiningDurationUnitOption;
import com.torneno.core.expr.portable.cdt.ProcessMiningFilterGroupAnalysisTimePeriod;
import com.torneno.core.expr.portable.cdt.ProcessMiningFilterGroupComparisonFunction;
import com.torneno.core.expr.portable.cdt.ProcessMiningSemanticType;
import com.torneno.core.expr.portable.cdt.ProcessMiningSyncScheduleDayOfWeek;
import com.torneno.core.expr.portable.cdt.ProcessMiningSyncScheduleFrequency;
import com.torneno.core.expr.portable.cdt.ProcessMiningWarnOption;
import com.torneno.core.expr.portable.cdt.ProgressBarStyle;
import com.torneno.core.expr.portable.cdt.QuickAppsDtoFieldCategory;
import com.torneno.core.expr.portable.cdt.QuickAppsDtoFieldType;
import com.torneno.core.expr.portable.cdt.RadioButtonChoiceLayout;
import com.torneno.core.expr.portable.cdt.RadioButtonGroupChoiceLayout;
import com.torneno.core.expr.portable.cdt.ReconcileAnnotationMode;
import com.torneno.core.expr.portable.cdt.ReconcileHeaderRowSelectionMode;
import com.torneno.core.expr.portable.cdt.RecordActionDialogSize;
import com.torneno.core.expr.portable.cdt.RecordActionDisplay;
import com.torneno.core.expr.portable.cdt.RecordActionFieldIntentStyle;
import com.torneno.core.expr.portable.cdt.RecordActionFieldOrientation;
import com.torneno.core.expr.portable.cdt.RecordActionFieldStyle;
import com.torneno.core.expr.portable.cdt.RecordActionLaunchType;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.core.expr.portable.cdt.RecordFieldTemplateType;
import com.torneno.core.expr.portable.cdt.RecordGridActionsStyle;
import com.torneno.core.expr.portable.cdt.RecordIconOption;
import com.torneno.core.expr.portable.cdt.RecordRelationshipType;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityBooleanOperator;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataConditionValueType;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataFilterType;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFieldType;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterType;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecuritySetOperators;
import com.torneno.core.expr.portable.cdt.RecordUiSecurityType;
import com.torneno.core.expr.portable.cdt.ReferenceLineStyle;
import com.torneno.core.expr.portable.cdt.RefreshAfterMode;
import com.torneno.core.expr.portable.cdt.RelationshipDiagramConnectorAndNodeStyle;
import com.torneno.core.expr.portable.cdt.RelationshipDiagramHeight;
import com.torneno.core.expr.portable.cdt.RelationshipDiagramLayout;
import com.torneno.core.expr.portable.cdt.RelationshipDiagramRecordNodeType;
import com.torneno.core.expr.portable.cdt.ResizerContext;
import com.torneno.core.expr.portable.cdt.RichTextAlign;
import com.torneno.core.expr.portable.cdt.RichTextDiffAlgorithm;
import com.torneno.core.expr.portable.cdt.RichTextEditorWidgetHeight;
import com.torneno.core.expr.portable.cdt.RichTextEditorWidgetSkin;
import com.torneno.core.expr.portable.cdt.RichTextHeaderSize;
import com.torneno.core.expr.portable.cdt.RichTextItemColor;
import com.torneno.core.expr.portable.cdt.RichTextItemSize;
import com.torneno.core.expr.portable.cdt.RichTextItemStyle;
import com.torneno.core.expr.portable.cdt.RichTextItemStyle2;
import com.torneno.core.expr.portable.cdt.RowLayoutBackgroundColor;
import com.torneno.core.expr.portable.cdt.RowStyle;
import com.torneno.core.expr.portable.cdt.RuleTestFailureType;
import com.torneno.core.expr.portable.cdt.SailDndAction;
import com.torneno.core.expr.portable.cdt.SectionLayout2LabelStyle;
import com.torneno.core.expr.portable.cdt.SectionLayoutDivider;
import com.torneno.core.expr.portable.cdt.SectionLayoutDividerColor;
import com.torneno.core.expr.portable.cdt.SectionLayoutDividerWeight;
import com.torneno.core.expr.portable.cdt.SectionLayoutLabelColor;
import com.torneno.core.expr.portable.cdt.SectionLayoutLabelHeadingTag;
import com.torneno.core.expr.portable.cdt.SectionLayoutLabelSize;
import com.torneno.core.expr.portable.cdt.SectionLayoutSkin;
import com.torneno.core.expr.portable.cdt.SelfServiceAnalyticsDashboardItemType;
import com.torneno.core.expr.portable.cdt.SelfServiceAnalyticsSupportedComponentType;
import com.torneno.core.expr.portable.cdt.SelfServiceAnalyticsType;
import com.torneno.core.expr.portable.cdt.SideBySideAlignVertical;
import com.torneno.core.expr.portable.cdt.SideBySideItemWidth;
import com.torneno.core.expr.portable.cdt.SideBySideSpacing;
import com.torneno.core.expr.portable.cdt.SiteMenuTabSkin;
import com.torneno.core.expr.portable.cdt.SortStatus;
import com.torneno.core.expr.portable.cdt.SplitPaneLayoutBackgroundColor;
import com.torneno.core.expr.portable.cdt.SplitPaneLayoutOrientation;
import com.torneno.core.expr.portable.cdt.SplitPaneLayoutPrimary;
import com.torneno.core.expr.portable.cdt.SsaDashboardViewType;
import com.torneno.core.expr.portable.cdt.Stacking;
import com.torneno.core.expr.portable.cdt.StampWidgetBackgroundColor;
import com.torneno.core.expr.portable.cdt.StampWidgetContentColor;
import com.torneno.core.expr.portable.cdt.StampWidgetSize;
import com.torneno.core.expr.portable.cdt.StyledTextEditorAllowedFormat;
import com.torneno.core.expr.portable.cdt.StyledTextEditorWidgetHeight;
import com.torneno.core.expr.portable.cdt.SystemIconOption;
import com.torneno.core.expr.portable.cdt.TabButtonGroupBorder;
import com.torneno.core.expr.portable.cdt.TabButtonGroupHeight;
import com.torneno.core.expr.portable.cdt.TabButtonGroupPosition;
import com.torneno.core.expr.portable.cdt.TabButtonGroupSkin;
import com.torneno.core.expr.portable.cdt.TabButtonGroupStyle;
import com.torneno.core.expr.portable.cdt.TabButtonGroupTabWidth;
import com.torneno.core.expr.portable.cdt.TagGroupSize;
import com.torneno.core.expr.portable.cdt.TagItemBackgroundColor;
import com.torneno.core.expr.portable.cdt.TagItemTextColor;
import com.torneno.core.expr.portable.cdt.ToggleWidgetSize;
import com.torneno.core.expr.portable.cdt.ToggleWidgetStyle;
import com.torneno.core.expr.portable.cdt.TooltipVerticalPosition;
import com.torneno.core.expr.portable.cdt.TooltipWidth;
import com.torneno.core.expr.portable.cdt.UXPlanFieldDefinitionType;
import com.torneno.core.expr.portable.cdt.UXPlanStyleButtonLabelCase;
import com.torneno.core.expr.portable.cdt.UXPlanStyleButtonShape;
import com.torneno.core.expr.portable.cdt.UXPlanStyleInputShape;
import com.torneno.core.expr.portable.cdt.UiObjectPreviewParent;
import com.torneno.core.expr.portable.cdt.UiObjectType;
import com.torneno.core.expr.portable.cdt.UserImageColor;
import com.torneno.core.expr.portable.cdt.ValidateAfter;
import com.torneno.core.expr.portable.cdt.ValidationFieldMode;
import com.torneno.core.expr.portable.cdt.ValidationLogicalOperator;
import com.torneno.core.expr.portable.cdt.ValidationValueMode;
import com.torneno.core.expr.portable.cdt.ValueAlignment;
import com.torneno.core.expr.portable.cdt.ValueConfigType;
import com.torneno.core.expr.portable.cdt.WebContentHeight;
import com.torneno.core.expr.portable.cdt.WizardLayoutStyle;
import com.torneno.core.expr.portable.cdt.WorkingIndicatorStyle;
import com.torneno.core.expr.portable.cdt.XAxisStyle;
import com.torneno.core.expr.portable.cdt.YAxisAlign;
import com.torneno.core.expr.portable.cdt.YAxisStyle;
import com.torneno.core.expr.portable.environment.EnumProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Implements EnumProvider by deriving every answer from the class list returned by
 * getEnumClasses(). A subclass that overrides that method changes all four lookups at once, as
 * long as it returns the same list on every call, because each cache is built only once from
 * whatever the method returns at that moment.
 */
public class CoreEnumProvider implements EnumProvider {

  /**
   * Enum classes served by default. Each entry must be an enum type implementing AppianEnum,
   * because getEnumConstants() returns null for a non-enum class and Arrays.stream would then
   * throw NullPointerException while the caches are built. Simple names must be unique across the
   * list: keys ignore the package, and Collectors.toMap throws IllegalStateException on a
   * duplicate key. The list comes from Arrays.asList, so it has a fixed size and add or remove
   * throws UnsupportedOperationException; a longer list has to be built as a new list.
   */
  protected static final List<Class<? extends AppianEnum>> CORE_ENUM_CLASSES = Arrays.asList(
      AccessibilityRole.class,
      AggregationFilterTargetType.class,
      AggregationFunction.class,
      Align.class,
      AlignVertical.class,
      ApplicationHeaderLayoutStyle.class,
      BarChartHeight.class,
      BillboardHeight.class,
      BillboardHeight2.class,
      BillboardMediaPositionHorizontal.class,
      BillboardMediaPositionVertical.class,
      BillboardOverlayAlignVertical.class,
      BillboardOverlayColumnWidth.class,
      BillboardOverlayPositionBar.class,
      BillboardOverlayPositionColumn.class,
      BillboardOverlayStyle.class,
      BillboardOverlayStyle2.class,
      BoxLayoutHoverStyle.class,
      BoxLayoutStyle.class,
      ButtonColor.class,
      ButtonIconPosition.class,
      ButtonSkin.class,
      ButtonStyle.class,
      ButtonStyle2.class,
      ButtonWidgetSize.class,
      ButtonWidgetStyle.class,
      ButtonWidgetWidth.class,
      CardGroupAlignment.class,
      CardGroupLayoutHeight.class,
      CardGroupLayoutSpacing.class,
      CardGroupLayoutWidth.class,
      CardLayoutBackgroundColor.class,
      CardLayoutBorderColor.class,
      CardLayoutDecorativeBarColor.class,
      CardLayoutDecorativeBarPosition.class,
      CardLayoutHeight.class,
      CardLayoutHoverStyle.class,
      CardLayoutTooltipAlignment.class,
      CardLayoutWidth.class,
      CarouselItemWidth.class,
      CarouselLayoutButtonAlignment.class,
      CertifiedSAILExtensionHeight.class,
      ChartColor.class,
      ChartColorScheme.class,
      ChartHeight.class,
      ChartLegendPosition.class,
      ChartSeriesLabelStyle.class,
      CheckboxGroupChoiceLayout.class,
      ChoicePosition.class,
      ChoiceSpacing.class,
      ChoiceStyle.class,
      CodelessDataModelingFieldType.class,
      CodeMirrorDiffWidgetMode.class,
      ColumnArrayLayoutMinHeight.class,
      ColumnArrayLayoutStyle.class,
      ColumnLayoutWidth.class,
      ColumnSpacing.class,
      ColumnVerticalAlign.class,
      ComboChartHeight.class,
      ComboChartType.class,
      ComponentAlign.class,
      ComponentPalettePreviewCardWidth.class,
      ComponentWidth.class,
      ConfirmButtonStyle.class,
      ContentHeight.class,
      ContentLayoutPadding.class,
      ControlPanelCustomPageScope.class,
      ControlPanelInterfaceIntent.class,
      CopilotMessageRole.class,
      DatasetCustomFieldTemplateType.class,
      DataPaletteUiType.class,
      DecisionHitPolicy.class,
      DecisionInputRestrictionType.class,
      DecisionOperatorType.class,
      DecisionOutputRestrictionType.class,
      DeploymentStatus.class,
      DeploymentType.class,
      DesignViewEntryContainerStyle.class,
      DesignViewInlineMode.class,
      DesignViewInlineType.class,
      DesignViewRuleType.class,
      DiffDecisionUnigridOperation.class,
      DiffProcessNodeReceiveMessageMessageType.class,
      DiffProcessNodeTriggerType.class,
      DocumentEncoding.class,
      DocumentsChatFieldHeight.class,
      DocumentsChatFieldLabelPosition.class,
      DocumentViewerHeight.class,
      DropdownSearchDisplay.class,
      DropdownSkin.class,
      EventFilter.class,
      EventHistoryCollaborationCommentCardColor.class,
      EventHistoryColorScheme.class,
      EventHistoryCommentStyleLayout.class,
      EventHistoryDisplayUser.class,
      EventHistoryEventStyle.class,
      ExpressionEditorContext.class,
      ExpressionEditorDocPaneHeight.class,
      ExpressionEditorHeight.class,
      ExpressionInfoPanelStyle.class,
      ExpressionTokenType.class,
      FieldLayoutInstructionsPosition.class,
      FieldLayoutLabelPosition.class,
      FieldLayoutRequiredStyle.class,
      FieldLayoutSkin.class,
      FileType.class,
      FontAwesomeIconPickerStyle.class,
      FormatTimestamp.class,
      FormFactor.class,
      FormLayoutWidth.class,
      FormType.class,
      GaugeColor.class,
      GaugeSize.class,
      GridBorderStyle.class,
      GridColumnAlignment.class,
      GridColumnBackgroundColor.class,
      GridColumnWidth.class,
      GridDiffOperation.class,
      GridFieldColumnBackgroundColor.class,
      GridFieldColumnWidth.class,
      GridHeight.class,
      GridImageColumnSize.class,
      GridImageColumnSize2.class,
      GridImageSize.class,
      GridImageSize2.class,
      GridSelectionStyle.class,
      GridShowSelectionCount.class,
      GridSpacing.class,
      GroupedDropdownChoiceType.class,
      GroupingFunction.class,
      HeaderBodyLayoutBackgroundColor.class,
      HeaderContentLayoutBackgroundColor.class,
      HeaderSize.class,
      HeaderTemplateBackgroundColor.class,
      HeaderTemplateImageSize.class,
      HeaderTemplateTitleOrSecondaryTextColor.class,
      HeadingColor.class,
      HeadingFontWeight.class,
      HeadingSize.class,
      HeadingTag.class,
      HierarchicalGridCellIcon.class,
      HierarchicalGridCellLabelStyle.class,
      HierarchyFieldHeight.class,
      HierarchyFieldLayout.class,
      HierarchyNavigatorButtonSize.class,
      HighlightTextColor.class,
      HttpMethod.class,
      IconWidgetColor.class,
      IconWidgetSize.class,
      ImageSize.class,
      ImageSize2.class,
      ImageStyle.class,
      InputPurpose.class,
      InvestigationGoal.class,
      IxPackageType.class,
      Keyboard.class,
      KpiColor.class,
      KpiIconStyle.class,
      KpiPrimaryTextStyle.class,
      KpiSize.class,
      KpiTemplate.class,
      KpiTrend.class,
      KpiTrendColor.class,
      KpiTrendIcon.class,
      LabelPosition.class,
      LayoutLabelHeadingTag.class,
      LayoutLabelSize.class,
      LayoutShape.class,
      LegacyBooleanFieldInputType.class,
      LegacyPeopleSuggestFieldValueType.class,
      LineStyle.class,
      LinkStyle.class,
      LoadingAnimationTypes.class,
      LogicalOperator.class,
      Margin.class,
      MarginBelow.class,
      MenuDividerStyle.class,
      MenuLayoutAlignment.class,
      MenuLayoutHeight.class,
      MenuLayoutSize.class,
      MenuLayoutTooltipStyle.class,
      MessageLayoutLayout.class,
      MessageLayoutStyle.class,
      MilestoneOrientation.class,
      MilestoneStyle.class,
      ModalDialogLayoutHeight.class,
      ModalDialogLayoutWidth.class,
      MultipleFileUploadButtonDisplay.class,
      MultipleFileUploadButtonSize.class,
      MultipleFileUploadButtonStyle.class,
      MultipleFileUploadMethod.class,
      NavigationCardGroupStyle.class,
      NavigationCollapseMode.class,
      NavigationHeaderSkin.class,
      NavigationLayoutType.class,
      NavigationMenuTabSkin.class,
      NewsEntryTextType.class,
      NewsEntryType.class,
      NewsEventIconColor.class,
      NewsEventIconOption.class,
      OpenLinkIn.class,
      PageLayoutWidth.class,
      PaneBackgroundColor.class,
      PaneWidth.class,
      ParagraphFieldHeight.class,
      ParagraphWidgetHeight.class,
      ParseModelElementType.class,
      ParseModelNodeType.class,
      ParseModelUnlimitedParameterPosition.class,
      PieChartHeight.class,
      PieChartStyle.class,
      PluginComponentHeight3.class,
      PointMarkers.class,
      PortalPublishingErrorType.class,
      PotentialSavingsTimeframe.class,
      PotentialSavingsTimeUnit.class,
      ProcessMiningCustomKpiCountOption.class,
      ProcessMiningCustomKpiDisplayType.class,
      ProcessMiningCustomKpiMeasureOption.class,
      ProcessMiningCustomKpiUnitOption.class,
      ProcessMiningDurationFilterOperator.class,
      ProcessMiningDurationFilterType.class,
      ProcessMiningDurationUnitOption.class,
      ProcessMiningFilterGroupAnalysisTimePeriod.class,
      ProcessMiningFilterGroupComparisonFunction.class,
      ProcessMiningSemanticType.class,
      ProcessMiningSyncScheduleDayOfWeek.class,
      ProcessMiningSyncScheduleFrequency.class,
      ProcessMiningWarnOption.class,
      ProgressBarStyle.class,
      QuickAppsDtoFieldCategory.class,
      QuickAppsDtoFieldType.class,
      RadioButtonChoiceLayout.class,
      RadioButtonGroupChoiceLayout.class,
      ReconcileAnnotationMode.class,
      ReconcileHeaderRowSelectionMode.class,
      RecordActionDialogSize.class,
      RecordActionDisplay.class,
      RecordActionFieldIntentStyle.class,
      RecordActionFieldOrientation.class,
      RecordActionFieldStyle.class,
      RecordActionLaunchType.class,
      RecordFieldCalculationType.class,
      RecordFieldSubtype.class,
      RecordFieldTemplateType.class,
      RecordGridActionsStyle.class,
      RecordIconOption.class,
      RecordRelationshipType.class,
      RecordRowLevelSecurityBooleanOperator.class,
      RecordRowLevelSecurityDataConditionValueType.class,
      RecordRowLevelSecurityDataFilterType.class,
      RecordRowLevelSecurityMembershipFieldType.class,
      RecordRowLevelSecurityMembershipFilterType.class,
      RecordRowLevelSecuritySetOperators.class,
      RecordUiSecurityType.class,
      ReferenceLineStyle.class,
      RefreshAfterMode.class,
      RelationshipDiagramConnectorAndNodeStyle.class,
      RelationshipDiagramHeight.class,
      RelationshipDiagramLayout.class,
      RelationshipDiagramRecordNodeType.class,
      ResizerContext.class,
      RichTextAlign.class,
      RichTextDiffAlgorithm.class,
      RichTextEditorWidgetHeight.class,
      RichTextEditorWidgetSkin.class,
      RichTextHeaderSize.class,
      RichTextItemColor.class,
      RichTextItemSize.class,
      RichTextItemStyle.class,
      RichTextItemStyle2.class,
      RowLayoutBackgroundColor.class,
      RowStyle.class,
      RuleTestFailureType.class,
      SailDndAction.class,
      SectionLayout2LabelStyle.class,
      SectionLayoutDivider.class,
      SectionLayoutDividerColor.class,
      SectionLayoutDividerWeight.class,
      SectionLayoutLabelColor.class,
      SectionLayoutLabelHeadingTag.class,
      SectionLayoutLabelSize.class,
      SectionLayoutSkin.class,
      SelfServiceAnalyticsDashboardItemType.class,
      SelfServiceAnalyticsSupportedComponentType.class,
      SelfServiceAnalyticsType.class,
      SideBySideAlignVertical.class,
      SideBySideItemWidth.class,
      SideBySideSpacing.class,
      SiteMenuTabSkin.class,
      SortStatus.class,
      SplitPaneLayoutBackgroundColor.class,
      SplitPaneLayoutOrientation.class,
      SplitPaneLayoutPrimary.class,
      SsaDashboardViewType.class,
      Stacking.class,
      StampWidgetBackgroundColor.class,
      StampWidgetContentColor.class,
      StampWidgetSize.class,
      StyledTextEditorAllowedFormat.class,
      StyledTextEditorWidgetHeight.class,
      SystemIconOption.class,
      TabButtonGroupBorder.class,
      TabButtonGroupHeight.class,
      TabButtonGroupPosition.class,
      TabButtonGroupSkin.class,
      TabButtonGroupStyle.class,
      TabButtonGroupTabWidth.class,
      TagGroupSize.class,
      TagItemBackgroundColor.class,
      TagItemTextColor.class,
      ToggleWidgetSize.class,
      ToggleWidgetStyle.class,
      TooltipVerticalPosition.class,
      TooltipWidth.class,
      UiObjectPreviewParent.class,
      UiObjectType.class,
      UserImageColor.class,
      UXPlanFieldDefinitionType.class,
      UXPlanStyleButtonLabelCase.class,
      UXPlanStyleButtonShape.class,
      UXPlanStyleInputShape.class,
      ValidateAfter.class,
      ValidationFieldMode.class,
      ValidationLogicalOperator.class,
      ValidationValueMode.class,
      ValueAlignment.class,
      ValueConfigType.class,
      WebContentHeight.class,
      WizardLayoutStyle.class,
      WorkingIndicatorStyle.class,
      XAxisStyle.class,
      YAxisAlign.class,
      YAxisStyle.class
  );

  /**
   * Cache of each enum's value strings in the order getEnumConstants() returns them, which is
   * declaration order, keyed by QName. It stays null until getQNameToValuesArrayMap first runs,
   * and it is never replaced after that.
   */
  private Map<QName, String[]> qNameToValuesArrayMap;
  /**
   * Holds the same strings as a Set for membership checks. Equal values from different constants
   * collapse into one entry and the order is not kept. It is null until getQNameToValuesSetMap
   * first runs.
   */
  private Map<QName, Set<String>> qNameTovaluesSetMap;
  /**
   * Maps each QName to the enum class that produced it and backs both isEnumCdt and getEnumClass.
   * It is null until getQNameToClassMap first runs.
   */
  private Map<QName, Class<? extends AppianEnum>> qNameToClassMap;

  /**
   * This is the only lookup that never throws for an unknown name. It returns true only on an
   * exact key match, and QName equality compares the namespace URI and the local part while
   * ignoring the prefix. A name in another namespace, or one whose letter case differs from the
   * class's simple name, therefore gives false.
   */
  @Override
  public boolean isEnumCdt(QName qName) {
    // Only the key set of the class map is used here. All three maps have the same keys when
    // getEnumClasses() returns the same list each time, because each is built with the same key
    // function, so true here means the other lookups will succeed for this name.
    return getQNameToClassMap().containsKey(qName);
  }

  /**
   * Returns each constant's value() string in declaration order. For example, an enum with
   * constants A and B whose value() methods return "a" and "b" yields an array of two elements,
   * "a" then "b". An unknown name throws IllegalArgumentException rather than returning an empty
   * array.
   */
  @Override
  public String[] getEnumValues(QName qName) {
    // The result is the array stored in the cache. Every call for the same name returns the same
    // array instance, so a change made through it by one caller is seen by every later caller.
    return lookupAndVerifyIsEnumType(qName, getQNameToValuesArrayMap());
  }

  /**
   * Compares against the value() strings with exact, case-sensitive String equality, not against
   * the constant names. If constant A has value() "a", then "a" is valid, while "A" is valid only
   * if some constant's value() returns exactly "A". Only an unknown qName throws; an unknown value
   * simply gives false.
   */
  @Override
  public boolean isValidValueForEnum(QName qName, String value) {
    // Uses the set cache so each check is one hash lookup instead of a scan of the values array.
    // The helper has already thrown by the time contains is called if the name is unknown.
    return lookupAndVerifyIsEnumType(qName, getQNameToValuesSetMap()).contains(value);
  }

  /**
   * Returns the class whose simple name formed the key's local part. Because the key carries no
   * package, the class's package plays no part in finding it. An unknown name throws like the
   * other value lookups.
   */
  @Override
  public Class<? extends AppianEnum> getEnumClass(QName qName) {
    // Shares the exception path of getEnumValues and isValidValueForEnum. Any name for which
    // isEnumCdt returns false makes this call throw instead of returning null.
    return lookupAndVerifyIsEnumType(qName, getQNameToClassMap());
  }

  /**
   * Throws an exception if the desired QName is not in an enum map.
   * @param qName the QName to look up
   * @param qnameToValueMap a map with some kind of AppianEnum backing it
   * @param <T> the types of the values of the map
   * @return the element at the look up
   */
  private <T> T lookupAndVerifyIsEnumType(QName qName, Map<QName, T> qnameToValueMap) {
    // Every value placed in these maps is non-null: a string array, a set or a class object. A
    // null result therefore means only that the key is absent, never that it maps to null.
    T result = qnameToValueMap.get(qName);
    if (result == null) {
      // The message appends the QName's string form, which shows both the namespace URI and the
      // local part, so a near miss such as a wrong namespace can be told apart from a wrong simple
      // name.
      throw new IllegalArgumentException("Expected an enum type but was: " + qName);
    }
    return result;
  }

  /**
   * Single source for all three caches. Because it is protected and not final, a subclass can
   * override it to serve a different or larger set of enum classes, and every lookup follows the
   * override.
   */
  protected List<Class<? extends AppianEnum>> getEnumClasses() {
    // Returns the shared static list itself, so every instance of this class that does not
    // override this method builds its caches from the same classes.
    return CORE_ENUM_CLASSES;
  }

  /**
   * Builds the array cache on first call. Each class c becomes the key QName(namespace,
   * c.getSimpleName()); for example, ButtonSkin.class gets local part "ButtonSkin". The value is
   * the value() result of every constant, collected in order into a String array whose length
   * equals the number of constants.
   */
  private Map<QName, String[]> getQNameToValuesArrayMap() {
    // Later calls return the cached map without rebuilding it, even if getEnumClasses() would now
    // return a different list.
    if (qNameToValuesArrayMap != null) {
      return qNameToValuesArrayMap;
    }
    // Assigning and returning in one expression lets the first call both store and hand back the
    // new map. A failure while building, from a duplicate simple name or a non-enum class, leaves
    // the field null, so the next call tries to build it again.
    return qNameToValuesArrayMap = getEnumClasses().stream()
        .collect(Collectors.toMap(
          c -> new QName("http://www.appian.com/ae/types/2009", c.getSimpleName()),
          c -> Arrays.stream(c.getEnumConstants())
              .map(AppianEnum::value)
              .toArray(String[]::new)
        ));
  }

  /**
   * Set counterpart of getQNameToValuesArrayMap, with the same keys. For an enum whose constants
   * return "a", "b" and "a", the array cache holds three entries and this set holds two.
   */
  private Map<QName, Set<String>> getQNameToValuesSetMap() {
    // Same lazy pattern as the array cache: once built, the map is returned on every call and
    // never rebuilt.
    if (qNameTovaluesSetMap != null) {
      return qNameTovaluesSetMap;
    }
    // Collectors.toSet makes no promise about the kind of set or whether it can be changed. The
    // only use shown is contains in isValidValueForEnum, which holds for any Set.
    return qNameTovaluesSetMap = getEnumClasses().stream()
        .collect(Collectors.toMap(
            c -> new QName("http://www.appian.com/ae/types/2009", c.getSimpleName()),
            c -> Arrays.stream(c.getEnumConstants())
                .map(AppianEnum::value)
                .collect(Collectors.toSet())
        ));
  }

  /**
   * Builds the class cache used by isEnumCdt and getEnumClass. The key function matches the one in
   * the two value builders, and Function.identity() keeps each class object itself as the value.
   */
  private Map<QName, Class<? extends AppianEnum>> getQNameToClassMap() {
    // Returns the cached map after the first build, so repeated isEnumCdt calls cost only a hash
    // lookup.
    if (qNameToClassMap != null) {
      return qNameToClassMap;
    }
    // The namespace literal here must stay identical to the one in the two value builders.
    // Otherwise isEnumCdt could report true for a name whose getEnumValues or isValidValueForEnum
    // lookup then throws IllegalArgumentException.
    return qNameToClassMap = getEnumClasses().stream()
        .collect(Collectors.toMap(
            c -> new QName("http://www.appian.com/ae/types/2009", c.getSimpleName()),
            Function.identity()
        ));
  }
}
