package com.torneno.ag.security;

/**
 * Makes salts with the SHA1PRNG random number generator.
 */
public class Sha1PrngSaltGenerator {
}
