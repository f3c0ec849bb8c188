package com.torneno.ap2.ns;

import com.torneno.common.LoadPropertiesSupport;

/**
 * The notifications email engine's service, which sends the notification emails.
 */
public interface SendEmailService extends LoadPropertiesSupport {
}
