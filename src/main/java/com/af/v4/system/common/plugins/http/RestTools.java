/*
 * Static helper that posts a JSON object as text to a URL through one shared RestClient and
 * returns the reply body as a string.
 */
package com.af.v4.system.common.plugins.http;

import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;

public final class RestTools {

    private static final RestClient REST_CLIENT = RestClient.create();

    private RestTools() {
    }

    public static String post (String url, JSONObject body) {
        // retrieve() turns an error status into a thrown exception instead of returning its body.
        return REST_CLIENT.post().uri(url).contentType(MediaType.APPLICATION_JSON).body(body.toString())
                .retrieve().body(String.class);
    }
}
