package com.torneno.process;

import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.framework.AppianSmartService;

/**
 * A smart service brought by a plug-in: its module key, its class and its schema.
 */
public interface SmartServiceProvider {

  /**
   * The plug-in key and the module key, as "pluginKey:moduleKey".
   */
  String getCompleteKey();

  Class<? extends AppianSmartService> getActivityClass() throws ClassNotFoundException;

  ActivityClassSchema getActivityClassSchema();
}
