package com.torneno.core;

import com.torneno.core.design.ProcessModelDatatypeMapper;
import com.torneno.core.design.TypeTransformer;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.core.expr.Dependency;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.LexDependencyAnalyzer;
import com.torneno.core.expr.Lexer;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleProperties;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import javax.script.ScriptEngineManager;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * This is the main API class to the core expression language library.
 * It provides services to clients in order to:
 *
 * <ul><li>evaluate constant expressions</li>
 * <li>lex and parse expressions</li>
 * <li>transform expressions for storage and retrieval</li>
 * </ul>
 *
 */
public class Expression {

    private static final Logger LOG = Logger.getLogger(Expression.class);

    /** The expression module configuration values */
    private static final CoreConfiguration config = ConfigurationFactory.getConfiguration(CoreConfiguration.class);

    private static final ScriptEngineManager scriptEngineManager;
    private static final AppianScriptEngine appianScriptEngine;
    private static final AppianScriptEngineFactory factory;
    static {
        scriptEngineManager = new ScriptEngineManager();
        factory = new AppianScriptEngineFactory();
        for (String name : factory.getNames()) {
            scriptEngineManager.registerEngineName(name, factory);
        }
        for (String type : factory.getMimeTypes()) {
            scriptEngineManager.registerEngineMimeType(type, factory);
        }
        for (String extension : factory.getExtensions()) {
            scriptEngineManager.registerEngineExtension(extension, factory);
        }
        // One engine instance backs every parse in this class.
        appianScriptEngine = factory.getScriptEngine();
    }

    public static ScriptEngineManager getScriptEngineManager() {
        return scriptEngineManager;
    }

    public static AppianScriptEngineFactory getAppianScriptEngineFactory() {
        return factory;
    }

    public static Parse validateExpression(String expression) throws ScriptException {
        return ParseFactory.create(appianScriptEngine, expression);
    }

    public static Parse validateExpression(Lex expression) throws ScriptException {
        return ParseFactory.create(expression);
    }

    /**
     * Parse a script and evaluate it in constant mode
     * using a simple context entirely locally to produce its output.
     *
     * This test can be used if evaluation of a text expression is desired,
     * rather than simply parsing and validating an expression.
     *
     * @param str The constant string expression
     * @return output The evaluation result, if it is constant
     * @throws ScriptException For parsing errors
     */

    public static Value evaluateConstant(String str) throws ScriptException {
        // ScriptException and unchecked exceptions pass through unchanged; anything else thrown,
        // including an Error, is wrapped in ExpressionRuntimeException.
        try {
            Parse parse = ParseFactory.create(appianScriptEngine,str);
            // no specified context will do for a constant expression
            // Constant mode is set on a fresh context for each call, so evaluations do not share
            // state.
            AppianScriptContext constantContext =
                    AppianScriptContextBuilder.init().constantEvaluationOnly(true).build();
            constantContext.setName("constant");
            return parse.eval(constantContext);
        } catch (ScriptException se) {
            throw se;
        } catch (RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            throw new ExpressionRuntimeException(t);
        }
    }

    /**
     * Test for expression dependencies. Returns the local and recipient
     * dependencies of the expression. The set of valid variables is supplied
     * which allows for the differentiation between function
     * calls and variable references.
     *
     * @param str input script
     * @param validvars valid variables for the function argument context (local to a function)
     * @return The dependencies found
     */

    public static Dependency determineDependencies(String str, Set<Id> validvars) {
        Lex lex = Lexer.lexWithoutEvo(str);
        return LexDependencyAnalyzer.determineDependencies(lex, validvars);
    }

    public static Dependency determineRecursiveDependencies(String str, Set<Id> validvars)
                throws ScriptException {
        return determineRecursiveDependencies(str, validvars, new HashSet<Domain>());
    }

    public static Dependency determineRecursiveDependencies(String str, Set<Id> validvars, Set<Domain> ignoreDomain)
            throws ScriptException {
        Lex lex = Lexer.lexWithoutEvo(str);
        return LexDependencyAnalyzer.determineRecursiveDependencies(lex, validvars, ignoreDomain);
    }

