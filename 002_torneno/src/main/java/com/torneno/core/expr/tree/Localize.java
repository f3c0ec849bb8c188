/*
 * Implements localize, which turns pairs of locale and text arguments into one encoded
 * multi-locale string. Each locale argument is evaluated in the caller's context and rendered to a
 * string. Its text argument is then evaluated in a child context whose session reports that
 * locale, and is rendered with that session. The results are collected in a LocaleString keyed by
 * the rendered locale id and returned in encoded form.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.LocaleString;

import java.util.Locale;
import java.util.TimeZone;

public final class Localize extends SpecialFunction implements SupportsProjection
{

  public static final String FN_NAME = "localize";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public Localize() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Localize(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private Localize(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected Localize defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Localize(lexicalEvalPath, lexicalContext, this.source, this.id, this.args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {

    int length = body.length;

    // An odd count means a locale is missing its text; for example, three arguments give 3 & 1 = 1
    // and fail.
    if ((length & 1) != 0)
    {
      throw new ParseTreeException("Invalid arguments for localize; expecting even quantity of pairs, language followed by text.").inFunction(new Id(FN_NAME));
    }

    // No pairs returns the empty string without building a LocaleString.
    if (length == 0)
    {
      return Type.STRING.valueOf("");
    }

    LocaleString localeString = new LocaleString();

    for (int i = 0; i < length; i += 2)
    {
      Tree localeTree = body[i];
      // Locale and text take consecutive positions i and i + 1 in the eval path, so the second
      // pair uses 2 and 3.
      EvalPath localeEvalPath = evalPath.addPosition(i);
      EvalPath textEvalPath = evalPath.addPosition(i + 1);
      Tree textTree = body[i + 1];

      Value locale = localeTree.eval(localeEvalPath, context).dereference();

      Session baseSession = context.getSession();
      // Without a session, the locale value is rendered with the session-free toString.
      String localeId = baseSession != null ? locale.toString(baseSession) : locale.toString();

      // A fresh child context for each pair, so one pair's locale session does not reach the next
      // pair or the caller.
      AppianScriptContext localContext = AppianScriptContextBuilder.init().parent(context).build();
      localContext.setName("Localize");
      // The rendered string is read as a language tag, so any region part is kept.
      Session localeSession = new LocaleSession(baseSession, Locale.forLanguageTag(localeId.replace('_', '-')));
      localContext.setSession(localeSession);

      Value text = textTree.eval(textEvalPath, localContext).dereference();
      String localizedText = text.toString(localeSession);

      // Keyed by the id as rendered, so "en_US" stays the key even though the Locale was built
      // from "en-US".
      localeString.put(localeId, localizedText);
    }
    return Type.STRING.valueOf(localeString.toEncodedString());
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Pre-evaluated arguments would already have been rendered without the per-locale session, so
    // this form always throws.
    throw new ParseTreeException("Cannot evaluate the '" + FN_NAME + "' function with pre-evaluated parameters").inFunction(new Id(FN_NAME));
  }

  /**
   * Session that overrides only the locale; the time zone comes from the parent session, or from
   * the default constant when there is no parent.
   */
  static class LocaleSession implements Session
  {

    private Locale locale;
    private Session parent;

    public LocaleSession(Session parent, Locale locale)
    {
      this.locale = locale;
      this.parent = parent;
    }

    @Override
    public Locale getLocale()
    {
      return locale;
    }

    @Override
    public TimeZone getTimeZone()
    {
      return parent != null ? parent.getTimeZone() : Constants.DEFAULT_TZ_ID;
    }

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append("[locale=").append(locale).append(", parent=").append(parent).append("]");
      return sb.toString();
    }

  }

}
