package com.torneno.common.struts;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public class MultipleTokenProcessor
{
  public static final String SESSION_TOKEN_CACHE_KEY = MultipleTokenProcessor.class.getName() + ".TOKENS";
  private static final short INVALID_TOKENS_CACHE_SIZE = 100;
  private static long _i = 0;
  private static MultipleTokenProcessor _instance = new MultipleTokenProcessor();

  protected MultipleTokenProcessor()
  {
  }

  public static MultipleTokenProcessor getInstance()
  {
    return _instance;
  }

  /**
   * @see #isTokenValid(HttpServletRequest, boolean)
   */

  public synchronized boolean isTokenValid(HttpServletRequest request) {
    return isTokenValid(request, false);
  }

  /**
   * Returns true if the request token has not been invalidated yet. 
   * 
   * @param request The current page request
   * @param invalidate True if the token should be invalidated following execution of this method. Subsequent calls to isTokenValid will remain false.
   * @return True if the token is valid
   */

  public synchronized boolean isTokenValid(HttpServletRequest request, boolean invalidate) {
    String stoken = BaseAction.getValueFromRequest(request, "$token");
    if (stoken == null) {
      return false;
    }

    long token = Long.parseLong(stoken);
    InvalidTokensCache cache = getInvalidTokensCache(request);

    try {
      return !cache.contains(token);
    } finally {
      if (invalidate) {
        cache.add(token);
      }
    }

  }

  /** 
   * Generates a new token from a global counter.
   */

  public synchronized String generateToken(HttpServletRequest request) {
    long token = generateToken();
    return token + "";
  }

  /** 
   * Explicitly invalidate a token so that a future call to isTokenValid for this
   * token will return false.
   */
  public synchronized boolean invalidateToken(HttpServletRequest request) {
    String stoken = request.getParameter("$token");
    if (stoken == null) {
      return false;
    }

    long token = Long.parseLong(stoken);
    InvalidTokensCache cache = getInvalidTokensCache(request);
    return cache.add(token);
  }

  private InvalidTokensCache getInvalidTokensCache(HttpServletRequest request) {
    InvalidTokensCache cache = (InvalidTokensCache) request.getSession().getAttribute(SESSION_TOKEN_CACHE_KEY);
    if (cache == null) {
      cache = new InvalidTokensCache(INVALID_TOKENS_CACHE_SIZE);
      request.getSession().setAttribute(SESSION_TOKEN_CACHE_KEY, cache);
    }

    return cache;
  }

  private synchronized long generateToken()
  {
    _i++;
    if (_i < 0)
    {
      _i = 0;
    }

    return _i;
  }

  /**
   * Circular buffer of the most recently invalidated tokens.
   */
  protected class InvalidTokensCache
  {
    private long[] _invalidTokens;
    private short _lastIndex;

    protected InvalidTokensCache(short size)
    {
      _invalidTokens = new long[size];
      Arrays.fill(_invalidTokens, -1);
      _lastIndex = 0;
    }

    protected boolean add(long token)
    {
      if (contains(token)) {
        return false;
      }

      _lastIndex = (short) ((_lastIndex + 1) % _invalidTokens.length);
      _invalidTokens[_lastIndex] = token;
      return true;
    }

    protected boolean contains(long token)
    {
      short ptr = _lastIndex;
      do {
        if (_invalidTokens[ptr] == token) {
          return true;
        }
        ptr--;
        if (ptr < 0) {
          ptr = (short) (_invalidTokens.length - 1);
        }
      } while (ptr != _lastIndex);

      return false;
    }
  }

  
}
