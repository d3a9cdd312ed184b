// Stand-in for the Google HTTP client: the JSON factory type Drive.Builder takes (nothing is parsed with it here).
package com.google.api.client.json;

/**
 * Has no parser or generator methods, unlike the real class.
 */
public abstract class JsonFactory {
}
