/*
 * An empty interface implemented by CustomLandingPagesFacadeImpl; it declares no methods.
 */
package com.torneno.tempo.urlrewrite;

public interface CustomLandingPagesFacade {
}
