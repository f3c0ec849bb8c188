package com.torneno.ag;

import com.torneno.services.ContextSensitiveSingletonService;

public interface ExtendedGroupService extends ContextSensitiveSingletonService {
}
