/**
 * Sets the Objective-C name J2ObjC uses for this package.
 */
@ObjectiveCName("SAIL")
package com.torneno.core;

import com.google.j2objc.annotations.ObjectiveCName;
