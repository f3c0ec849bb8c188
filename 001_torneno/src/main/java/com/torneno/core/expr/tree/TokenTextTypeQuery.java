/*
 * Builds composable predicates over the token types in a list of TokenText, tested at a given
 * index. A base query either matches one token against a sorted set of types or matches a fixed
 * run of types in order. Wrappers for negate, limit, tolerance, or, and, and zeroOrMore combine
 * queries. Every query reports through countMatchedTokensAtIndex: a positive result is the number
 * of tokens consumed, and a negative result means no match, its size hinting how many tokens to
 * skip. The limit and tolerance wrappers hold mutable counters, so reusing one instance across
 * scans carries their state over.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.TokenText;
import com.torneno.core.util.PortablePreconditions;

import java.util.Arrays;
import java.util.List;

public class TokenTextTypeQuery {

  private static final String TOKENLIST_IS_NULL = "Parameter tokenList should not be null.";
  private static final String INDEX_LESS_THAN_ZERO = "The index has to be greater than or equal to 0.";
  private static final String INDEX_GREATER_THAN_SIZE = "The index cannot be greater than the tokens list size.";
  /**
   * Types are null and consecutive is false, so typesCount returns 1 without reading types; the
   * overrides match any index, even one past the end of the list.
   */
  private static TokenTextTypeQuery ALWAYS_MATCH = new TokenTextTypeQuery(null, false) {
    @Override
    public boolean matchesAtIndex(List<TokenText> tokens, int index) {
      return true;
    }

    @Override
    public int countMatchedTokensAtIndex(List<TokenText> tokenList, int index) {
      return 1;
    }
  };
  private static TokenTextTypeQuery NEVER_MATCH = new TokenTextTypeQuery(null, false) {
    @Override
    public boolean matchesAtIndex(List<TokenText> tokens, int index) {
      return false;
    }

    @Override
    public int countMatchedTokensAtIndex(List<TokenText> tokenList, int index) {
      return -1;
    }
  };

  /**
   * For any-of queries this array is sorted so matchesAny can binary-search it; for consecutive
   * queries its order is the order tokens must appear in.
   */
  private TokenText.TokenTextType[] types;
  private boolean consecutive;

  public TokenTextTypeQuery(TokenText.TokenTextType[] types, boolean consecutive) {
    this.types = types;
    this.consecutive = consecutive;
  }

  public static TokenTextTypeQuery alwaysMatch() {
    return ALWAYS_MATCH;
  }

  public static TokenTextTypeQuery neverMatch() {
    return NEVER_MATCH;
  }

  public static TokenTextTypeQuery queryByAnyTypes(TokenText.TokenTextType... tokenTextTypes) {
    PortablePreconditions.checkNotNull(tokenTextTypes, "Parameter tokenTextTypes should not be null.");
    // An empty type list yields the shared NEVER_MATCH instance instead of a query with no types.
    if (tokenTextTypes.length == 0)
      return neverMatch();

    // TODO: need to sort it on a static Enum array from TokenTextType
    Arrays.sort(tokenTextTypes);
    // Arrays.sort reorders the varargs array in place by enum ordinal, so a caller that passed its
    // own array sees it sorted.
    return new TokenTextTypeQuery(tokenTextTypes, false);
  }

  public static TokenTextTypeQuery queryByConsecutiveTypes(TokenText.TokenTextType... tokenTextTypes) {
    PortablePreconditions.checkNotNull(tokenTextTypes, "Parameter tokenTextTypes should not be null.");
    PortablePreconditions.checkArgument(tokenTextTypes.length > 0, "Precondition failure: tokenTextTypes.length > 0, was false.");

    return new TokenTextTypeQuery(tokenTextTypes, true);
  }

  public boolean matchesAtIndex(List<TokenText> tokens, int index) {
    if (consecutive) {
      return matchesConsecutivelyAtIndex(tokens, index) > 0;
    }
    return matchesAnyAtIndex(tokens, index);
  }

  public int countMatchedTokensAtIndex(List<TokenText> tokenList, int index) {
    // Any-of queries report either 1 consumed token or -1; consecutive queries report their run
    // length or its negation.
    return consecutive ? matchesConsecutivelyAtIndex(tokenList, index) : matchesAnyAtIndex(tokenList, index) ? 1 : -1;
  }

  public boolean isConsecutive() {
    return consecutive;
  }

  public boolean canMatchZeroTokens() {
    return false;
  }

  // this value is only used for matches beyond one token matching consecutively at a time.
  public int typesCount() {
    // For example, a consecutive query for [A, B, C] gives 3; any any-of query gives 1. The And
    // and Or wrappers use this value to size their skip hints.
    return isConsecutive() && (types.length > 0) ? types.length : 1;
  }

  private boolean matchesAnyAtIndex(List<TokenText> tokenList, int index) {
    PortablePreconditions.checkNotNull(tokenList, TOKENLIST_IS_NULL);

    // An index past the end gives false instead of an exception, unlike
    // matchesConsecutivelyAtIndex, which rejects it.
    if (index + 1 > tokenList.size()) {
      return false;  // we are beyond the last element in the array.
    }
    return matchesAny(tokenList.get(index).getTokenType());
  }

  private boolean matchesAny(TokenText.TokenTextType comparedTokenType) {
    if (0 == types.length)
      return false;

    return (Arrays.binarySearch(types, comparedTokenType) >= 0);
  }

  private int matchesConsecutivelyAtIndex(List<TokenText> tokenList, int index) {
    PortablePreconditions.checkArgument(index >= 0 && index < tokenList.size(),
        "Precondition failure: index >= 0 && index < tokenList.size() was false.");

    if (0 == types.length)
      return -1;  // if there are no types to match against, then don't skip some index, just return no match.

    // For example, with types [A, B] in a list of size 5 at index 4, 4 + 2 - 1 = 5 >= 5, so the
    // result is -2.
    if ((index + types.length - 1) >= (tokenList.size())) {
      return -types.length;  // if there isn't enough tokens left to match, skip the current index.
    }

    for (int i = 0, j = index; i < types.length; i++, j++) {
      TokenText.TokenTextType tokenType = tokenList.get(j).getTokenType();
      TokenText.TokenTextType queryTokenType = types[i];
      if (!tokenType.equals(queryTokenType)) {
        // For example, for [A, B] against tokens A, C, the check stops at C and returns -2,
        // however many tokens matched before it.
        return -types.length; // if no match. Skip all the tokens checked and continue matching on next token.
      }
    }
    return types.length;
  }

  public TokenTextTypeQuery negate() {
    final TokenTextTypeQuery self = this;
    // The negated count flips sign: a consecutive miss of -3 becomes a match consuming 3 tokens,
    // and a real match of 3 becomes -3. Copying types and consecutive keeps typesCount consistent
    // with the wrapped query.
    return new TokenTextTypeQuery(types, this.consecutive) {
      @Override
      public boolean matchesAtIndex(List<TokenText> tokens, int index) {
        return countMatchedTokensAtIndex(tokens, index) > 0;
      }

      @Override
      public int countMatchedTokensAtIndex(List<TokenText> tokenList, int index) {
        return -1 * (self.countMatchedTokensAtIndex(tokenList, index));
      }
    };
  }

  /**
   * Passes the wrapped query's result through for the first count calls, then returns -1. Each
   * allowed call uses up one unit whether or not it matched, and the wrapped query is still
   * evaluated after the limit is reached. For example, disallowAfter(2) answers normally on calls
   * one and two and fails from call three on; a count of 0 or less never matches.
   */
  private static class TokenTextTypeQueryDisallowAfter extends TokenTextTypeQuery {

    private int matchCount;
    final TokenTextTypeQuery self;

    public TokenTextTypeQueryDisallowAfter(TokenTextTypeQuery self, int count, TokenText.TokenTextType[] types,
                                           boolean consecutive) {
      super(types, consecutive);
      this.matchCount = count;
      this.self = self;
    }

    @Override
    public boolean matchesAtIndex(List<TokenText> tokens, int index) {
      return countMatchedTokensAtIndex(tokens, index) > 0;
    }

    @Override
    public int countMatchedTokensAtIndex(List<TokenText> tokenList, int index) {
      int tokenCount = self.countMatchedTokensAtIndex(tokenList, index);
      if (isStillAllowed()) {
        updateMatchCount();
        return tokenCount;
      }
      return -1;
    }

    @Override
    public boolean canMatchZeroTokens() {
      return self.canMatchZeroTokens();
    }

    void updateMatchCount() {
      --matchCount;
    }

    boolean isStillAllowed() {
      return matchCount > 0;
    }
  }

  public TokenTextTypeQuery disallowAfter(int count) {
    return new TokenTextTypeQueryDisallowAfter(this, count, this.types, this.consecutive);
  }

  /**
   * Turns up to allowedMismatches failures of the wrapped query into a one-token match. With
   * allow(1), the first miss returns 1 and every later miss returns the wrapped negative value;
   * matches themselves use up none of the allowance.
   */
  private static class TokenTextTypeQueryAllowAfter extends TokenTextTypeQuery {

    private int allowed;
    final TokenTextTypeQuery self;

    public TokenTextTypeQueryAllowAfter(TokenTextTypeQuery self, int allowedMismatches, TokenText.TokenTextType[] types,
                                        boolean consecutive) {
      super(types, consecutive);
      this.allowed = allowedMismatches;
      this.self = self;
    }

    @Override
    public boolean matchesAtIndex(List<TokenText> tokens, int index) {
      return countMatchedTokensAtIndex(tokens, index) > 0;
    }

    @Override
    public int countMatchedTokensAtIndex(List<TokenText> tokenList, int index) {
      int count = self.countMatchedTokensAtIndex(tokenList, index);
      if (count < 0 && isStillAllowed()) {
        updateAllowedCount();
        count = 1;
      }
      return count;
    }

    void updateAllowedCount() {
      --allowed;
    }

    boolean isStillAllowed() {
      return allowed > 0;
    }

    @Override
    public boolean canMatchZeroTokens() {
      return self.canMatchZeroTokens();
    }
  }

  public TokenTextTypeQuery allow(int allowedMismatches) {
    return new TokenTextTypeQueryAllowAfter(this, allowedMismatches, this.types, this.consecutive);
  }

  private static class ComposedTokenTextTypeQueryOr extends ComposedTokenTextTypeQuery {
    public ComposedTokenTextTypeQueryOr(TokenTextTypeQuery self, TokenTextTypeQuery other) {
      super(self, other);
    }

    @Override
    public boolean matchesAtIndex(List<TokenText> tokens, int index) {
      return countMatchedTokensAtIndex(tokens, index) > 0;
    }

    @Override
    public int countMatchedTokensAtIndex(List<TokenText> tokenList, int index) {
      // The first positive result wins; otherwise the second query's result is returned as it is,
      // negative skip hint included.
      int count = first.countMatchedTokensAtIndex(tokenList, index);
      if (count > 0) {
        return count;
      }
      return second.countMatchedTokensAtIndex(tokenList, index);
    }

    @Override
    public boolean isConsecutive() {
      // Or is consecutive only if both branches are; its typesCount takes the larger branch so
      // skip hints cover either alternative.
      return first.isConsecutive() && second.isConsecutive();
    }

    @Override
    public int typesCount() {
      return Math.max(first.typesCount(), second.typesCount());
    }

    @Override
    public boolean canMatchZeroTokens() {
      return first.canMatchZeroTokens() || second.canMatchZeroTokens();
    }
  }

  public TokenTextTypeQuery or(TokenTextTypeQuery other) {
    return new ComposedTokenTextTypeQueryOr(this, other);
  }

  private static class ComposedTokenTextTypeQueryAnd extends ComposedTokenTextTypeQuery {
    public ComposedTokenTextTypeQueryAnd(TokenTextTypeQuery self, TokenTextTypeQuery other) {
      super(self, other);
    }

    @Override
    public boolean matchesAtIndex(List<TokenText> tokens, int index) {
      return countMatchedTokensAtIndex(tokens, index) > 0;
    }

    @Override
    public int countMatchedTokensAtIndex(List<TokenText> tokenList, int index) {
      int count = first.countMatchedTokensAtIndex(tokenList, index);
      if (count < 0) {
        // first didn't match. Return the negative value for first and its tokens must type count for second.
        return count + second.typesCount() * -1; // allow detection of first matching after skipping tokens.
      }
      int nextIndex = index + count;
      // Second is tested right after the tokens first consumed. If first matched 2 and second
      // misses with -1, the result is -3.
      if (nextIndex < tokenList.size()) {
        int secondCount = second.countMatchedTokensAtIndex(tokenList, nextIndex);
        if (secondCount < 0) {
          // first matched but not second. Return that second failed after skipping count tokens.
          return count * -1 + secondCount; // allow detection of first matching after skipping tokens.
        }
        count += secondCount;
      } else if (second.canMatchZeroTokens()) ; // we have already have enough matching the first term and second can match zero.
      else {
        // Reached when first consumed the rest of the list and second cannot match zero tokens;
        // for example, count 2 with second typesCount 1 gives -3. When second can match zero
        // tokens, the empty branch above keeps first's count.
        return (count + second.typesCount()) * -1;
      }
      return count;
    }

    @Override
    public boolean isConsecutive() {
      return true;
    }

    @Override
    public int typesCount() {
      return first.typesCount() + second.typesCount();
    }

    @Override
    public boolean canMatchZeroTokens() {
      return first.canMatchZeroTokens() && second.canMatchZeroTokens();
    }
  }

  public TokenTextTypeQuery and(TokenTextTypeQuery other) {
    return new ComposedTokenTextTypeQueryAnd(this, other);
  }

  /**
   * first and second are the same wrapped query; this wrapper repeatedly applies it and adds up
   * the tokens consumed.
   */
  private static class ComposedTokenTextTypeQueryZeroOrMore extends ComposedTokenTextTypeQuery {

    final TokenTextTypeQuery wrappedQuery;

    public ComposedTokenTextTypeQueryZeroOrMore(TokenTextTypeQuery self, TokenTextTypeQuery other) {
      super(self, other);
      this.wrappedQuery = self;
    }

    @Override
    public int typesCount() {
      return first.typesCount();
    }

    @Override
    public boolean matchesAtIndex(List<TokenText> tokens, int index) {
      PortablePreconditions.checkNotNull(tokens, TOKENLIST_IS_NULL);
      PortablePreconditions.checkArgument(index >= 0, INDEX_LESS_THAN_ZERO);
      PortablePreconditions.checkArgument(index <= tokens.size(), INDEX_GREATER_THAN_SIZE);
      // Always true, because matching no tokens still satisfies zero-or-more; index may equal the
      // list size.
      return true;
    }

    @Override
    public int countMatchedTokensAtIndex(List<TokenText> tokenList, int index) {
      PortablePreconditions.checkNotNull(tokenList, TOKENLIST_IS_NULL);
      PortablePreconditions.checkArgument(index >= 0, INDEX_LESS_THAN_ZERO);
      PortablePreconditions.checkArgument(index <= tokenList.size(), INDEX_GREATER_THAN_SIZE);
      int count = 0;
      // Ends when the wrapped query reports zero or less, or at the end of the list. Each pass
      // adds a positive count, so the loop stops, and the result is never negative: 0 when nothing
      // matched.
      while (index + count < tokenList.size()) {
        int matchedCount = wrappedQuery.countMatchedTokensAtIndex(tokenList, index + count);
        if (matchedCount <= 0) {
          break;
        }
        count += matchedCount;
      }
      return count;
    }

    @Override
    public TokenTextTypeQuery zeroOrMore() {
      // The constructor stores the inner query as wrappedQuery, so this guard fails only if a
      // wrapper somehow wraps itself; otherwise nesting collapses to this single wrapper.
      if(this == wrappedQuery) {
        throw new IllegalStateException("Assumption about execution state not met.");
      }
      //Since countMatchedTokensAtIndex() loops over the same pattern/query repeatedly until it fails,
      //it doesn't make sense to have more than one test zeroOrMore call on top of each other.
      return this;
    }

    @Override
    public boolean isConsecutive() {
      return true;
    }

    @Override
    public boolean canMatchZeroTokens() {
      return true;
    }
  }

  public TokenTextTypeQuery zeroOrMore() {
    return new ComposedTokenTextTypeQueryZeroOrMore(this, this);
  }

  /**
   * Passes null types to the base class, so every subclass overrides the counting methods and
   * never reaches the base class helpers that read types.
   */
  private abstract static class ComposedTokenTextTypeQuery extends TokenTextTypeQuery {

    protected final TokenTextTypeQuery second;
    protected final TokenTextTypeQuery first;

    public ComposedTokenTextTypeQuery(TokenTextTypeQuery first, TokenTextTypeQuery second) {
      super(null, false);
      PortablePreconditions.checkNotNull(first, "Parameter first should not be null.");
      PortablePreconditions.checkNotNull(second, "Parameter second should not be null.");
      this.first = first;
      this.second = second;
    }

    abstract public boolean matchesAtIndex(List<TokenText> tokens, int index);

    abstract public int typesCount();

    @Override
    abstract public boolean isConsecutive();
  }
}
