package com.torneno.content;

import com.torneno.common.LoadPropertiesSupport;

/**
 * The collaboration statistics engine's service as the server itself uses it.
 */
public interface ExtendedStatisticsService extends LoadPropertiesSupport {
}
