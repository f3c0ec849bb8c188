/**
 * Gives the j2objc translator the Objective-C prefix for this package's classes.
 */
@ObjectiveCName("SAIL")
package com.torneno.core.expr.portable.ruleprovider;

import com.google.j2objc.annotations.ObjectiveCName;
