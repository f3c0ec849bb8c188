/*
 * Implements the sanitizeHtml expression function. eval reads the HTML, the allowed format names
 * and the mentions flag as keyword arguments. sanitizeHtml then builds a fresh OWASP policy from
 * those formats, the mentions span, the always-allowed p and br elements and the URL protocols
 * fixed at construction, and runs the input through it. Removed tags and attributes go to a shared
 * listener that only logs them. Each call runs inside a tracing span that records the input and
 * output lengths.
 */
package com.torneno.core.expr.fn.security;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import javax.annotation.Nullable;

import org.owasp.html.HtmlChangeListener;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SanitizeHtmlFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "sanitizeHtml");
  private static final long serialVersionUID = 1L;

  private static final Logger LOG = LoggerFactory.getLogger(SanitizeHtmlFunction.class);

  /**
   * Maps the positional argument array onto the three keyword names; the HTML may be null, but the
   * other two must not be.
   */
  private final transient KeywordedFunctionHelper keywordHelper;

  private static final String HTML_TO_SANITIZE_KEY = "htmlToSanitize";
  private static final String ALLOWED_FORMATS_KEY = "allowedFormats";

  private static final String ALLOW_MENTIONS_KEY = "allowMentions";

  /**
   * These are added last by the policy configuration, so they stay allowed even when no format is
   * given.
   */
  private static final String[] DEFAULT_TEXT_ELEMENTS = new String[] { "p", "br" };

  /**
   * URL protocols passed to the policy; under OWASP rules, URL attributes with any other protocol
   * are dropped.
   */
  private String[] allowedProtocols;

  private final transient SanitizedHtmlChangeListener changeListener;

  public SanitizeHtmlFunction(String[] allowedProtocols) {
    this.allowedProtocols = allowedProtocols;
    this.changeListener = new SanitizedHtmlChangeListener();
    this.keywordHelper = KeywordedFunctionHelper.builder()
        .requiredNullable(HTML_TO_SANITIZE_KEY)
        .requiredNotNull(ALLOWED_FORMATS_KEY)
        .requiredNotNull(ALLOW_MENTIONS_KEY)
        .build(this);
  }

  /**
   * Adds each named format's tags and their attribute allowances to the builder. An unknown name
   * makes getFormat throw IllegalArgumentException, so one bad name fails the whole call. For
   * example, LINK allows a with href, rel and target.
   */
  private static HtmlPolicyBuilder configureStyledTextEditorHtmlPolicy(HtmlPolicyBuilder styledTextEditorPolicy, String[] allowedFormats, Boolean allowMentions) {
    for (String formatName : allowedFormats) {
      StyledTextEditorFormatToHtmlTags format = StyledTextEditorFormatToHtmlTags.getFormat(formatName);
      styledTextEditorPolicy.allowElements(format.getAllowedHtmlTags());
      for (StyledTextEditorHtmlTagsToAttributes htmlElement: format.getHtmlTagsWithAllowedAttributes()) {
        styledTextEditorPolicy.allowAttributes(htmlElement.getAllowedAttributes()).onElements(htmlElement.getHtmlTag());
      }
    }
    // Mentions add span with its allowed attributes, including data-mention.
    if (allowMentions) {
      StyledTextEditorHtmlTagsToAttributes spanTag = StyledTextEditorHtmlTagsToAttributes.SPAN;
      styledTextEditorPolicy
              .allowElements(spanTag.getHtmlTag())
              .allowAttributes(spanTag.getAllowedAttributes()).onElements(spanTag.getHtmlTag());
    }
    styledTextEditorPolicy.allowElements(DEFAULT_TEXT_ELEMENTS);
    return styledTextEditorPolicy;
  }


  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {

    KeywordedFunctionHelper.KeywordedParamMap params = keywordHelper.toKeywordedMap(value);

    String unsanitizedHtml = params.getString(HTML_TO_SANITIZE_KEY);
    String[] allowedFormats = params.getListOfStringCastStorage(ALLOWED_FORMATS_KEY, context);
    boolean allowMentions = params.getBoolean(ALLOW_MENTIONS_KEY);

    SafeTracer tracer = context.getExpressionEnvironment().getTracer();
    // Try-with-resources closes the span even when sanitization throws.
    try (CloseableSpan cs = tracer.createCloseableSpan("a!sanitizeHtml")) {

      String sanitizedHtml = sanitizeHtml(unsanitizedHtml, allowedFormats, allowMentions, allowedProtocols, changeListener);
      // Restore the @ symbols encoded during sanitization so mentions keep them
      if (allowMentions) {
        // This runs over the whole output, so every encoded @ is restored, not only those inside
        // mentions.
        sanitizedHtml = sanitizedHtml.replaceAll("&#64;", "@");
      }

      // A null input is tagged as length zero.
      tracer.setTag("unsanitizedHtmlLength", unsanitizedHtml == null ? 0 : unsanitizedHtml.length());
      tracer.setTag("sanitizedHtmlLength", sanitizedHtml.length());

      return Type.STRING.valueOf(sanitizedHtml);
    }
  }

  public static String sanitizeHtml(String unsanitizedHtml, String[] allowedFormats, Boolean allowMentions, String[] allowedProtocols, HtmlChangeListener<?> changeListener) {
    HtmlPolicyBuilder styledTextEditorPolicy = new HtmlPolicyBuilder();
    PolicyFactory styledTextEditorPolicyFactory =
      configureStyledTextEditorHtmlPolicy(styledTextEditorPolicy, allowedFormats, allowMentions)
      .allowUrlProtocols(allowedProtocols)
      .toFactory();
    // The listener gets a null context, which the listener here ignores.
    return styledTextEditorPolicyFactory.sanitize(unsanitizedHtml, changeListener, null);
  }


  private static final class SanitizedHtmlChangeListener implements HtmlChangeListener {
    @Override
    public void discardedTag(@Nullable Object context, String elementName) {

      // The guard skips building the message string when info logging is off.
      if (LOG.isInfoEnabled()) {
        LOG.info("Discarded the HTML element \"" + elementName + "\" during sanitization");
      }
    }

    @Override
    public void discardedAttributes(@Nullable Object context, String tagName, String... attributeNames) {

      if (LOG.isInfoEnabled()) {
        LOG.info("Discarded the following HTML element attributes [" + String.join(", ", attributeNames) + "] on the HTML element \"" + tagName + "\" during sanitization");
      }
    }
  }
}
