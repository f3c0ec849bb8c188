package com.torneno.core.expr;

import com.torneno.core.expr.evolution.BuiltInFunctionEvolutionMetadataProvider;
import com.torneno.core.expr.evolution.DisplayName;
import com.torneno.core.expr.evolution.FunctionEvolutionMetadataProvider;
import com.torneno.core.expr.evolution.RuleEvolutionMetadataProvider;
import com.torneno.core.expr.monitoring.ExpressionTransformationHistogramMetric;
import com.torneno.core.expr.monitoring.ExpressionTransformationMetricsObserver;
import com.torneno.core.expr.portable.PortableLiteralObjectReferenceFactory;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.PluginComponentRule;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.tree.AbstractLetFunction;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.util.TemporalWrapper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts best practice expressions (that is, ones using display names and type
 * qnames) into their storage form (that is, ones using ids and type ids)
 * and vice versa.
 */
public abstract class ExpressionTransformer {
    private static final Logger LOG = LoggerFactory.getLogger(ExpressionTransformer.class);

    private final TypeTransformer typeTransformer;
    private final RuleEvolutionMetadataProvider ruleEvolutionMetadataProvider;
    private final FunctionEvolutionMetadataProvider functionEvolutionMetadataProvider;
    private final RuleRepository ruleRepository;
    private final FunctionRepository functionRepository;
    private final PortableLiteralObjectReferenceFactory literalObjectReferenceFactory;
    private final TemporalWrapper temporalWrapper;
    private final ExpressionTransformationMetricsObserver metricsObserver;
    final Function<String, Lex> lexer;
    final Function<String, Lex> epexLexer;

    /**
     * Use this to transform an {@link Id} or {@link Id} for a single token.
     */
    public interface Transform {
        /**
         * Transforms a single id to stored form.
         *
         * @param result The result to which this token should be added, potentially after being transformed.
         * @param t The current token.
         * @param id The id.
         * @param isInvocation If this is an invocation of that id.
         * @param validDts The valid data type ids; pass null if you don't want {@code #qname} to be validated.
         * @param tokens The tokens.
         * @return true if the token was transformed; otherwise false.
         */
        boolean transformOneIdToStoredForm(TokenCollection result, TokenText t, Id id, boolean isInvocation, Set<QName> validDts,
                                                  ListIterator<TokenText> tokens);

        /**
         * Transforms a single token to display form.
         *
         * @param result The result to which this token should be added, potentially after being transformed.
         * @param hashToken The hash token.
         * @param storedForm The stored form.
         * @return true if the token was transformed; otherwise false.
         */
        boolean transformSingleTokenToDisplayForm(TokenCollection result, TokenText hashToken, String storedForm);

        /**
         * Transforms all the tokens to retrieved form.
         *
         * @param validDts The valid data type ids.
         * @param tokenList The tokens.
         *
         * @return true if the token was transformed; otherwise false.
         */
        boolean transformAllTokens(Set<QName> validDts, TokenCollection tokenList);
    }

    protected enum TransformMode {

        /**
         * Preserves the original source as much as possible.
         * See {@link Lexer#safeLexWithoutEvo(String)}
         */
        SAFE,
        /**
         * Lexes without preserving the original source.
         * See {@link Lexer#lexWithoutEvo(String)}
         */
        STRICT
    }

    private ExpressionTransformer(TypeTransformer typeTransformer, RuleRepository ruleRepository,
                                  FunctionRepository functionRepository,
                                  RuleEvolutionMetadataProvider ruleEvolutionMetadataProvider,
                                  FunctionEvolutionMetadataProvider functionEvolutionMetadataProvider,
                                  TransformMode transformMode,
                                  PortableLiteralObjectReferenceFactory literalObjectReferenceFactory,
                                  TemporalWrapper temporalWrapper,
                                  ExpressionTransformationMetricsObserver metricsObserver) {
        this.typeTransformer = typeTransformer;
        this.ruleEvolutionMetadataProvider = ruleEvolutionMetadataProvider;
        this.functionEvolutionMetadataProvider = functionEvolutionMetadataProvider;
        this.ruleRepository = ruleRepository;
        this.functionRepository = functionRepository;
        // The lexer pair is fixed by the mode at construction. epexLexer is used only when EPEx
        // lexing is requested.
        this.lexer = transformMode == TransformMode.SAFE ? Lexer::safeLexWithoutEvo : Lexer::lexWithoutEvo;
        this.epexLexer = transformMode == TransformMode.SAFE ? Lexer::safeLexWithoutEvoEPEx :Lexer::lexWithoutEvoEPEx;
        this.literalObjectReferenceFactory = literalObjectReferenceFactory;
        this.temporalWrapper = temporalWrapper;
        this.metricsObserver = metricsObserver;
    }

    public String toStoredForm(String bpExpr, Set<String> validVariableKeys,
                               TypeTransformation typeTransformation, Transform... hexTransform) {
        // Null and empty input are returned unchanged with no metrics recorded. Otherwise the
        // expression is lexed with EPEx off.
        return (bpExpr == null || bpExpr.length() == 0) ? bpExpr : toStoredForm(bpExpr, validVariableKeys, typeTransformation, false, hexTransform);
    }

    /**
     * Transform the types of an expression (datatypes and 'ref' and such) without changing anything else.
     */
    public String transformTypes(final String expression, final TypeTransformation transformation, final DatatypeMapper datatypeMapper) {
        // Only type-domain ids outside definition positions change. If none does, the original
        // string is returned rather than re-lexed text.
        final Lex expressionLex = lexer.apply(expression);
        final TokenCollection expressionToStorageTokens = expressionLex.getTokens();
        boolean transformed = false;

        TokenCollection output = new TokenCollection();

        DefinedIdTracker idTracker = new DefinedIdTracker();
        Object t = null;
        ListIterator<TokenText> tokens = expressionToStorageTokens.listIterator();
        TokenText nextTt = null;
        // Same one-token look-ahead as toStoredLexFormInternal. The loop runs once more after the
        // iterator is exhausted to handle the held token.
        while(tokens.hasNext() || nextTt != null) {
            final TokenText tt = nextTt != null ? nextTt : tokens.next();
            nextTt = tokens.hasNext() ? tokens.next() : null;
            final Object prevToken = t;
            t = tt.getToken();
            output.add(tt);

            if (t instanceof Lex.Token) {
            	idTracker.handleToken((Lex.Token)t);
            }

            if (t instanceof Id && !((Id)t).isDot()) {
                final Id id = (Id)t;
                boolean isDefinitionId = idTracker.handleId(prevToken, id, nextTt);
                if (!isDefinitionId) {
                    final Domain dom = id.getDomain();
                    if(Domain.TYPE.isDomain(dom)){
                        transformed |= typeTransformer.transformType(id, tt, transformation, datatypeMapper, output,null);
                    }
                }
            }
        }

        String rslt;
        if (transformed) {
            // Re-lexes the edited tokens with lex errors ignored.
            rslt = Lexer.lex(output, Lex.LexExceptionHandler.IGNORE_LEX_EXCEPTION).getTokens().toString();
        } else {
            rslt = expression;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(getToTransformedFormLogMessage(transformation, expression, rslt));
        }

        return rslt;
    }

