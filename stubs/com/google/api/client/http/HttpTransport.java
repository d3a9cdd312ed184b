// Stand-in for the Google HTTP client: the transport type Drive.Builder takes (nothing is sent over it here).
package com.google.api.client.http;

/**
 * Has no request-building methods, unlike the real class.
 */
public abstract class HttpTransport {
}