    public static Dependency determineRecursiveDependencies(String str)
                throws ScriptException {
        Lex lex = Lexer.lexWithoutEvo(str);
        // A fresh mutable set is passed for the ignored domains.
        return LexDependencyAnalyzer.determineRecursiveDependencies(lex, Collections.<Id>emptySet(), new HashSet<Domain>());
    }

    /**
     *
     * @param expression
     *          expression to store
     * @param validVariableKeys
     *          set of Strings that represent the keys of local variables within the expression
     *          you want to store. This will be defined/checked in our TokenText loop.
     * @param typeTransformer
     *          strategy used to determine type transformation
     * @return typeTransformedExpression
     * @throws ScriptException if something goes wrong
     */
    public static String storeExpression(String expression, Set<String> validVariableKeys,
            TypeTransformer typeTransformer)
        throws ScriptException {
      // A null set of valid datatypes means an unknown type name is never tolerated in the
      // name-to-id modes.
      return storeExpression(expression, validVariableKeys, typeTransformer, null);
    }

    public static String storeExpression(String expression, Set<String> validVariableKeys,
            TypeTransformer typeTransformer, Set<QName> validDts)
              {

        // Set only when a rule or type token was replaced; it decides whether the rebuilt text is
        // returned.
        boolean transformed = false;
        // A null key set is treated as no caller-declared variables.
        if (validVariableKeys == null) {
            validVariableKeys = new HashSet<String>();
        }

        // Tokenize
        TokenList result = new TokenList();
        Lex lex = Lexer.lexWithoutEvo(expression);

        // Analyze (for transformation purposes)
        TokenCollection tokenList = lex.getTokens();
        int size = tokenList.size();
        Deque<Set<Id>> stack = new ArrayDeque<Set<Id>>();
        // The base scope and the top-level "not a local definition" entry are not pushed by any
        // parenthesis; both deques move in step with "(" and ")".
        stack.add(new HashSet<Id>());
        Deque<Boolean> stackLocals = new ArrayDeque<Boolean>();
        stackLocals.push(Boolean.FALSE);
        boolean startLocalDefinition = false;

        Object previousToken = null;
        Object token = null;

        for(int i = 0; i < size; i++)
        {
            TokenText tokenText = tokenList.get(i);
            result.add(tokenText);

            // Updated before any continue, so previousToken is always the token directly before
            // this one, including skipped ones.
            previousToken = token;
            token = tokenText.getToken();

            if (Lex.Token.OPEN_PAREN.equals(token))
            {
                // Start a new context.
                HashSet<Id> set = new HashSet<Id>();
                set.addAll(stack.peek());
                stack.push(set);

                // Records whether this parenthesis opened a with or load call, then clears the
                // flag so nested parentheses are not treated as definition lists unless another
                // with or load precedes them.
                stackLocals.push(startLocalDefinition);
                startLocalDefinition = false;
            }
            else if (Lex.Token.CLOSE_PAREN.equals(token))
            {
                // Pop the context.
                stack.pop();
                stackLocals.pop();
            }

            boolean ambiguousRuleInvocation = false;

            // Check for a dotted Id.
            if(token instanceof Id )
            {
                Id id = (Id)token;

                if (!id.isDot())
                {
                    // Here we're checking for local variables.  If this is one, add it to the current context.
                    // If we're not sure, hold off until we see if it matters.
                    if (i < size-1)
                    {
                        TokenText nextTokenText = tokenList.get(i+1);
                        Object nextToken = nextTokenText.getToken();
                        if (nextToken instanceof Lex.Token)
                        {
                            Lex.Token lexToken = (Lex.Token)nextToken;
                            if (previousToken instanceof Lex.Token)
                            {
                                Lex.Token previousLexToken = (Lex.Token)previousToken;
                                // A name after a comma, "(" or "{" and followed by an assignment
                                // is a declaration or a keyword-style argument name, never a
                                // reference, so it is always skipped. It joins the scope only when
                                // the enclosing parenthesis was opened by with or load.
                                if ((previousLexToken.equals(Lex.Token.COMMA) || previousLexToken.equals(Lex.Token.OPEN_PAREN) 
                                        || previousLexToken.equals(Lex.Token.OPEN_BRACE)) && lexToken.isAssignment())
                                {
                                    if (stackLocals.peek().booleanValue())
                                    {
                                        // An unprefixed declaration also registers its local!
                                        // form, so later references written as local!x match the
                                        // same scope entry.
                                        if (Domain.DEFAULT.equals(id.getDomain())) {
                                            stack.peek().add(new Id(Domain.LOCAL, id.getOriginalKey()));
                                        }
                                        // This is a local variable assignment.  Add it to context.
                                        stack.peek().add(id);
                                    }
                                    continue;
                                }
                                else if((previousLexToken.equals(Lex.Token.COMMA) || previousLexToken.equals(Lex.Token.OPEN_PAREN)) && lexToken.equals(Lex.Token.COMMA)
                                        && stackLocals.peek().booleanValue())
                                {
                                    // A comma was found and the context is a local definition.  This is likely a local variable definition
                                    if (Domain.DEFAULT.equals(id.getDomain())) {
                                        stack.peek().add(new Id(Domain.LOCAL, id.getOriginalKey()));
                                    }
                                    // This is a local variable assignment.  Add it to context.
                                    stack.peek().add(id);
                                    continue;
                                }

                            }
                            // Any name directly followed by "(" is a call, so it may name a rule
                            // even where a local of the same name is in scope. A with or load call
                            // is not transformed and arms the flag consumed by the next "(".
                            if (Lex.Token.OPEN_PAREN.equals(nextToken))
                            {
                                ambiguousRuleInvocation = true;
                                if (LOCAL_DEFINITION_FUNCTIONS.contains(id.getKey()))
                                {
                                    startLocalDefinition = true;
                                    continue;
                                }
                            }
                        }
                    }

                    Domain dom = id.getDomain();

                    // Check if this is a local variable.
                    if (dom.isDomain(Domain.DEFAULT) && validVariableKeys.contains(id.getKey())) {
                        continue;
                    }

                    if (Domain.TYPE.isDomain(id.getDomain()))
                    {
                        transformed |= transformType(id, tokenText, typeTransformer, result, validDts);
                    }
                    else
                    {
                        boolean defaultDomain = dom == null || dom.isDomain(Domain.DEFAULT);
                        boolean domainSystem = dom.isDomain(Domain.SYS);

                        // Only unprefixed, rule!, cons! and system names are candidates for UUID
                        // substitution; every other domain is left as written.
                        boolean candidate = defaultDomain ||
                                            dom.isDomain(Domain.RULE) ||
                                            dom.isDomain(Domain.CONS) ||
                                            domainSystem;

                        if (candidate) {
                            // Only an unprefixed name can be both a local and a rule; an explicit
                            // rule!, cons! or sys prefix called with "(" is not ambiguous.
                            ambiguousRuleInvocation &= defaultDomain;

                            Set<Id> locals = stack.peek();

                            // A name found in the current scope is left as written, unless it is
                            // unprefixed and followed by "(", in which case it is still looked up
                            // as a rule. The unprefixed check also matches a declaration written
                            // as local!x when the reference is plain x.
                            if ((locals.contains(id) || (defaultDomain && locals.contains(new Id(id, Domain.LOCAL)))) &&
                                !ambiguousRuleInvocation) {
                                    continue;
                            }

                            Rule rule = null;

                            // System names are looked up by folded name, all others by name. A
                            // failed lookup, a null rule or a rule without a type leaves the token
                            // unchanged.
                            if (domainSystem) {
                                try {
                                    rule = EvaluationEnvironment.getRuleRepository().getRuleById(id);
                                    if (rule == null || rule.getType() == null) {
                                        continue; // cache miss
                                    }
                                } catch (Exception e)
                                {
                                    continue; // cache miss
                                }
                            }
                            else
                            {
                                try {
                                    rule = EvaluationEnvironment.getRuleRepository().getRuleById(id);
                                    if (rule == null || rule.getType() == null) {
                                        continue; // cache miss
                                    }
                                } catch (Exception e) {
                                    continue; // cache miss
                                }
                            }



                          String replacing = tokenText.toString();

                            // The token added at the top of the loop is always the last entry in
                            // result, so removing the tail drops exactly this reference. It is
                            // replaced by a HASH token and a quoted UUID string token, so
                            // rule!foo(1) is stored as # followed by the quoted UUID and then (1);
                            // the domain prefix is not kept.
                            result.remove(result.size() - 1);

                            // Get position information.
                            TokenText hash = tokenText.substitute(Lex.Token.HASH, replacing, "#", "");
                            TokenText uuid = tokenText.substitute(rule.getUuid(), "", "\"" + rule.getUuid() + "\"", replacing);

                            result.add( hash );
                            result.add( uuid );

                            transformed = true;
                       }
                    }
                }
            }
        }

        // When nothing was replaced the input string is returned untouched; otherwise the text is
        // rebuilt from the token list.
        String transformedExpression = transformed ? result.toString() : expression;

        if (LOG.isDebugEnabled()) {
          LOG.debug(getStoreExpressionLogMessage(typeTransformer, expression, transformedExpression));
        }
        return transformedExpression;
    }