    /**
     * Converts a best practice expression into its storage form, while invoking any specified custom type transformation.
     *
     * @param bpExpr
     *            the best practice expression to convert.
     * @param validVariableKeys
     *            the variables defined in previous save expressions in this save session.
     * @param typeTransformation
     *            the custom type transformation that should be applied, if any.
     * @param epexEnabled
     *            whether the expression is lexed with EPEx enabled
     * @return the storage form of the expression.
     */
    public String toStoredForm(String bpExpr, Set<String> validVariableKeys, TypeTransformation typeTransformation, boolean epexEnabled,
                               Transform... hexObserver) {
    	if (bpExpr == null || bpExpr.length() == 0) {
    		return bpExpr;
    	} else {
    		long startTime = temporalWrapper.currentTimeMillis();
    		try {
                Lex expressionToStorageLex = toStoredLexFormInternal(lex(bpExpr, epexEnabled), validVariableKeys, typeTransformation, hexObserver);
                // A null Lex means nothing was transformed, so the input is kept and the growth is
                // 0.
                String parsedBpExpr =
                        expressionToStorageLex != null ? expressionToStorageLex.getTokens().toString() : bpExpr;
                metricsObserver.observe(
                        ExpressionTransformationHistogramMetric.STORED_LENGTH, parsedBpExpr.length());
                // Percentage change in length. For example, 40 characters stored as 60 gives
                // (60-40)*100.0/40 = 50.0, and a shorter stored form gives a negative value.
                // bpExpr is non-empty here, so there is no division by zero.
                double storageGrowth = (parsedBpExpr.length()-bpExpr.length())*100.0/bpExpr.length();
                metricsObserver.observe(
                        ExpressionTransformationHistogramMetric.TO_STORAGE_GROWTH_PERCENTAGE, storageGrowth);
                return parsedBpExpr;
    		} finally {
                // Runs in finally, so elapsed time is recorded even when transformation throws;
                // the length metrics are not recorded in that case.
                metricsObserver.observeElapsedMillis(
                        ExpressionTransformationHistogramMetric.TO_STORED_ELAPSED_SECONDS, temporalWrapper.currentTimeMillis() - startTime);
            }
    	}
    }

    private Lex lex(String bpExpr, boolean epexEnabled) {
        return epexEnabled ? epexLexer.apply(bpExpr) : lexer.apply(bpExpr);
    }

    /**
     * Converts a best practice expression into its storage form.
     *
     * @param bpExpr
     *            the best practice expression to convert.
     * @return the storage form of the expression.
     */
    public Lex toStoredLexForm(String bpExpr) {
        // Uses EVO_ONLY, so non-SYS ids skip the rule repository. Returns null when nothing
        // changed.
        return toStoredLexForm(lexer.apply(bpExpr), Collections.<String>emptySet(), TypeTransformation.EVO_ONLY);
    }

    /**
     * Converts a best practice expression's {@link Lex} representation into the {@link Lex} of its storage form, while
     * invoking any specified custom type transformation.
     *
     * @param inputLex
     *            the {@link Lex} of a best practice expression to convert.
     * @param validVariableKeys
     *            the variables defined in previous save expressions in this save session.
     * @param typeTransformation
     *            the custom type transformation that should be applied, if any.
     * @return the {@link Lex} of the storage form of the expression.
     */
    public Lex toStoredLexForm(Lex inputLex, Set<String> validVariableKeys, TypeTransformation typeTransformation) {
        long startTime = temporalWrapper.currentTimeMillis();
        try {
            // Returns null when nothing was transformed.
            return toStoredLexFormInternal(inputLex, validVariableKeys, typeTransformation);
        } finally {
            metricsObserver.observeElapsedMillis(ExpressionTransformationHistogramMetric.TO_STORED_LEX_ELAPSED_SECONDS,
                    temporalWrapper.currentTimeMillis() - startTime);
        }
    }

