/*
 * Implements the detail view configuration provider over a record expression evaluator, a record
 * uri generator and a record binding provider factory, each given to the constructor and kept in a
 * final field.
 */
package com.torneno.record.ui;

import com.torneno.record.data.RecordBindingProviderFactory;

public class DetailViewCfgProviderImpl implements DetailViewCfgProvider {
  private final RecordExpressionEvaluator recordExpressionEvaluator;
  private final TempoUriGenerator tempoUriGenerator;
  private final RecordBindingProviderFactory recordBindingProviderFactory;

  public DetailViewCfgProviderImpl(RecordExpressionEvaluator recordExpressionEvaluator, TempoUriGenerator tempoUriGenerator, RecordBindingProviderFactory recordBindingProviderFactory) {
    this.recordExpressionEvaluator = recordExpressionEvaluator;
    this.tempoUriGenerator = tempoUriGenerator;
    this.recordBindingProviderFactory = recordBindingProviderFactory;
  }
}
