package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.portable.ServiceMatch;

/**
 * Makes the ServiceMatch through which a top-level evaluation finds its services.
 */
public interface ServiceMatchGenerator {
  ServiceMatch newServiceMatch();
}
