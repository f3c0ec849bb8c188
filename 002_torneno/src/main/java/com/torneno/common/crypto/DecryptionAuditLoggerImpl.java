/*
 * Records each decryption attempt as one info entry on a dedicated audit logger, giving the
 * current user, the action, the outcome and a caller-supplied context. The nested layout names the
 * CSV columns in the same order as the logged values, with Timestamp first.
 */
package com.torneno.common.crypto;

import com.torneno.common.logging.CsvLayout;
import com.torneno.services.spring.ServiceContextProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Default implementation for logging access to security-related data.
 *
 */
public class DecryptionAuditLoggerImpl implements DecryptionAuditLogger {

  private static final Logger DAL_LOG = Logger.getLogger("com.appian.audit.decryption");
  private static final String TIMESTAMP = "Timestamp";
  private static final String USERNAME = "Username";
  private static final String ACTION = "Action";
  private static final String SUCCESS = "Success";
  private static final String CONTEXT = "Context";
  private static final List<String> FIELD_NAMES = ImmutableList.of(TIMESTAMP, USERNAME, ACTION, SUCCESS, CONTEXT);
  private ServiceContextProvider serviceContext;

  public DecryptionAuditLoggerImpl(ServiceContextProvider svcCtxProvider) {
    this.serviceContext = svcCtxProvider;
  }

  /**
   * @see com.torneno.common.crypto.DecryptionAuditLogger#logDecryptionEvent(boolean, String)
   */
  @Override
  public void logDecryptionEvent(boolean success, String context) {
    // Values follow FIELD_NAMES without Timestamp; the user name is read from the service context
    // at call time, so it reflects whoever runs the decryption.
    List<Serializable> data = Lists.<Serializable>newArrayList(//
        serviceContext.get().getName(),  //Username
        Actions.Decrypt.name(), //Action
        success, //Success
        context //Context
    );
    DAL_LOG.info(data);
  }

  @SuppressWarnings("unused")
  public static class DecryptionAuditLoggerCsvLayout extends CsvLayout {
    public DecryptionAuditLoggerCsvLayout() {
      super();
      // FIELD_NAMES lists Timestamp first but the logged list lacks it, so the layout is also told
      // to add the timestamp.
      setColumnNamesList(FIELD_NAMES);
      setAddTimestamp(true);
    }
  }
}
