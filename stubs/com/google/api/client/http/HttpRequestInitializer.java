// Stand-in for the Google HTTP client: the request initializer type Drive.Builder takes (GoogleAccountCredential is one).
package com.google.api.client.http;

/**
 * Declares no initialize method, unlike the real interface.
 */
public interface HttpRequestInitializer {
}