    /**
     * Converts a best practice expression's {@link Lex} representation into the {@link Lex} of its storage form, while
     * invoking any specified custom type transformation.
     *
     * @param inputLex
     *            the {@link Lex} of a best practice expression to convert.
     * @param validVariableKeys
     *            the variables defined in previous save expressions in this save session.
     * @param typeTransformation
     *            the custom type transformation that should be applied, if any.
     * @return the {@link Lex} of the storage form of the expression, or null if nothing was transformed.
     */
    private Lex toStoredLexFormInternal(Lex inputLex, Set<String> validVariableKeys, TypeTransformation typeTransformation,
                           Transform... hexObserver) {
        boolean transformed = false;

        // convertRuleNamesAndTypesToUuids passes null here, which behaves as an empty set.
        if (validVariableKeys == null) {
            validVariableKeys = new HashSet<>();
        }
        TokenCollection result = new TokenCollection();
        TokenCollection tokens = inputLex.getTokens();
        DefinedIdTracker idTracker = new DefinedIdTracker();
        Object t = null;
        ListIterator<TokenText> tokenTextIterator = tokens.listIterator();
        TokenText nextTt = null;
        Map<Id,LiteralObjectReference> requestScopedIdToLiteralObjectReferenceMap = null;

        // read one token ahead so the next token is known while handling the current one
        while (tokenTextIterator.hasNext() || nextTt != null) {
            final TokenText tt = nextTt != null ? nextTt : tokenTextIterator.next();
            // A null token text ends the scan; tokens after it are neither copied nor transformed.
            if (tt == null) {
                break;
            }

            nextTt = tokenTextIterator.hasNext() ? tokenTextIterator.next() : null;
            result.add(tt);

            final Object prevToken = t;
            t = tt.getToken();
            if (t instanceof Lex.Token) {
                idTracker.handleToken((Lex.Token)t);
            }
            if (t instanceof Id && !((Id)t).isDot()) {
                final Id id = (Id)t;
                final boolean isDefinitionId = idTracker.handleId(prevToken, id, nextTt);
                if (!isDefinitionId) {
                    // An id counts as invoked only when the very next token is OPEN_PAREN.
                    boolean ruleInvocation = (nextTt != null && Lex.Token.OPEN_PAREN.equals(nextTt.getToken()));
                    Domain dom = id.getDomain();
                    // Default-domain ids named in validVariableKeys are variables from earlier
                    // save expressions in the session and stay as written.
                    if(dom.isDomain(Domain.DEFAULT) && validVariableKeys.contains(id.getKey())) {
                        // do nothing
                    } else if (typeTransformation != null && Domain.TYPE.isDomain(id.getDomain())) {
                        transformed |= typeTransformer.transformType(id, tt, typeTransformation, result, null);
                    } else if (Arrays.stream(hexObserver).anyMatch(hex -> hex.transformOneIdToStoredForm(result, tt, id, ruleInvocation, null, tokenTextIterator))){
                        transformed = true;
                    } else {
                        // The reference map is built at most once per call, from the whole token
                        // collection, and only when some id reaches this step.
                        if(requestScopedIdToLiteralObjectReferenceMap == null) {
                            requestScopedIdToLiteralObjectReferenceMap = literalObjectReferenceFactory.createIdToReferenceMapForExpressionTransformation(tokens, null);
                        }
                        LiteralObjectReference reference = requestScopedIdToLiteralObjectReferenceMap.get(id);
                        String idUuid = reference == null ? null : reference.asStoredForm();
                        if (idUuid != null) {
                            // replace the id with the stored form of the referenced object
                            replaceLastTokenWithStoredForm(result, tt, idUuid);
                            transformed = true;
                        } else {
                            // With EVO_ONLY the rule repository is not consulted for non-SYS ids.
                            transformed |= transformRuleOrFunctionToStoredForm(result, idTracker, tt, ruleInvocation, id, dom, TypeTransformation.EVO_ONLY.equals(typeTransformation));
                        }
                    }
                }
            }
        }

        // null signals that nothing changed, and callers fall back to the input. Otherwise the
        // result is re-lexed from its token texts with lex errors ignored.
        Lex rslt = transformed ? Lexer.lex(result, Lex.LexExceptionHandler.IGNORE_LEX_EXCEPTION) : null;

        if (LOG.isDebugEnabled()) {
            String afterExpr = transformed ? rslt.getTokens().toString() : inputLex.getTokens().toString();
            LOG.debug(getToStoredFormLogMessage(typeTransformation, inputLex.getTokens().toString(), afterExpr));
        }

        return rslt;
    }

    /**
     * Only DEFAULT, SYS, FN, RULE and CONS ids are candidates. Ids defined in scope are skipped,
     * except invoked default-domain ids. Returns true only when the last token in result was
     * replaced. Any exception during lookup leaves the id unchanged.
     */
    private boolean transformRuleOrFunctionToStoredForm(TokenCollection result, DefinedIdTracker idTracker, TokenText tokenText, boolean ruleInvocation, Id id, Domain dom, boolean evoOnly) {
        final boolean defaultDom = dom.isDomain(Domain.DEFAULT);
		final boolean sysDom = dom.isDomain(Domain.SYS);
		final boolean functionDom = dom.isDomain(Domain.FN);
		final boolean ruleDom = dom.isDomain(Domain.RULE);
		final boolean consDom = dom.isDomain(Domain.CONS);
		final boolean isMaybeARule = defaultDom || functionDom || ruleDom || consDom || sysDom;
        if (!isMaybeARule) {
        	return false;
        }

        final boolean isDefinitionId = idTracker.matchesDefinedId(id, defaultDom, ruleInvocation && defaultDom);
        if (isDefinitionId) {
        	return false;
        }
        Rule rule = null;
        try {
            // look up the uuid in the rule evolution metadata first
        	if (sysDom) {
                // For SYS ids the evolved rule uuid wins. Otherwise the rule repository is tried,
                // and when that yields no typed rule the id is tried as a function.
                String uuid = ruleEvolutionMetadataProvider.getUuid(id);
        		if (uuid != null) {
        			replaceLastTokenWithStoredForm(result, tokenText, uuid);
        			return true;
        		} else {
        			rule = ruleRepository.getRuleById(id);
        			if (rule == null || rule.getType() == null) {
        				return transformFunctionToStoredForm(result, tokenText, id);
        			}
        		}
        	} else {
                // When evoOnly is set the repository is skipped, so rule stays null and
                // ruleNotFound is true.
                if (!evoOnly) {
                    rule = ruleRepository.getRuleById(id);
                }
        		final boolean ruleNotFound = rule == null || rule.getType() == null;
        		// transform to Function URN if there's a function that matches directly.
        		if (functionDom || (defaultDom && ruleInvocation && (ruleNotFound || PluginComponentRule.isPluginComponentRule(rule)))) {
        			return transformFunctionToStoredForm(result, tokenText, id);
        		} else if (ruleNotFound) {
                    // without a rule, only a known function is transformed
                    if (functionRepository.getFunction(id.getKey()) == null) {
                        return false;
                    } else {
                        return transformFunctionToStoredForm(result, tokenText, id);
                    }
        		}
        	}
        } catch (Exception e) {
            // a failed lookup leaves the id untransformed
        	return false;
        }
        // Reached only with a rule whose type is non-null.
        replaceLastTokenWithStoredForm(result, tokenText,rule.getUuid());
        return true;
    }

