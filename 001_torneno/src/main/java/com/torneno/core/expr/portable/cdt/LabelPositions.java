/*
 * Gives each form field and chart type its default label position, paired with a string constant
 * holding that position's name. Most entries alias DEFAULT or, for charts, the private CHART alias
 * of DEFAULT, so one edit to DEFAULT moves them together. DATE_TIME_PICKER_FIELD and
 * FILE_UPLOAD_FIELD name ABOVE directly instead. The class holds constants only and cannot be
 * instantiated.
 */
package com.torneno.core.expr.portable.cdt;

public final class LabelPositions {
    private static final String ADJACENT = "ADJACENT";
    private static final String ABOVE = "ABOVE";
    /**
     * String counterpart of DEFAULT; the _VALUE fields read it, so it must name the same constant
     * as DEFAULT for each pair to agree, e.g. ABOVE and "ABOVE".
     */
    private static final String DEFAULT_VALUE = ABOVE;
    /**
     * Declared before the fields that copy it, because Java rejects forward references to a static
     * field in these initializers.
     */
    private static final LabelPosition DEFAULT = LabelPosition.ABOVE;
    /**
     * Public and set to ADJACENT, unlike DEFAULT; no other field here derives from it.
     */
    public static final LabelPosition LEGACY_DEFAULT = LabelPosition.ADJACENT;

    public static final LabelPosition ANYLINK_FIELD = DEFAULT;
    public static final String ANYLINK_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition CHECKBOX_FIELD = DEFAULT;
    public static final String CHECKBOX_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition DATE_PICKER_FIELD = DEFAULT;
    public static final String DATE_PICKER_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition DATE_TIME_FIELD = DEFAULT;
    public static final String DATE_TIME_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition DATE_FIELD = DEFAULT;
    public static final String DATE_FIELD_VALUE = DEFAULT_VALUE;
    /**
     * Set to ABOVE directly, so it stays ABOVE if DEFAULT changes, while its string still follows
     * DEFAULT_VALUE.
     */
    public static final LabelPosition DATE_TIME_PICKER_FIELD = LabelPosition.ABOVE;
    public static final String DATE_TIME_PICKER_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition DROPDOWN_FIELD = DEFAULT;
    public static final String DROPDOWN_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition EXPRESSION_EDITOR_FIELD = DEFAULT;
    public static final String EXPRESSION_EDITOR_FIELD_VALUE = DEFAULT_VALUE;
    /**
     * Like DATE_TIME_PICKER_FIELD, pinned to ABOVE rather than DEFAULT while its string follows
     * DEFAULT_VALUE.
     */
    public static final LabelPosition FILE_UPLOAD_FIELD = LabelPosition.ABOVE;
    public static final String FILE_UPLOAD_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition GRID_FIELD = DEFAULT;
    public static final String GRID_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition HIERARCHY_FIELD = DEFAULT;
    public static final String HIERARCHY_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition IMAGE_GALLERY_FIELD = DEFAULT;
    public static final String IMAGE_GALLERY_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition MASKED_TEXT_FIELD = DEFAULT;
    public static final String MASKED_TEXT_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition MILESTONE_FIELD = DEFAULT;
    public static final String MILESTONE_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition MULTIPLE_DROPDOWN_FIELD = DEFAULT;
    public static final String MULTIPLE_DROPDOWN_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition NUMBER_FIELD = DEFAULT;
    public static final String NUMBER_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition PARAGRAPH_FIELD = DEFAULT;
    public static final String PARAGRAPH_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition PICKER_FIELD = DEFAULT;
    public static final String PICKER_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition PROGRESS_BAR_FIELD = DEFAULT;
    public static final String PROGRESS_BAR_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition RADIO_BUTTON_FIELD = DEFAULT;
    public static final String RADIO_BUTTON_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition RICHTEXT_DISPLAY_FIELD = DEFAULT;
    public static final String RICHTEXT_DISPLAY_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition TEXTAREA_FIELD = DEFAULT;
    public static final String TEXTAREA_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition TEXT_FIELD = DEFAULT;
    public static final String TEXT_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition TIME_FIELD = DEFAULT;
    public static final String TIME_FIELD_VALUE = DEFAULT_VALUE;
    public static final LabelPosition VIDEO_FIELD = DEFAULT;
    public static final String VIDEO_FIELD_VALUE = DEFAULT_VALUE;

    // Charts
    private static final LabelPosition CHART = DEFAULT;
    /**
     * Charts share one pair, CHART and CHART_VALUE, so chart defaults can be changed apart from
     * field defaults.
     */
    private static final String CHART_VALUE = DEFAULT_VALUE;
    public static final LabelPosition AREA_CHART = CHART;
    public static final String AREA_CHART_VALUE = CHART_VALUE;
    public static final LabelPosition BAR_CHART = CHART;
    public static final String BAR_CHART_VALUE = CHART_VALUE;
    public static final LabelPosition COLUMN_CHART = CHART;
    public static final String COLUMN_CHART_VALUE = CHART_VALUE;
    public static final LabelPosition LINE_CHART = CHART;
    public static final String LINE_CHART_VALUE = CHART_VALUE;
    public static final LabelPosition PIE_CHART = CHART;
    public static final String PIE_CHART_VALUE = CHART_VALUE;
    public static final LabelPosition STACKED_BAR_CHART = CHART;
    public static final String STACKED_BAR_CHART_VALUE = CHART_VALUE;

    /**
     * Throws, so that even reflective construction fails.
     */
    private LabelPositions() {
        throw new UnsupportedOperationException();
    }
}
