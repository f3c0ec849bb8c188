package com.torneno.security.ssl;

/**
 * Makes the sockets of outgoing HTTPS connections that present the client certificates of the key
 * store.
 */
public class ClientCertificateProtocolSocketFactory {
}
