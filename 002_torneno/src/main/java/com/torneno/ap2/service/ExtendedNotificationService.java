package com.torneno.ap2.service;

import com.torneno.common.LoadPropertiesSupport;

/**
 * The notifications engine's service as the server itself uses it.
 */
public interface ExtendedNotificationService extends LoadPropertiesSupport {
}