    private static boolean transformType(Id id, TokenText tokenText, TypeTransformer typeTransformer,
            TokenList result, Set<QName> validDts)
    {
        return transformType(id, tokenText, typeTransformer, null, result, validDts);
    }

    /*
     * The ProcessModelDatatypeMapper is for handling the special mapping
     * on processes to maintain process version consistency.
     */
    private static boolean transformType(Id id, TokenText tokenText,
        TypeTransformer typeTransformer, ProcessModelDatatypeMapper typeMapper,
            TokenList result, Set<QName> validDts)
    {
      String key = id.getOriginalKey();
     boolean transformed = false;
     QName qname = Type.getQualifiedName(key);
     String ns = qname.getNamespaceURI() != null ? qname.getNamespaceURI() : "";
     String name = qname.getLocalPart() != null ? qname.getLocalPart() : "";

      // The service is fetched with the administrator context on every call.
      ExtendedTypeService ts = (ExtendedTypeService) ServiceLocator.getService(
        ServiceLocator.getAdministratorServiceContext(),
        "extended-type-service");
      // The three id-to-name modes share one branch and the two name-to-id modes share another.
      // Any other transformer leaves the token unchanged and reports no change.
      switch(typeTransformer) {
      case TYPE_ID_TO_TYPE_NAMESPACE_CURRENT:
        //$FALL-THROUGH$
      case TYPE_ID_TO_TYPE_NAMESPACE_EXACT:
        //$FALL-THROUGH$
      case TYPE_ID_TO_TYPE_NAMESPACE_CURRENT_IF_LATEST_VERSION_MODE_ON_FOR_RULES:

        // An empty local part means the key had the form {123}, with the numeric type id in the
        // namespace. A non-numeric namespace fails with TYPE_INVALID_NAMESPACE_ID, while an
        // unknown numeric id is ignored.
        if (name.length() == 0) {
          // the namespace holds a numeric type id
          int typeId;
          try{
            typeId = Integer.parseInt(ns);
          }
          catch(Exception ex) {
            throw new AppianRuntimeException(ErrorCode.TYPE_INVALID_NAMESPACE_ID, new Object[] {ns});
          }

          try {
            Datatype dt = getDatatype(typeMapper, typeId, ts);
            qname = dt.getQualifiedName();
            ns = qname.getNamespaceURI() != null ? qname.getNamespaceURI() : "";
            name = qname.getLocalPart() != null ? qname.getLocalPart() : "";

            // for deactivated types referenced by id, use the name of the active or last deactivated
            // version when latest version mode is on for rules
            if (typeTransformer == TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT_IF_LATEST_VERSION_MODE_ON_FOR_RULES
              && DatatypeUtils.isDeactivated(dt)) {
              QName nonDeactivatedQName = DatatypeUtils.getOriginalQNameForDeactivatedType(dt);
              Datatype activeDt = ts.getTypeByQualifiedName(nonDeactivatedQName);
              if (activeDt != null) {
                if (activeDt.isLatestVersionModeOnForRules()) name = activeDt.getName();
              } else {
                Datatype lastDeactivatedDt = ts.getLastVersionOfDeactivatedTypeByQualifiedName(DatatypeUtils.getOriginalQNameForDeactivatedType(dt));
                if (lastDeactivatedDt != null &&
                  lastDeactivatedDt.isLatestVersionModeOnForRules())
                  name = lastDeactivatedDt.getName();
              }
            }

            // drop carets from deactivated type names when the current version is wanted
            boolean ditchTheCaret = (typeTransformer == TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT) ||
              (typeMapper != null && dt.isLatestVersionModeOnForProcessModels());
            // Everything from the last caret onward is dropped, so a^b^c becomes a^b.
            if (ditchTheCaret && DatatypeUtils.isDeactivated(dt)) {
              // trim caret portion off end of name
              int index = name.lastIndexOf('^');
              if (index >= 0)
                name = name.substring(0, index);
            }

            id = new Id(Domain.TYPE,"{" + ns + "}" + name);
            transformed = true;
          } catch(InvalidTypeException ex) { // ignore invalid typeids
          }
        }
        else {
          // need to default to wildcard ns if no ns was specified
          QName lookupQName = qname;
          // A reference with no namespace, or with the wildcard namespace, is looked up under the
          // wildcard namespace.
          if (ns.length() == 0 || "!WILDCARD!".equals(ns)) {
            lookupQName = new QName("!WILDCARD!", name);
          }

          // get the datatype and handle all the latest version stuff
          Datatype dt = null;
          try {
            // A missing or failing lookup leaves dt null, so the name is kept unless the caret
            // trimming below changes it.
            dt = getDatatypeByQName(typeMapper, lookupQName, ts);
            if (dt != null) {
              qname = dt.getQualifiedName();
              ns = qname.getNamespaceURI();
              name = qname.getLocalPart();
              transformed = true;
            }
          }
          catch (Exception ex) {/*ignore invalid types*/
            dt = null;
          }

          // drop carets for latest version process model types, unknown types
          // looked up through a type mapper, or when the current version is wanted
          if (typeMapper != null && (dt == null || dt.isLatestVersionModeOnForProcessModels()) ||
            typeTransformer == TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT) {
            // trim caret portion off end of name
            int index = name.lastIndexOf('^');
            if (index >= 0) {
              name = name.substring(0, index);
              transformed = true;
            }
          }
          // handle use deactivated types for invoked rules
          else if (typeTransformer == TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT_IF_LATEST_VERSION_MODE_ON_FOR_RULES &&
            dt != null && DatatypeUtils.isDeactivated(dt)) {
            QName nonDeactivatedQName = DatatypeUtils.getOriginalQNameForDeactivatedType(dt);
            Datatype activeDt = ts.getTypeByQualifiedName(nonDeactivatedQName);
            if (activeDt != null) {
              if (activeDt.isLatestVersionModeOnForRules()) {
                name = activeDt.getName();
                transformed = true;
              }
            }
            else {
              Datatype lastDeactivatedDt = ts.getLastVersionOfDeactivatedTypeByQualifiedName(nonDeactivatedQName);
              if (lastDeactivatedDt != null && lastDeactivatedDt.isLatestVersionModeOnForRules()) {
                name = lastDeactivatedDt.getName();
                transformed = true;
              }
            }
          }

          // if we made some changes, update the exp
          if (transformed) {
            // A wildcard namespace is written back without braces, so the reference stays
            // unqualified; any other namespace is written as {ns}name.
            ns = "!WILDCARD!".equals(ns) ? "" : "{"+ns+"}";
            id = new Id(Domain.TYPE, ns + name);
          }
        }
        break;
      case TYPE_NAMESPACE_TO_TYPE_ID:
        //$FALL-THROUGH$
      case TYPE_NAMESPACE_TO_TYPE_ID_FALLING_BACK_TO_LATEST_DEACTIVATED_VERSION:
        // An empty local part means the reference is already in {id} form and is left as is.
        if (name.length() > 0) {
          try {
            Type type;
            if (typeTransformer == TypeTransformer.TYPE_NAMESPACE_TO_TYPE_ID) {
              type = Type.getType(key);
            } else {
              type = Type.getTypeFallingBackToLatestDeactivatedVersion(key);
            }
            // The type is written back in id form, e.g. {123} for a type whose id is 123.
            id = new Id(Domain.TYPE,"{" + type.getTypeId() + "}");
            transformed = true;
          }
          catch(InvalidTypeException ex) {
            // Unknown types are tolerated if they are among the valid datatypes
            if (validDts != null && !validDts.isEmpty()) {
              QName baseId;
              // If we are list type, then we want a "*?list" type as our base ID
              if (name.endsWith("?list")) {
                baseId = new QName(ns, name.substring(0, name.length() - "?list".length()));
              } else {
                baseId = new QName(ns, name);
              }
              if (validDts.contains(baseId)) {
                break;
              }
            }
            // InvalidTypeException is unchecked, since the four-argument storeExpression declares
            // no exception, so it propagates to the caller.
            throw ex;
          }
        }
      }

      // update the token text
      if (transformed) {
        // The caller adds the token just before calling, so the tail of result is the token being
        // replaced.
        result.remove( result.size() - 1 );
        TokenText replace = tokenText.substitute(id,tokenText.toString(),id.toString(), "");
        result.add( replace );
      }

      return transformed;
    }