    /**
     * Precondition: the last token in result is tokenText, since it is removed without checking.
     * It becomes two tokens, a HASH and a string holding the quoted stored form; for example,
     * stored form abc is written as #"abc". Both new tokens carry the original text.
     */
    private static void replaceLastTokenWithStoredForm(final TokenCollection result, final TokenText tokenText, final String storedForm) {
        String replacing = tokenText.toString();
        result.removeLast();
        TokenText hexDomainToken = tokenText.substitute(Lex.Token.HASH, replacing, "#", "");
        TokenText uuidToken = tokenText.substitute(storedForm, "", "\""+storedForm+"\"", replacing);
        result.add(hexDomainToken);
        result.add(uuidToken);
    }

    /**
     * Returns false when the function has no evolution uuid. Otherwise it writes a function URN.
     * The id as written goes into the URN only when it differs from the canonical base name or
     * domain; toRetrievedFormInternal reads it back as the display id.
     */
    private boolean transformFunctionToStoredForm(TokenCollection result, TokenText tokenText, Id id) {
        String originalKey = id.getOriginalKey();
        Id functionId = functionEvolutionMetadataProvider.getUuid(id);
        if (functionId == null) {
            return false;
        }

        DisplayName displayName = functionEvolutionMetadataProvider.getFullDisplayName(functionId);

        final String trimmedKey = getTrimmedKey(originalKey, displayName);
        // This base-name comparison is case-sensitive, while getTrimmedKey compares ignoring case.
        // So a key that differs from the base name only in letter case is stored in the URN as
        // written.
        final boolean storeOkey = !displayName.getBaseName().equals(trimmedKey) ||
                !functionId.getDomain().equals(id.getDomain());
        final String functionUrn = FunctionUrn.asFunctionUrn(
                functionId, storeOkey ? new Id(id.getDomain(), trimmedKey) : null);

        replaceLastTokenWithStoredForm(result, tokenText, functionUrn);
        return true;
    }

    /**
     * Strips the version plus one separator character from the end of the key. For example, an
     * 8-character key with display version "12" keeps its first 5 characters. A key equal to the
     * base name ignoring case, or one whose display name has no version, is returned unchanged.
     */
    private String getTrimmedKey(String originalKey, DisplayName displayName) {
        if (originalKey.equalsIgnoreCase(displayName.getBaseName())) {
            return originalKey;
        } else {
            if (displayName.hasVersion()) {
                return originalKey.substring(0, originalKey.length() - displayName.getVersion().length() - 1);
            } else {
                return originalKey;
            }
        }
    }

    /**
     * Convert a stored expression to a best practice expression, while invoking any specified custom type transformation.
     *
     * @param storageExpr
     *            the stored expression to convert to a best practice expression.
     * @param typeTransformation
     *            the custom type transformation that should be applied, if any.
     * @return the best practice expression result.
     */
    public String toRetrievedForm(String storageExpr, TypeTransformation typeTransformation) {
        return toRetrievedForm(storageExpr, typeTransformation,Collections.<QName> emptySet());
    }

    public String toRetrievedForm(String storageExpr, TypeTransformation typeTransformation, DatatypeMapper datatypeMapper) {
        return toRetrievedForm(storageExpr, typeTransformation,Collections.<QName> emptySet(), datatypeMapper);
    }
    /**
     * Convert a stored expression to a best practice expression, while invoking any specified custom type transformation.
     *
     * @param storageExpr
     *            the stored expression to convert to a best practice expression.
     * @param typeTransformation
     *            the custom type transformation that should be applied, if any.
     * @param validDts
     *            the set of valid data type QNames (if empty, all data type QNames are accepted).
     * @return the best practice expression result.
     */
    public String toRetrievedForm(String storageExpr, TypeTransformation typeTransformation, Set<QName> validDts) {
       return toRetrievedForm(storageExpr, typeTransformation, validDts,null);
    }

    /**
     * Convert a stored expression to a best practice expression, while invoking any specified custom type transformation.
     *
     * @param storageExpr
     *            the stored expression to convert to a best practice expression.
     * @param typeTransformation
     *            the custom type transformation that should be applied, if any.
     * @param validDts
     *            the set of valid data type QNames (if empty, all data type QNames are accepted).
     * @param datatypeMapper
     *            datatype mapper.
     * @return the best practice expression result.
     */
    public String toRetrievedForm(String storageExpr, TypeTransformation typeTransformation, Set<QName> validDts, DatatypeMapper datatypeMapper,
                                  Transform... hexTokenParser) {

    	// Null and empty input are returned unchanged and no metrics are recorded.
    	if (storageExpr == null || storageExpr.length() == 0) {
    		LOG.debug("Expression was null or empty, so it was not transformed for retrieval.");
    		return storageExpr;
    	} else {
            long startTime = temporalWrapper.currentTimeMillis();
            try {
                String result =
                        toRetrievedFormInternal(storageExpr, typeTransformation, validDts, datatypeMapper, hexTokenParser);
                metricsObserver.observe(ExpressionTransformationHistogramMetric.DISPLAY_LENGTH, result.length());
                return result;
            } finally {
                metricsObserver.observeElapsedMillis(ExpressionTransformationHistogramMetric.TO_DISPLAY_ELAPSED_SECONDS, temporalWrapper.currentTimeMillis() - startTime);
            }
    	}
    }

