package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.expr.server.environment.StartProcessLinkCacheAttributes;
import com.torneno.expr.server.environment.StatefulUiCacheAccessor;

import java.util.Collections;
import java.util.Set;

/**
 * Extracts the Process Parameters Map and Message values and adds them to the cache.
 * If they cannot be cached, the record's fallback link is returned instead.
 */
public class StartProcessLinkValidator extends Validator {

  private final StatefulUiCacheAccessor statefulUiCacheAccessor;

  public StartProcessLinkValidator(final StatefulUiCacheAccessor statefulUiCacheAccessor) {
    this.statefulUiCacheAccessor = statefulUiCacheAccessor;
  }

  private Integer processParametersIndex = null;
  private Integer bannerMessageIndex = null;

  @Override
  protected Record validate(Record recordValue, final AppianScriptContext context) {
    Object processParameters = recordValue.get("processParameters");
    Object bannerMessage = recordValue.get("bannerMessage");
    // The user name is cached alongside the parameters, so the entry records who built the link.
    String userName = context.getServiceContext().getName();

    /**
     * Insert the data into the bindings, which are cached under the record's cacheKey.
     * The lengthy processParameters and bannerMessage values are then stripped off server-side.
     */
    AppianBindings bindings = new AppianBindings();
    // Keys are the enum constant names. Readers of the cache entry must use the same names.
    bindings.set(StartProcessLinkCacheAttributes.PROCESS_PARAMETERS.name(), processParameters);
    bindings.set(StartProcessLinkCacheAttributes.BANNER_MESSAGE.name(), bannerMessage);
    bindings.set(StartProcessLinkCacheAttributes.USER_NAME.name(), userName);

    String cacheKey = (String)recordValue.get("cacheKey");
    // Without a cacheKey nothing is cached, but the two fields are still cleared below.
    if (cacheKey != null) {
      try {
        // Any failure returns the fallback link record in place of this one, so the unstripped
        // record is never returned.
        statefulUiCacheAccessor.addCacheEntry(cacheKey, bindings);
      } catch (Exception e) {
        // The processParameters / message could not be cached, use the fallback link
        return (Record)recordValue.get("fallbackLink");
      }
    }

    // Null out processParameters value else it will end up being passed to the client.
    Session session = context.getSession();
    // One NULL value serves for both fields. The record returned by set is kept each time, so it
    // must be reassigned.
    Value nullValue = Type.NULL.valueOf(null);
    recordValue = recordValue.set(session, "processParameters", nullValue);
    recordValue = recordValue.set(session, "bannerMessage", nullValue);

    return recordValue;
  }

  // Get the index for processParameters lazily.
  private int getProcessParametersIndex(final Record r) {
    if (processParametersIndex == null) {
      processParametersIndex = r.getIndex("processParameters");
    }
    return processParametersIndex;
  }

  // Get the index for bannerMessage lazily.
  private int getBannerMessageIndex(final Record r) {
    if (bannerMessageIndex == null) {
      bannerMessageIndex = r.getIndex("bannerMessage");
    }
    return bannerMessageIndex;
  }


  @Override
  public Set<String> getComponentNames() {
    return Collections.singleton("StartProcessLink");
  }
}