    /**
     * The mapper's latest version of the type wins; otherwise the type service's is used.
     */
    private static Datatype getDatatype(ProcessModelDatatypeMapper typeMapper, long typeId, ExtendedTypeService ts) {
      Datatype dt = null;
      if (typeMapper != null) {
        dt = typeMapper.getLatestDatatype(typeId);
      }
      if (dt == null) {
        dt = ts.getType(Long.valueOf(typeId));
      }
      return dt;
    }

    /**
     * Returns null when the name is not found; a found type is swapped for the mapper's latest
     * version when one exists.
     */
    private static Datatype getDatatypeByQName(ProcessModelDatatypeMapper typeMapper, QName qname, ExtendedTypeService ets) {
      Datatype dt;
      dt = ets.getTypeByQualifiedName(qname);
      if (typeMapper != null && dt != null) {
        Datatype latestDt = typeMapper.getLatestDatatype(dt.getId());
        if (latestDt != null)
          return latestDt;
      }
      return dt;
    }

    /**
     *
     * Transform an expression so it is in a state suitable for retrieval.
     * Specifically, quoted rule UUIDs preceded by # are replaced with rule names.
     *
     * @param expression
     *          expression to retrieve
     *
     * @return typeTransformedExpression
     * @throws ScriptException if something goes wrong
     */
    public static String retrieveExpression(String expression, TypeTransformer typeTransformer)
      throws ScriptException {
      return retrieveExpression(expression, typeTransformer, ImmutableSet.<QName>of());
    }

