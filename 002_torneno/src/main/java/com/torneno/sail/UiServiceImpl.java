package com.torneno.sail;

import com.torneno.forms.LegacyFormService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;

public class UiServiceImpl implements UiService {
  private final ServiceContextProvider svcCtxProvider;
  private final TypeService typeService;
  private final LegacyFormService legacyFormService;
  private final UiStateSerializerFactory uiStateSerializerFactory;
  private final TransactionalEvaluator transactionalEvaluator;

  public UiServiceImpl(ServiceContextProvider svcCtxProvider, TypeService typeService, LegacyFormService legacyFormService, UiStateSerializerFactory uiStateSerializerFactory, TransactionalEvaluator transactionalEvaluator) {
    this.svcCtxProvider = svcCtxProvider;
    this.typeService = typeService;
    this.legacyFormService = legacyFormService;
    this.uiStateSerializerFactory = uiStateSerializerFactory;
    this.transactionalEvaluator = transactionalEvaluator;
  }
}
