package com.torneno.suiteapi.process.forms;

import java.util.HashMap;
import java.util.Locale;

/**
 * The forms of a node or of a process start, by locale.
 */
public class FormConfigMap extends HashMap<Locale, FormConfig> {

  private static final long serialVersionUID = 1L;
}
