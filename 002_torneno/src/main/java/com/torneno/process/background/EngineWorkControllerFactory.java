/*
 * A class with no fields or methods; EngineWorkSpringContextListener takes an instance in its
 * constructor.
 */
package com.torneno.process.background;

public class EngineWorkControllerFactory {
}