    /*
     * The ProcessModelDatatypeMapper is for handling the special mapping
     * on processes to maintain process version consistency.
     */
    public static String retrieveExpression(String expression, TypeTransformer typeTransformer,
      ProcessModelDatatypeMapper typeMapper)
        throws ScriptException {
      // An empty validDts set makes unknown type names fail in the name-to-id modes, as a null set
      // does.
      return retrieveExpression(expression, typeTransformer, ImmutableSet.<QName>of(), uuid -> EvaluationEnvironment.getRuleRepository().getRuleByUuid(uuid), typeMapper);
    }

    public static String retrieveExpression(String expression, TypeTransformer typeTransformer,
            final Function<String, ? extends RuleProperties> rulePropertiesRetriever)
            throws ScriptException {
        return retrieveExpression(expression, typeTransformer, null, rulePropertiesRetriever);
    }

    public static String retrieveExpression(String expression, TypeTransformer typeTransformer, Set<QName> validDts)
            throws ScriptException {
        return retrieveExpression(expression, typeTransformer, validDts, uuid -> EvaluationEnvironment.getRuleRepository().getRuleByUuid(uuid));
    }

    public static String retrieveExpression(String expression, TypeTransformer typeTransformer, Set<QName> validDts,
            final Function<String, ? extends RuleProperties> rulePropertiesRetriever) throws ScriptException {
        return retrieveExpression(expression, typeTransformer, validDts, rulePropertiesRetriever, null);
    }

