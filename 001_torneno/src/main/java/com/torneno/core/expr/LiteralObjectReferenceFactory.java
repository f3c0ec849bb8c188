/*
 * Builds literal object references from lexed tokens, handing the actual resolution to a composite
 * resolver. There are two routes: string tokens that pass the URN check go through the stored-form
 * path, and Id tokens accepted by isIdLiteralObjectReference go through the Id path. The
 * single-item methods wrap their input in a one-element list, reuse the batch method and then look
 * up their own key in the resulting map. Each batch deduplicates by key, so a repeated key is
 * resolved and counted once, and the first token carrying it becomes the source. Keys the resolver
 * returns null for are left out of the map.
 */
package com.torneno.core.expr;

import com.torneno.common.monitoring.LiteralObjectReferenceCounter;
import com.torneno.core.expr.portable.PortableLiteralObjectReferenceFactory;
import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.expr.lor.CompositeLiteralObjectReferenceResolver;
import com.torneno.expr.lor.LiteralObjectReferenceResolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LiteralObjectReferenceFactory implements PortableLiteralObjectReferenceFactory {

    private final CompositeLiteralObjectReferenceResolver compositeLiteralObjectReferenceResolver;

    /**
     * Uses the given composite as it is, so several factories can share one resolver chain.
     */
    public LiteralObjectReferenceFactory(CompositeLiteralObjectReferenceResolver compositeLiteralObjectReferenceResolver){
        this.compositeLiteralObjectReferenceResolver = compositeLiteralObjectReferenceResolver;
    }

    public LiteralObjectReferenceFactory(LiteralObjectReferenceResolver... literalObjectReferenceResolvers){
        // The varargs resolvers are wrapped in a new composite that this factory owns.
        this.compositeLiteralObjectReferenceResolver = new CompositeLiteralObjectReferenceResolver(literalObjectReferenceResolvers);
    }

    @Override
    public LiteralObjectReference createReferenceFromStoredForm(TokenText source, String storedForm,
            LiteralObjectReferenceCounter counter) {
        // Because the result map only holds keys the resolver handled, this returns null when the
        // resolver yields nothing for the stored form.
        Map<String, LiteralObjectReference> storedFormToReferences = createReferencesFromStoredForm(Collections
                        .singletonList(new TokenStringPair(source, storedForm)), counter);
        return storedFormToReferences.get(storedForm);
    }

    @Override
    public Map<String, LiteralObjectReference> createStoredFormToReferenceMapForExpressionTransformation(
            TokenCollection tokenCollection,
            LiteralObjectReferenceCounter counter) {
        // Only tokens whose value is a String and passes the URN check are kept. Id tokens and
        // other token types are skipped here and are handled by the Id-based method.
        List<TokenStringPair> pairsForStoredForm = tokenCollection.stream()
                        .filter(token -> token.getToken() instanceof String && AppianUrn
                                .isAppianUrn(token.getToken().toString()))
                        .map(token -> new TokenStringPair(token, token.getToken().toString()))
                        .collect(Collectors.toList());
        return createReferencesFromStoredForm(pairsForStoredForm, counter);
    }

    @Override
    public LiteralObjectReference createReferenceFromId(TokenText source, Id id, LiteralObjectReferenceCounter counter) {
        // An id that is not a literal object reference returns null at once, without calling the
        // resolver or touching the counter.
        if (LiteralObjectReference.isIdLiteralObjectReference(id)) {
            Map<Id, LiteralObjectReference> idsToReferences = createReferencesFromId(
                    Collections.singletonList(new TokenIdPair(source, id)), counter);
            return idsToReferences.get(id);
        }
        return null;
    }

    @Override
    public Map<Id, LiteralObjectReference> createIdToReferenceMapForExpressionTransformation(
            TokenCollection tokenCollection, LiteralObjectReferenceCounter counter) {
        // Keeps only tokens whose value is an Id that qualifies as a literal object reference. The
        // cast inside the map step is safe because the filter has already checked the type.
        List<TokenIdPair> tokensWithId = tokenCollection.stream()
                        .filter(token -> {
                            Object idToken = token.getToken();
                            return (idToken instanceof Id && LiteralObjectReference.isIdLiteralObjectReference((Id)idToken));
                        })
                        .map(token -> new TokenIdPair(token, (Id)token.getToken()))
                        .collect(Collectors.toList());
        return createReferencesFromId(tokensWithId, counter);
    }

    /**
     * Pairs a token with its Id so the resolver receives the source token along with the key.
     */
    private static final class TokenIdPair {

        private final TokenText tokenText;
        private final Id id;

        private TokenIdPair(TokenText tokenText, Id id) {
            this.tokenText = tokenText;
            this.id = id;
        }

        public TokenText getTokenText() {
            return tokenText;
        }

        public Id getId() {
            return id;
        }
    }

    /**
     * Pairs a token with its stored-form string; for URN tokens the string is simply the token's
     * own text.
     */
    private static final class TokenStringPair {

        private final TokenText tokenText;
        private final String string;

        private TokenStringPair(TokenText tokenText, String string) {
            this.tokenText = tokenText;
            this.string = string;
        }

        public TokenText getTokenText() {
            return tokenText;
        }

        public String getString() {
            return string;
        }
    }

    private Map<String, LiteralObjectReference> createReferencesFromStoredForm(List<TokenStringPair> tokensWithStoredForm,
            LiteralObjectReferenceCounter counter) {
        final Map<String, LiteralObjectReference> literalObjectReferenceMap = new HashMap<>();
        tokensWithStoredForm.forEach(tokenWithStoredForm -> {
            TokenText source = tokenWithStoredForm.getTokenText();
            String storedForm = tokenWithStoredForm.getString();
            // The reference type is computed for every pair, including duplicates that are skipped
            // afterwards.
            LiteralObjectReferenceType referenceType = LiteralObjectReferenceType.fromStoredForm(storedForm);
            // Deduplication by stored form. For example, three tokens with the same string lead to
            // one resolver call, one map entry and at most one count increment, and the first
            // token is recorded as the source.
            if (!literalObjectReferenceMap.containsKey(storedForm)) {
                LiteralObjectReference literalObjectReference = compositeLiteralObjectReferenceResolver
                        .createFromStoredForm(source, storedForm);
                if (literalObjectReference != null) {
                    literalObjectReferenceMap.put(storedForm, literalObjectReference);
                    // On the stored-form path the counter is incremented only when the resolved
                    // reference has a UUID.
                    if (literalObjectReference.getUuid() != null) {
                        literalObjectReference.incrementObjectCount(referenceType, counter);
                    }
                }
            }
        });
        return literalObjectReferenceMap;
    }

    private Map<Id, LiteralObjectReference> createReferencesFromId(List<TokenIdPair> tokensWithId,
            LiteralObjectReferenceCounter counter) {
        final Map<Id, LiteralObjectReference> literalObjectReferenceMap = new HashMap<>();
        tokensWithId.forEach(
                tokenWithId -> {
                    Id id = tokenWithId.getId();
                    TokenText token = tokenWithId.getTokenText();
                    LiteralObjectReferenceType referenceType = LiteralObjectReferenceType.fromId(id);
                    // Deduplication works by Id equality, so repeated ids are resolved once, using
                    // the first token.
                    if (!literalObjectReferenceMap.containsKey(id)) {
                        LiteralObjectReference literalObjectReference = compositeLiteralObjectReferenceResolver
                                .createFromId(token, id);
                        if (literalObjectReference != null) {
                            literalObjectReferenceMap.put(id, literalObjectReference);
                            // Unlike the stored-form path, every resolved Id reference is counted,
                            // whether or not it has a UUID.
                            literalObjectReference.incrementObjectCount(referenceType, counter);
                        }
                    }
                });
        return literalObjectReferenceMap;
    }
}