    private String toRetrievedFormInternal(String storageExpr, TypeTransformation typeTransformation, Set<QName> validDts, DatatypeMapper datatypeMapper, Transform... hexTokenParser){
        boolean transformed = false;
        TokenCollection result = new TokenCollection();
        DefinedIdTracker idTracker = new DefinedIdTracker();

        Lex expressionLex = lexer.apply(storageExpr);
        TokenCollection tokens = expressionLex.getTokens();

        // Using map then reduce runs transformAllTokens on every observer, even after one returns
        // true. The observers edit tokens in place before the scan below reads them.
        boolean transformedAllTokens = Arrays.stream(hexTokenParser).map(hex -> hex.transformAllTokens(validDts, tokens)).reduce(Boolean::logicalOr).orElse(false);
        if(transformedAllTokens) transformed = true;

        Map<String,LiteralObjectReference> requestScopedStoredFormToLiteralObjectReferenceMap = null;
        ListIterator<TokenText> ttit = tokens.listIterator();
        TokenText nextTt = null;
        Object prevToken = null;
        // Each continue skips the prevToken update at the bottom of the loop, so prevToken keeps
        // the last token that was not replaced.
        while (ttit.hasNext()) {
            final TokenText tt = ttit.next();
            result.add(tt);
            final Object t = tt.getToken();

            if (t instanceof Id) {
                final Id id = (Id)t;
                // Type ids are handled first and bypass the definition tracker.
                if (typeTransformation != null && Domain.TYPE.isDomain(id.getDomain())) {
                    transformed |= typeTransformer.transformType(id, tt, typeTransformation, datatypeMapper, result,
                            validDts);
                    continue;
                } else {
                    idTracker.handleId(prevToken, id, nextTt);
                    // A default-domain id is renamed only when a call follows it; otherwise it
                    // stays as written.
                    if((id.isDefaultDomain() && !isCall(tokens, ttit.nextIndex())) ||
                            !transformRuleOrFunctionByNameToRetrievedForm(result, tt, id)) {
                        // do nothing
                    } else {
                        transformed = true;
                        continue;
                    }
                }
            } else if (t instanceof Lex.Token) {
                final Lex.Token token = (Lex.Token)t;
                idTracker.handleToken(token);
                // A HASH consumes the following token as its stored form. The hash is already in
                // result, and the consumed token is added back only where it is kept unchanged.
                if (Lex.Token.HASH.equals(token) && ttit.hasNext() ) {
                    nextTt = ttit.next();
                    final Object t2 = nextTt.getToken();
                    if (t2 instanceof String) {
                        final String uuid = (String)t2;
                        // anyMatch stops at the first observer that handles the stored form.
                        if(Arrays.stream(hexTokenParser)
                                .anyMatch(hex->hex.transformSingleTokenToDisplayForm(result,tt,uuid))){
                            transformed = true;
                            continue;
                        }
                        else {
                            // Built at most once per call, keyed by stored form, and only when a
                            // hash reaches this step.
                            if(requestScopedStoredFormToLiteralObjectReferenceMap == null){
                                requestScopedStoredFormToLiteralObjectReferenceMap = literalObjectReferenceFactory.createStoredFormToReferenceMapForExpressionTransformation(tokens, null);
                            }
                            LiteralObjectReference reference = requestScopedStoredFormToLiteralObjectReferenceMap.get(uuid);
                            Id id;
                            final String representation;
                            if(reference != null){
                                id = reference.asId();
                                if(id == null) {
                                    // Skip if we can't engine-resolve an id.
                                    result.add(nextTt);
                                    continue;
                                }
                                representation = id.toStringWithOriginalDomain();
                            }else {
                                // For function URNs found in evolution metadata, the name written
                                // in the URN is kept, with the current version appended when the
                                // function is versioned. Without metadata, the written name is
                                // used, or else the canonical id.
                                FunctionUrn fn = FunctionUrn.parse(uuid);
                                if (fn != null) {
                                    DisplayName fnd = functionEvolutionMetadataProvider.getFullDisplayName(fn.getCanonicalId());
                                    if (fnd != null) {
                                        if (fn.getDisplayId() != null) {
                                        /* We found in evo cache, need to retrieve custom function name and/or version */
                                            final String displayKey = fnd.hasVersion()
                                                    ? new DisplayName(fn.getDisplayId().getOriginalKey(), fnd.getVersion()).toString()
                                                    : fn.getDisplayId().getOriginalKey();
                                            id = new Id(fn.getDisplayId().getDomain(), displayKey);
                                        } else {
                                            id = new Id(fn.getCanonicalId().getDomain(), fnd.toString());
                                        }
                                    } else if (fn.getDisplayId() != null) {
                                    /* We didn't find in the evo cache, so we'll go with the old name */
                                        id = fn.getDisplayId();
                                    } else {
                                    /* We didn't find in evo cache and an old name was not included in the URN */
                                        id = fn.getCanonicalId();
                                    }
                                    representation = id.toUnquotedStringWithOriginalDomain();
                                }
                                /* some rule uuids map directly to a function id */
                                else if ((id = RuleUuidToFunctionIdTransformer.transform(uuid)) != null) {
                                    representation = id.toStringWithOriginalDomain();
                                }
                                else {
                                    try {
                                        id = ruleRepository.getRuleId(uuid);
                                        // An unknown uuid or a failed lookup keeps the hash and
                                        // string as they were.
                                        if (id == null) {
                                            result.add(nextTt);
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        result.add(nextTt);
                                        continue;
                                    }

                                    // prefer the rule's evolved display name when there is one
                                    String displayName = ruleEvolutionMetadataProvider.getDisplayName(uuid);
                                    if (displayName != null) {
                                        // Evolved names are always shown in the SYS domain.
                                        id = new Id(Domain.SYS, displayName);
                                    }
                                    representation = id.toStringWithOriginalDomain();
                                }
                            }
                            // The hash and the consumed string collapse into one token, and both
                            // original texts are passed to substitute.
                            String front = tt.toString();
                            String back = nextTt.toString();
                            transformed = true;
                            result.removeLast();
                            TokenText replace = tt.substitute(id, front, representation, back);
                            result.add(replace);
                        }
                    } else {
                        result.add(nextTt);
                    }
                }
            }
            prevToken = t;
        }

        // When nothing changed, the input string is returned as it was, not the rejoined tokens.
        String resultStr = transformed ? result.toString() : storageExpr;

        if (LOG.isDebugEnabled()) {
            LOG.debug(getToRetrievedFormLogMessage(typeTransformation, storageExpr, resultStr));
        }

        return resultStr;
    }

    /**
     * Runs only the given Transform observers over a stored expression. Ids defined in scope are
     * skipped, except invoked default-domain ones, and the input is returned unchanged when
     * nothing transforms.
     */
    public String applyTransforms(String storedExpr, Set<QName> validDts,
                                                   Transform... hexTokenParser){

        if (storedExpr == null || storedExpr.length() == 0) {
            LOG.debug("Expression was null or empty, so it was not transformed for retrieval.");
            return storedExpr;
        } else{
            boolean transformed = false;
            TokenCollection result = new TokenCollection();

            Lex expressionLex = lexer.apply(storedExpr);
            TokenCollection tokens = expressionLex.getTokens();

            boolean transformedAllTokens = Arrays.stream(hexTokenParser).map(hex -> hex.transformAllTokens(validDts, tokens)).reduce(Boolean::logicalOr).orElse(false);
            if(transformedAllTokens) transformed = true;

            DefinedIdTracker idTracker = new DefinedIdTracker();
            ListIterator<TokenText> ttit = tokens.listIterator();
            Object prevtt = null;
            while (ttit.hasNext()) {
                TokenText tt = ttit.next();
                final TokenText nextTt;
                // Peeks with next then previous, so the iterator stays just after tt. Observers
                // receive it in that position, unlike in toStoredLexFormInternal.
                if (ttit.hasNext()) {
                    nextTt = ttit.next();
                    ttit.previous();
                } else {
                    nextTt = null;
                }

                result.add(tt);
                final Object t = tt.getToken();
                if (t instanceof Lex.Token) {
                    idTracker.handleToken((Lex.Token)t);
                }
                if (t instanceof Id) {
                    Id id = (Id) t;
                    boolean isDefinitionId = idTracker.handleId(prevtt, id, nextTt);
                    final boolean ruleInvocation = (nextTt != null && Lex.Token.OPEN_PAREN.equals(nextTt.getToken()));

                    if (!isDefinitionId) {
                        final boolean defaultDom = id.isDefaultDomain();
                        // Ids already defined in an enclosing scope are skipped too, except
                        // default-domain invocations.
                        isDefinitionId = idTracker.matchesDefinedId(id, defaultDom, ruleInvocation && defaultDom);
                    }

                    if (!isDefinitionId) {
                        // Every observer runs for each id, because map and reduce do not stop at
                        // the first true.
                        boolean transformedThisId = Arrays.stream(hexTokenParser).map(hex->hex.transformOneIdToStoredForm(result, tt, id, ruleInvocation, validDts, ttit)).reduce(Boolean::logicalOr).orElse(false);
                        if(transformedThisId)transformed = true;
                    }
                }
                prevtt = t;
            }
            return transformed ? result.toString() : storedExpr;
        }
    }

    /**
     * Determine if the next incoming token type is a function call.
     *
     * @param tokens
     *            the {@link TokenCollection} of the input best practice expression.
     * @param tokIdx
     *            the index of the next incoming token.
     * @return true if the next incoming token type is a function call; otherwise false.
     */
    private boolean isCall(TokenCollection tokens, int tokIdx) {
        // The scan starts at tokIdx, the token after the one just consumed. Whitespace, comments
        // and FUNCTIONAL tokens are skipped. Returns false
        // when only skippable tokens remain.
        ListIterator<TokenText> tokensIt = tokens.listIterator(tokIdx);
        while (tokensIt.hasNext()) {
            TokenText incomingTokenText = tokensIt.next();
            if (!incomingTokenText.isWhitespace() &&
                !incomingTokenText.isComment() &&
                !TokenText.TokenTextType.FUNCTIONAL.equals(incomingTokenText.getTokenType())) {

                return TokenText.TokenTextType.OPEN_PAREN.equals(incomingTokenText.getTokenType());
            }
        }
        return false;
    }

    /**
    * Replace a rule or function id with its display name.
    * @param result the {@link TokenCollection} The collection of tokens to be transformed.
    * @param tt the {@link TokenText} to be transformed.
    * @param id the {@link Id} to be transformed.
    * @return true if the token was transformed; otherwise false.
    */
    private boolean transformRuleOrFunctionByNameToRetrievedForm(TokenCollection result, TokenText tt, Id id) {
        // Dot ids are never renamed.
        if (id.isDot()) {
            return false;
        }

        String randomDisplayName = idToDisplayName(id, ruleEvolutionMetadataProvider, functionEvolutionMetadataProvider);
        if(randomDisplayName == null) {
            return false;
        } else {
            result.removeLast();
            // The domain is kept and only the key is replaced by the display name.
            Id newId = new Id(id.getDomain(), randomDisplayName);
            String replacing = tt.toString();
            TokenText replace = tt.substitute(newId, replacing, newId.getOriginalKey(Domain.DEFAULT), replacing);
            result.add(replace);
            return true;
        }
    }

    /**
     * SYS ids try rule display names by folded key before functions. Default-domain ids are looked
     * up by name as FN ids, and any other domain yields null.
     */
    public static String idToDisplayName(Id id, RuleEvolutionMetadataProvider ruleEvolutionMetadataProvider, FunctionEvolutionMetadataProvider functionEvolutionMetadataProvider) {
        if (id.isDomain(Domain.SYS)) {
            String displayName = ruleEvolutionMetadataProvider.getDisplayNameByFoldedName(id.getKey());
            return displayName != null ? displayName : functionEvolutionMetadataProvider.getDisplayName(id);
        } else if(id.isDomain(Domain.FN)) {
            return functionEvolutionMetadataProvider.getDisplayName(id);
        } else if(id.isDefaultDomain()) {
            return functionEvolutionMetadataProvider.getDisplayName(new Id(Domain.FN, id.getName()));
        }
        return null;
    }

    /**
     * Returns a log message suitable for logging for when an expression is transformed from best practice to storage
     * form or from storage to best practice form.
     * @see #toRetrievedForm(String, TypeTransformation, Set)
     * @see #toStoredForm(String, Set, TypeTransformation, ExpressionTransformer.Transform...)
     *
     * @return A log message describing the transformations that took place during the expression transformation.
     */
    public String getToTransformedFormLogMessage(TypeTransformation transformer, String beforeExpr, String afterExpr) {
        return getTransformExpressionLogMessage(transformer, "storage or retrieval", beforeExpr, afterExpr);
    }

    /**
     * Returns a log message suitable for logging for when an expression is transformed from storage to best practice
     * form.
     * @see #toRetrievedForm(String, TypeTransformation, Set)
     *
     * @return A log message describing the transformations that took place during the expression transformation.
     */
    public String getToRetrievedFormLogMessage(TypeTransformation transformer, String beforeExpr, String afterExpr) {
        return getTransformExpressionLogMessage(transformer, "retrieval", beforeExpr, afterExpr);
    }

    /**
     * Returns a log message suitable for logging for when an expression is transformed from best practice to storage form.
     * @see #toStoredForm(String, Set, TypeTransformation, boolean, ExpressionTransformer.Transform...)
     *
     * @return A log message describing the transformations that took place during the expression transformation.
     */
    public String getToStoredFormLogMessage(TypeTransformation transformer, String beforeExpr, String afterExpr) {
        return getTransformExpressionLogMessage(transformer, "storage", beforeExpr, afterExpr);
    }

    private String getTransformExpressionLogMessage(TypeTransformation transformer, String storageOrRetrieval, String beforeExpr, String afterExpr) {
        // Called only when debug logging is on, and the message holds both full expressions.
        return "Using " + TypeTransformation.class.getSimpleName() + " " + transformer
                + ", an expression was transformed for " + storageOrRetrieval
                + ". Original expression: " + beforeExpr
                + ". Transformed expression: " + afterExpr + ".";
    }

    /**
     * Converts rule names and type qnames to rule UUIDs and type ids.
     *
     * @param bpExpr   the best practice expression.
     * @param hexObserver The object for handling HEX tokens.
     * @return the storage form of that expression.
     */
    public String convertRuleNamesAndTypesToUuids(String bpExpr, Transform... hexObserver) {
        // A null validVariableKeys is treated as empty.
        return toStoredForm(bpExpr, null, TypeTransformation.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT, hexObserver);
    }

    /**
     * Converts rule UUIDs and type ids to rule names and type qnames.
     *
     * @param storageExpr the stored expression.
     * @param hexObserver The object for handling HEX tokens.
     * @return the best practice form of that expression.
     */
    public String convertRuleUuidsToNamesAndTypesToUuids(String storageExpr, Transform... hexObserver) {
        // An empty validDts accepts every data type QName, and no datatype mapper is passed.
        return toRetrievedForm(storageExpr, TypeTransformation.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT, Collections.emptySet(), null,  hexObserver);
    }

    /**
     * Tracks ids defined by local definition functions; each parenthesized scope sees the ids defined in its
     * enclosing scopes, and its own definitions are dropped when it closes.
     */
    private static class DefinedIdTracker {
    	/**
    	 * The bottom set is the top-level scope. Each OPEN_PAREN pushes a copy of the current top,
    	 * so inner scopes see outer definitions, and whatever they add disappears at the matching
    	 * CLOSE_PAREN.
    	 */
    	private final Deque<Set<Id>> stack;
        /**
         * Parentheses push here in step with the id stack, but braces push LIST only here and add
         * no new id set. While LIST is on top, assignments still count as definitions but are not
         * recorded.
         */
        private final Deque<DefinitionState> stackDefinitionState;
    	private boolean startLocalDefinition = false;

        public DefinedIdTracker() {
            this.stack = new ArrayDeque<Set<Id>>();
            stack.add(new HashSet<Id>());
            this.stackDefinitionState = new ArrayDeque<DefinitionState>();
        }

        public void handleToken(final Lex.Token t) {
        	switch (t) {
        		case OPEN_PAREN:
        			final Set<Id> s = new HashSet<Id>();
        			s.addAll(stack.peek());
                    stack.push(s);
                    // startLocalDefinition is set by handleId when a local definition function
                    // name is followed by OPEN_PAREN. So only that function's own parenthesis
                    // becomes a LET_FUNCTION scope, and calls nested inside it get FUNCTION.
                    if (startLocalDefinition) {
                        stackDefinitionState.push(DefinitionState.LET_FUNCTION);
                    } else {
                        stackDefinitionState.push(DefinitionState.FUNCTION);
                    }
                    startLocalDefinition = false;
        			break;
        		case CLOSE_PAREN:
        			stack.pop();
        			stackDefinitionState.pop();
        			break;
        		case OPEN_BRACE:
        			stackDefinitionState.push(DefinitionState.LIST);
        			break;
        		case CLOSE_BRACE:
        			stackDefinitionState.pop();
        			break;
                default:
        	}
        }

        /**
         * Handle an id.
         * @param prevToken the previous token - which in most cases let-function sequences will be a comma
         * @param id the {@link Id}
         * @param nextTt the next {@link TokenText}
         * @return true if an assignment that becomes local.
         */
        public boolean handleId(Object prevToken, Id id, TokenText nextTt) {
            // With no following token the id cannot be an assignment or a call, so it is never a
            // definition.
            if (nextTt == null) {
                return false;
            }
            final Object t = nextTt.getToken();
            if (!(t instanceof Lex.Token)) {
                return false;
            } else if (Domain.RECORD_TYPE_REFERENCE.equals(id.getDomain()) || Domain.TS.equals(id.getDomain())) {
                return false;
            } else {
            	final Lex.Token nextToken = (Lex.Token)t;
                if (prevToken instanceof Lex.Token) {
                	Lex.Token lt = (Lex.Token)prevToken;

                	// x:=1 or ,x:=1
                	if ((lt.equals(Lex.Token.COMMA) || lt.equals(Lex.Token.SEMICOLON) || lt.equals(Lex.Token.OPEN_PAREN) || lt.equals(Lex.Token.OPEN_BRACE)) && nextToken.isAssignment()) {
                		if (DefinitionState.LET_FUNCTION.equals(stackDefinitionState.peek())) {
	                        // Only localize the ones with default domains.  If it's something like fn! or
	                        // rule! then we just skip it.
	                        if (Domain.DEFAULT.equals(id.getDomain())) {
	                            // A default-domain definition is also recorded under the LOCAL
	                            // domain, so a later local-prefixed reference to the same key
	                            // matches it.
	                            stack.peek().add(new Id(Domain.LOCAL, id.getOriginalKey()));
	                        }
	                        stack.peek().add(id);
                		}
                        return true;
                	}
                	// ;x or ;x;
                	else if ((lt.equals(Lex.Token.COMMA) || lt.equals(Lex.Token.SEMICOLON) || lt.equals(Lex.Token.OPEN_PAREN)) && nextToken.equals(Lex.Token.COMMA)) {
	                    if(DefinitionState.LET_FUNCTION.equals(stackDefinitionState.peek())) {
		                    if (Domain.DEFAULT.equals(id.getDomain())) {
	                            stack.peek().add(new Id(Domain.LOCAL, id.getOriginalKey()));
		                    }
		                    stack.peek().add(id);
		                    return true;
	                    }
                    }
                }
                // Returns true for the local definition function name itself so it is not
                // transformed, and arms startLocalDefinition for the parenthesis that follows.
                if(Lex.Token.OPEN_PAREN.equals(t) && AbstractLetFunction.LOCAL_DEFINITION_FUNCTIONS.contains( id.getKey())){
                    startLocalDefinition = true;
                    return true;
                }
            }
            return false;
        }

        /**
         * Does the id match a defined id.
         * @param id the {@link Id}
         * @param defaultDom {@code true} if the default domain.
         * @param ruleInvocation {@code true} if the id is invoked
         * @return true if this is a local scope
         */
        public boolean matchesDefinedId(Id id, boolean defaultDom, boolean ruleInvocation) {
            // Only the innermost set is checked; it already holds every definition visible from
            // enclosing scopes.
            Set<Id> s = stack.peek();
            if (s.contains(id) || (defaultDom && s.contains(new Id(id, Domain.LOCAL)))) {
                // An invoked default-domain id, as in x(), is never treated as defined, even when
                // a local x is in scope.
                if (ruleInvocation && defaultDom) {
                	return false;
                } else {
                	return true;
                }
            }
            return false;
        }
    }

    private enum DefinitionState {
    	FUNCTION,
    	LET_FUNCTION,
    	LIST,
    }

    public final static class StrictExpressionTransformer extends ExpressionTransformer {

        public StrictExpressionTransformer(TypeTransformer typeTransformer, RuleRepository ruleRepository, FunctionRepository functionRepository,
                                           RuleEvolutionMetadataProvider ruleEvolutionMetadataProvider, FunctionEvolutionMetadataProvider functionEvolutionMetadataProvider,
                                           PortableLiteralObjectReferenceFactory literalObjectReferenceFactory,
                                           TemporalWrapper temporalWrapper, ExpressionTransformationMetricsObserver metricsObserver) {
            super(typeTransformer, ruleRepository, functionRepository, ruleEvolutionMetadataProvider, functionEvolutionMetadataProvider, TransformMode.STRICT, literalObjectReferenceFactory, temporalWrapper, metricsObserver);
        }

        /**
         * Reuses the source's collaborators but always lexes in STRICT mode.
         */
        public StrictExpressionTransformer(ExpressionTransformer source) {
            this(source.typeTransformer, source.ruleRepository, source.functionRepository,
                    source.ruleEvolutionMetadataProvider, source.functionEvolutionMetadataProvider,
                    source.literalObjectReferenceFactory, source.temporalWrapper, source.metricsObserver);
        }
    }

    public final static class SafeExpressionTransformer extends ExpressionTransformer {

        private final FunctionEvoPatchTransformer functionEvoPatchTransformer;

        public SafeExpressionTransformer(TypeTransformer typeTransformer, RuleRepository ruleRepository, FunctionRepository functionRepository,
                                         RuleEvolutionMetadataProvider ruleEvolutionMetadataProvider, FunctionEvolutionMetadataProvider functionEvolutionMetadataProvider,
                                         PortableLiteralObjectReferenceFactory literalObjectReferenceFactory, TemporalWrapper temporalWrapper,
                                         ExpressionTransformationMetricsObserver metricsObserver) {
            super(typeTransformer, ruleRepository, functionRepository, ruleEvolutionMetadataProvider, functionEvolutionMetadataProvider, TransformMode.SAFE, literalObjectReferenceFactory, temporalWrapper, metricsObserver);
            functionEvoPatchTransformer = new FunctionEvoPatchTransformer(functionEvolutionMetadataProvider);
        }

        /**
         * Reuses the source's collaborators but always lexes in SAFE mode, with a new patch
         * transformer.
         */
        public SafeExpressionTransformer(ExpressionTransformer source) {
            this(source.typeTransformer, source.ruleRepository, source.functionRepository,
                    source.ruleEvolutionMetadataProvider, source.functionEvolutionMetadataProvider,
                    source.literalObjectReferenceFactory, source.temporalWrapper, source.metricsObserver);
        }

        /**
         * Rewrites built-in function ids that resolve to their initial version into function URNs in a stored
         * expression.
         */
        @Deprecated
        String forceInitialCanonicalFunctionToUrnForStored(String storedForm) {
            // An empty validDts is passed, and only the patch transformer runs.
            return applyTransforms(storedForm,Collections.emptySet(),functionEvoPatchTransformer);
        }

    }

    private final static class FunctionEvoPatchTransformer implements Transform {

        private final BuiltInFunctionEvolutionMetadataProvider builtInFunctionEvolutionMetadataProvider;

        private FunctionEvoPatchTransformer(FunctionEvolutionMetadataProvider functionEvolutionMetadataProvider) {
            // The built-in provider is fetched once, at construction.
            this.builtInFunctionEvolutionMetadataProvider = functionEvolutionMetadataProvider.getBuiltInFunctionEvolutionMetadataProvider();
        }

        @Override
        public boolean transformOneIdToStoredForm(TokenCollection result, TokenText tt, Id id, boolean ruleInvocation, Set<QName> validDts, ListIterator<TokenText> tokens) {
            // This reads as (not FN and not invoked) or dot, so only FN-domain ids and invoked ids
            // are considered.
            if(!(Domain.FN.isDomain(id.getDomain())) && !ruleInvocation || id.isDot()) return false;
            boolean defaultDom = id.isDefaultDomain();
            // Default-domain ids are checked as FN, and the id as written is kept as the URN
            // display id.
            Id idToCheck = defaultDom ? new Id(id,Domain.FN) : id;
            DisplayName functionDisplayName = builtInFunctionEvolutionMetadataProvider.getFullDisplayName(idToCheck);
            // Only functions at their initial version are converted.
            if (functionDisplayName != null && builtInFunctionEvolutionMetadataProvider.isInitialVersion(idToCheck)) {
                String functionUrn = FunctionUrn.asFunctionUrn(idToCheck, defaultDom ? id : null);
                replaceLastTokenWithStoredForm(result, tt, functionUrn);
                return true;
            }
            return false;
        }

        @Override
        public boolean transformSingleTokenToDisplayForm(TokenCollection result, TokenText hashToken, String storedForm) {
            return false;
        }

        @Override
        public boolean transformAllTokens(Set<QName> validDts, TokenCollection tokenList) {
            return false;
        }

    }

}
