/**
 * Gives this package's types the Objective-C name prefix SAIL under j2objc.
 */
@ObjectiveCName("SAIL")
package com.torneno.core.expr.portable.environment;

import com.google.j2objc.annotations.ObjectiveCName;
