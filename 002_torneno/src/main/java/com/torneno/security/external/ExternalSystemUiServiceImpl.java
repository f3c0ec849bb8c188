/*
 * Implements ExternalSystemUiService around three collaborators that are injected through its
 * constructor and kept in final fields.
 */
package com.torneno.security.external;

import com.torneno.record.ui.TempoUriGenerator;
import com.torneno.sail.UiService;
import com.torneno.suiteapi.type.TypeService;

public class ExternalSystemUiServiceImpl implements ExternalSystemUiService {
  private final TempoUriGenerator tempoUriGenerator;
  private final UiService uiService;
  private final TypeService typeService;

  /**
   * All three references are stored as passed, and none is checked for null.
   */
  public ExternalSystemUiServiceImpl(TempoUriGenerator tempoUriGenerator, UiService uiService, TypeService typeService) {
    this.tempoUriGenerator = tempoUriGenerator;
    this.uiService = uiService;
    this.typeService = typeService;
  }
}
