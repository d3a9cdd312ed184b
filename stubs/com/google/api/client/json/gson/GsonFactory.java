// Stand-in for the Google HTTP client's Gson JSON factory (nothing is parsed with it here).
package com.google.api.client.json.gson;

import com.google.api.client.json.JsonFactory;

/**
 * Nothing here parses, while the real factory uses Gson.
 */
public class GsonFactory extends JsonFactory {
}