    public static String retrieveExpression(String expression, TypeTransformer typeTransformer, Set<QName> validDts,
                final Function<String, ? extends RuleProperties> rulePropertiesRetriever,
                ProcessModelDatatypeMapper typeMapper)
          throws ScriptException {

        // Null and empty expressions are returned as given without tokenizing.
        if (expression == null || expression.length() == 0) {
            LOG.debug("Expression was null or empty, so it was not transformed for retrieval.");
            return expression;
        }

        boolean transformed = false;

        // Tokenize
        TokenList result = new TokenList();
        Lex lex = Lexer.lexWithoutEvo(expression);

        // Analyze
        TokenCollection tokenList = lex.getTokens();
        int size = tokenList.size();

        for(int i = 0; i < size; i++)
        {
          TokenText tokenText = tokenList.get(i);
          result.add(tokenText);
          Object token = tokenText.getToken();
          if(token instanceof Id )
          {
            Id id = (Id)token;
            if (Domain.TYPE.isDomain(id.getDomain())) {
              transformed |= transformType(id, tokenText, typeTransformer, typeMapper, result, validDts);
            }
          }
          else if(token instanceof Lex.Token )
          {
            Lex.Token lexToken = (Lex.Token) token;
            // A HASH in the last position, or one followed by anything but a string literal, is
            // left as written.
            if(lexToken == Lex.Token.HASH && i<size-1)
            {
              TokenText nextTokenText = tokenList.get(i+1);
              Object nextToken = nextTokenText.getToken();
              if(nextToken instanceof String)
              {
                String uuid = (String)nextToken;
                RuleProperties ruleProperties;
                try {
                  // A null result or any exception from the retriever leaves the HASH and UUID
                  // unchanged.
                  ruleProperties = rulePropertiesRetriever.apply(uuid);
                  if(ruleProperties == null) {
                    continue;
                  }
                }
                catch(Exception e) {
                  continue; // UUID miss
                }

                String front = tokenText.toString();
                String back = nextTokenText.toString();

                transformed = true;

                // The HASH is replaced and i is advanced past the UUID, so that string token is
                // never copied into result; both collapse into one token holding the rule's Id
                // text.
                result.remove( result.size() - 1 );
                i = i+1;
                Id id = ruleProperties.getId();
                TokenText replace = tokenText.substitute(id, front, getRuleName(id), back);
                result.add( replace );
              }
            }
          }
        }

        String transformedExpression = transformed ? result.toString() : expression;

        if (LOG.isDebugEnabled()) {
          LOG.debug(getRetrieveExpressionLogMessage(typeTransformer, expression, transformedExpression));
        }
        return transformedExpression;

    }


