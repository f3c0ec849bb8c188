/*
 * Answers whether a datatype's qualified name is in a fixed allow-list built from the QNAME
 * constants of many constants classes. The set is filled once, when the class is initialized, and
 * wrapped so it cannot be changed. After that, only a single static lookup reads it, so callers
 * share it without needing any instance. To allow another datatype, add its constants class's
 * QNAME to the list in the field initializer. The order of entries has no effect on lookups,
 * because they go through a hash set.
 */
package com.torneno.core.type;

import com.torneno.core.expr.bind.ProcessModelPropertiesConstants;
import com.torneno.core.expr.bind.ProcessPropertiesConstants;
import com.torneno.core.expr.portable.cdt.AccentTextConstants;
import com.torneno.core.expr.portable.cdt.AnyLinkFieldConstants;
import com.torneno.core.expr.portable.cdt.ApplicationTestResultConstants;
import com.torneno.core.expr.portable.cdt.ClassificationResultConstants;
import com.torneno.core.expr.portable.cdt.CodeTextConstants;
import com.torneno.core.expr.portable.cdt.DocumentDownloadLinkConstants;
import com.torneno.core.expr.portable.cdt.DocumentImageConstants;
import com.torneno.core.expr.portable.cdt.DynamicLinkConstants;
import com.torneno.core.expr.portable.cdt.EmphasisTextConstants;
import com.torneno.core.expr.portable.cdt.FacetConstants;
import com.torneno.core.expr.portable.cdt.FacetOptionConstants;
import com.torneno.core.expr.portable.cdt.FormattedListConstants;
import com.torneno.core.expr.portable.cdt.FormattedTextConstants;
import com.torneno.core.expr.portable.cdt.HeaderTextConstants;
import com.torneno.core.expr.portable.cdt.HighlightTextConstants;
import com.torneno.core.expr.portable.cdt.HttpResponseConstants;
import com.torneno.core.expr.portable.cdt.ImageFieldConstants;
import com.torneno.core.expr.portable.cdt.ImageGalleryFieldConstants;
import com.torneno.core.expr.portable.cdt.ImageWrapperConstants;
import com.torneno.core.expr.portable.cdt.IntegrationErrorConstants;
import com.torneno.core.expr.portable.cdt.LabelConstants;
import com.torneno.core.expr.portable.cdt.LargeTextConstants;
import com.torneno.core.expr.portable.cdt.LinkFieldConstants;
import com.torneno.core.expr.portable.cdt.LinkedItemConstants;
import com.torneno.core.expr.portable.cdt.MediumTextConstants;
import com.torneno.core.expr.portable.cdt.MilestoneFieldConstants;
import com.torneno.core.expr.portable.cdt.NameValueConstants;
import com.torneno.core.expr.portable.cdt.NegativeTextConstants;
import com.torneno.core.expr.portable.cdt.NewsEntryLinkConstants;
import com.torneno.core.expr.portable.cdt.ObjectTestResultConstants;
import com.torneno.core.expr.portable.cdt.PagingInfoConstants;
import com.torneno.core.expr.portable.cdt.PositiveTextConstants;
import com.torneno.core.expr.portable.cdt.ProcessInfoConstants;
import com.torneno.core.expr.portable.cdt.ProcessTaskLinkConstants;
import com.torneno.core.expr.portable.cdt.ProgressBarFieldConstants;
import com.torneno.core.expr.portable.cdt.QueryConstants;
import com.torneno.core.expr.portable.cdt.RecordLinkConstants;
import com.torneno.core.expr.portable.cdt.ReportLinkConstants;
import com.torneno.core.expr.portable.cdt.RichTextDisplayFieldConstants;
import com.torneno.core.expr.portable.cdt.RichTextListItemConstants;
import com.torneno.core.expr.portable.cdt.SafeImageConstants;
import com.torneno.core.expr.portable.cdt.SafeLinkConstants;
import com.torneno.core.expr.portable.cdt.SafeVideoConstants;
import com.torneno.core.expr.portable.cdt.SafeVideoWidgetConstants;
import com.torneno.core.expr.portable.cdt.SecondaryTextConstants;
import com.torneno.core.expr.portable.cdt.SmallTextConstants;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import com.torneno.core.expr.portable.cdt.StartProcessLinkConstants;
import com.torneno.core.expr.portable.cdt.StrongTextConstants;
import com.torneno.core.expr.portable.cdt.TempoNewsEntryLinkConstants;
import com.torneno.core.expr.portable.cdt.TestCaseResultConstants;
import com.torneno.core.expr.portable.cdt.TestRunResultConstants;
import com.torneno.core.expr.portable.cdt.TimeFieldConstants;
import com.torneno.core.expr.portable.cdt.TitleTextConstants;
import com.torneno.core.expr.portable.cdt.UnderlineTextConstants;
import com.torneno.core.expr.portable.cdt.VideoFieldConstants;
import com.torneno.core.expr.portable.cdt.WsResultConstants;
import com.torneno.core.type.cdt.DataSubsetConstants;
import com.torneno.core.type.cdt.DelayedWriterConstants;
import com.torneno.core.type.cdt.EntityDataConstants;
import com.torneno.core.type.cdt.EntityDataIdentifiersConstants;
import com.torneno.core.type.cdt.LabelValueConstants;
import com.torneno.core.type.cdt.LabelValueTableConstants;
import com.torneno.core.type.cdt.ListViewItemConstants;
import com.torneno.core.type.cdt.PortalReportDataSubsetConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class AllowedDesignerSystemCdts {

  /**
   * Arrays.asList feeds the constants into a HashSet, which collapses any repeated name into a
   * single entry and makes contains a hash lookup rather than a scan. The unmodifiable wrapper
   * makes add, remove and clear throw UnsupportedOperationException, so the contents are exactly
   * the listed names for the life of the class. The initializer reads a static field of every
   * listed constants class, so initializing this class also initializes all of them; a failure in
   * any one makes this class fail to initialize.
   */
  private final static Set<QName> ALLOWED_QNAMES =
    Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        AccentTextConstants.QNAME,
        AnyLinkFieldConstants.QNAME,
        ApplicationTestResultConstants.QNAME,
        ClassificationResultConstants.QNAME,
        CodeTextConstants.QNAME,
        DataSubsetConstants.QNAME,
        DelayedWriterConstants.QNAME,
        DocumentImageConstants.QNAME,
        DocumentDownloadLinkConstants.QNAME,
        DynamicLinkConstants.QNAME,
        EmphasisTextConstants.QNAME,
        EntityDataConstants.QNAME,
        EntityDataIdentifiersConstants.QNAME,
        FacetConstants.QNAME,
        FacetOptionConstants.QNAME,
        FormattedListConstants.QNAME,
        FormattedTextConstants.QNAME,
        HeaderTextConstants.QNAME,
        HighlightTextConstants.QNAME,
        HttpResponseConstants.QNAME,
        ImageFieldConstants.QNAME,
        ImageGalleryFieldConstants.QNAME,
        ImageWrapperConstants.QNAME,
        IntegrationErrorConstants.QNAME,
        LabelConstants.QNAME,
        LabelValueConstants.QNAME,
        LabelValueTableConstants.QNAME,
        LargeTextConstants.QNAME,
        LinkFieldConstants.QNAME,
        LinkedItemConstants.QNAME,
        ListViewItemConstants.QNAME,
        MediumTextConstants.QNAME,
        MilestoneFieldConstants.QNAME,
        NameValueConstants.QNAME,
        NegativeTextConstants.QNAME,
        NewsEntryLinkConstants.QNAME,
        ObjectTestResultConstants.QNAME,
        PagingInfoConstants.QNAME,
        PortalReportDataSubsetConstants.QNAME,
        PositiveTextConstants.QNAME,
        ProcessInfoConstants.QNAME,
        ProcessModelPropertiesConstants.QNAME,
        ProcessPropertiesConstants.QNAME,
        ProcessTaskLinkConstants.QNAME,
        ProgressBarFieldConstants.QNAME,
        QueryConstants.QNAME,
        RecordLinkConstants.QNAME,
        ReportLinkConstants.QNAME,
        RichTextDisplayFieldConstants.QNAME,
        RichTextListItemConstants.QNAME,
        SafeImageConstants.QNAME,
        SafeLinkConstants.QNAME,
        SafeVideoConstants.QNAME,
        SafeVideoWidgetConstants.QNAME,
        SecondaryTextConstants.QNAME,
        SmallTextConstants.QNAME,
        StartProcessLinkConstants.QNAME,
        StrongTextConstants.QNAME,
        SortInfoConstants.QNAME,
        TempoNewsEntryLinkConstants.QNAME,
        TestCaseResultConstants.QNAME,
        TestRunResultConstants.QNAME,
        TimeFieldConstants.QNAME,
        TitleTextConstants.QNAME,
        UnderlineTextConstants.QNAME,
        VideoFieldConstants.QNAME,
        WsResultConstants.QNAME
    )));

  /**
   * The constructor is protected and empty. The class carries only static state, so an instance
   * holds nothing, and the constructor only lets the class be subclassed or created within its
   * package.
   */
  protected AllowedDesignerSystemCdts() { }

  /**
   * Matching uses QName equality, which compares the namespace URI and the local part and ignores
   * the prefix. A name built with a different prefix but the same namespace and local part still
   * matches. The lookup takes constant time on average, however many names are listed.
   */
  public static boolean containsDatatype(QName datatypeQualifiedName) {
    // Delegates to the wrapped HashSet, so an equal QName object created anywhere matches just as
    // the constant instance would; the caller does not need to pass the same object.
    return ALLOWED_QNAMES.contains(datatypeQualifiedName);
  }

}
