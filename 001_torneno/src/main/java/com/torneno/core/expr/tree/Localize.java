/*
 * Evaluates localize, which builds text that depends on locale. When every argument has a keyword,
 * each keyword names a locale. Each value is then evaluated in a child context whose session
 * reports that locale, and the results form a LOCALE_STRING value. Without that keyword match, a
 * single argument is treated as encoded localized text and resolved for the current locale. An
 * even number of arguments is read as locale/text pairs and returned as an encoded string.
 * Pre-evaluated arguments are rejected, because each value must be evaluated under its own locale
 * session.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.TimeZoneConstants;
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

public final class Localize extends PublicSpecialFunction implements SupportsProjection {

  public static final String FN_NAME = "localize";

  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {

      @Override
      public SpecialFunction newInstance() {
        return new Localize();
      }

      @Override
      public SpecialFunction newInstance(final TokenText source, final Id id, final Args args) {
        return new Localize(source, id, args);
      }
    };
  }

  public Localize() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Localize(final TokenText source, final Id id, final Args args) {
    this(null, null, source, id, args);
  }
  private Localize(final EvalPath lexicalEvalPath,
                   final AppianScriptContext lexicalContext,
                   final TokenText source,
                   final Id id,
                   final Args args)
  {
    super(lexicalEvalPath,lexicalContext,source,id,args);
  }

  protected Localize(final Localize copy,
                         final Type castType)
  {
    super(copy,castType);
  }
  
  private Localize(final Localize copy,
                     final Tree[] body) {
    super(copy, body);
  }

  @Override
  public Localize withChildren(final Tree[] body)
  {
    return new Localize(this,body);
  }
  
  /**
   * Returns true so that callers can pass locale names as keywords, which eval0 reads through
   * getKeywords.
   */
  @Override
  public boolean supportsDynamicKeywords()
  {
    return true;
  }

  @Override
  public Localize withCastType(final Type castType)
  {
    return sameCastType(castType) ? this : new Localize(this,castType);
  }

  @Override
  protected Localize defer0(final EvalPath lexicalEvalPath,
                            final AppianScriptContext lexicalContext)
  {
    return new Localize(lexicalEvalPath,lexicalContext,source,id,args);
  }

  /**
   * Evaluates the text and renders it with the session. It parses the result as a LocaleString and
   * returns the entry for the session's locale.
   */
  private String localizeText(final EvalPath evalPath,
                              final AppianScriptContext lexicalContext,
                              final Tree text) throws ScriptException
  {
    Value s = text.eval(evalPath, lexicalContext).dereference();
    Session session = lexicalContext.getSession();
    LocaleString ls = new LocaleString(s.toString(session));
    return ls.get(session.getLocale());
  }

  @Override
  public Value eval0(EvalPath evalPath,final AppianScriptContext lexicalContext,final Tree[] body) throws ScriptException {
    int n = body.length;
    // With no arguments, the result is an empty STRING.
    if (n == 0) {
      return Type.STRING.valueOf("");
    }
    final String[] keywords = getKeywords();
    // Keyword mode needs one keyword per argument. With three arguments and two keywords, for
    // example, evaluation falls through to positional mode, which throws because the count is odd.
    if (keywords != null && keywords.length == n) { // keywords name the locales
      LocaleString encoded = new LocaleString();
      Session session = lexicalContext.getSession();
      for (int oFst = 0; oFst < n; ++oFst) {
        String locale = keywords[oFst];
        // A fresh child context per value keeps setSession from changing the caller's
        // lexicalContext.
        AppianScriptContext valueContext = AppianScriptContextBuilder.init().parent(lexicalContext).name("Localize").build();
        // The keyword is read as a language tag, so any region part is kept.
        Session localeSession=new LocaleSession(session, Locale.forLanguageTag(locale.replace('_', '-')));
        valueContext.setSession(localeSession);
        Tree valueFn = body[oFst];
        // The child path uses the argument's index, so each value has its own evaluation path.
        EvalPath childPath = evalPath.addPosition(oFst);
        Value value = valueFn.eval(childPath, valueContext).dereference();

        // The value is rendered with localeSession, so formatting that depends on the session
        // follows the keyword's locale.
        encoded.put(locale, value.toString(localeSession));
      }
      return Type.LOCALE_STRING.valueOf(encoded);
    } else { // positional locale/text pairs
      if (n == 1) {
        // A single argument is resolved directly. For any other count, an odd number such as 3 is
        // an error, and an even number such as 4 is read as the pairs (0,1) and (2,3).
        return Type.STRING.valueOf(localizeText(evalPath.addPosition(1), lexicalContext, body[0]));
      } else if ((n & 1) != 0)
        throw new ParseTreeException(
          "Invalid arguments for localize; expecting even quantity of pairs, language followed by text.")
          .inFunction(new Id("localize"));
      else {
        LocaleString encoded = new LocaleString();
        for (int oFst = 0; oFst < n; oFst += 2) {
          final Tree fn1 = body[oFst], fn2 = body[oFst + 1];
          final EvalPath epLocale = evalPath.addPosition(oFst);
          final EvalPath epValue = evalPath.addPosition(oFst+1);
          
          // The locale expression is evaluated in the caller's context; only the paired text is
          // evaluated under the locale session.
          final Value locale = fn1.eval(epLocale, lexicalContext).dereference();
          Session session = lexicalContext.getSession();
          String localeString = locale.toString(session);

          AppianScriptContextBuilder builder = AppianScriptContextBuilder.init();
          AppianScriptContext valueContext = builder.parent(lexicalContext).build();
          valueContext.setName("Localize");
          
          // Underscores become hyphens because Locale.forLanguageTag reads BCP 47 tags; "en_US" is
          // parsed as "en-US".
          Session localeSession = new LocaleSession(session, Locale.forLanguageTag(localeString.replace('_', '-')));
          valueContext.setSession(localeSession);
          
          final Value value = fn2.eval(epValue, valueContext).dereference();

          String valueString = value.toString(localeSession);
          encoded.put(localeString, valueString);
        }
        // Pair mode returns a STRING holding the encoded form, unlike keyword mode, which returns
        // a LOCALE_STRING value.
        return Type.STRING.valueOf(encoded.toEncodedString());
      }
    }
  }

  @Override public Value eval(final EvalPath path,final AppianScriptContext ctx,final Value[] body)
  {
    // Always throws, since localize must evaluate its own argument trees.
    throw new ParseTreeException(
      "Cannot evaluate the 'localize' function with pre-evaluated parameters")
      .inFunction(new Id("localize"));
  }
  
  /**
   * A Session that reports a fixed locale and takes its time zone from the parent session. When
   * the parent is null, it uses TimeZoneConstants.DEFAULT_TZ_ID.
   */
  static class LocaleSession implements Session {

    private Locale locale;
    private Session parent;

    public LocaleSession(Session parent, Locale locale) {
      this.locale = locale;
      this.parent = parent;
    }

    @Override
    public Locale getLocale() {
      return locale;
    }

    @Override
    public TimeZone getTimeZone() {
      return parent != null ? parent.getTimeZone() : TimeZoneConstants.DEFAULT_TZ_ID;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("[locale=").append(locale).append(", parent=").append(parent).append("]");
      return builder.toString();
    }
  }
  
}
