package com.torneno.services;

/**
 * A service of which one instance serves every user: each call runs in the service context of
 * the user it is made for.
 */
public interface ContextSensitiveSingletonService {
}
