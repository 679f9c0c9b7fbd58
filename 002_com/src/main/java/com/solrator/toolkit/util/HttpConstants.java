package com.solrator.toolkit.util;

/**
 * The HTTP handlers of the directory proxy (ProxyServer's ClientHandler and AttributeHandler).
 */
interface HttpConstants {
}
