package com.torneno.type.cdt;

/**
 * The system type WebApiDto: the definition of a web API.
 */
public class WebApiDto {
}
