/**
 * Gives this package's classes the Objective-C prefix SAIL under j2objc translation.
 */
@ObjectiveCName("SAIL")
package com.torneno.environments.core;

import com.google.j2objc.annotations.ObjectiveCName;