  private static String getRuleName(Id id) {
    return id.toString();
  }

  /**
   *
   * Transform an expression so it is in a state suitable for storage.
   * Specifically, the rules are put into quotes with the UUID preceded by a # character (only for rules).
   *
   * @param expression
   *          expression to store
   * @return typeTransformedExpression
   */
  public static String convertRuleNamesAndTypesToUuids(String expression) {
    try {
      // Type ids are rewritten to current namespace-qualified names, not to ids. A ScriptException
      // is rethrown unchecked.
      return storeExpression(expression, null, TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT);
    } catch (ScriptException e) {
      throw Throwables.propagate(e);
    }
  }

  public static String convertRuleUuidsToNamesAndTypesToUuids(String expression) {
    try {
      // A ScriptException is rethrown unchecked.
      return retrieveExpression(expression, TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT);
    } catch (ScriptException e) {
      throw Throwables.propagate(e);
    }
  }

  public static String getRetrieveExpressionLogMessage(TypeTransformer transformer, String origExpr,
      String transformedExpr) {
    return getTransformExpressionLogMessage(transformer, "retrieval", origExpr, transformedExpr);
  }

  public static String getStoreExpressionLogMessage(TypeTransformer transformer, String origExpr,
      String transformedExpr) {
    return getTransformExpressionLogMessage(transformer, "storage", origExpr, transformedExpr);
  }

  private static String getTransformExpressionLogMessage(TypeTransformer transformer, String storageOrRetrieval,
      String origExpr, String transformedExpr) {
    return "Using " + TypeTransformer.class.getSimpleName() + " " + transformer + ", an expression was transformed for "
        + storageOrRetrieval + ". Original expression: " + origExpr + ". Transformed expression: " + transformedExpr
        + ".";
  }

  /**
   * Matched against the Id key regardless of domain, so either name followed by "(" opens a
   * local-definition list.
   */
  private static final Set<String> LOCAL_DEFINITION_FUNCTIONS = ImmutableSet.of("with", "load");
}
