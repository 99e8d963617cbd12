/*
 * Sends one JSON body as a UTF-8 application/json POST through Apache HttpClient and returns the
 * raw response. The caller reads the status and the body.
 */
package com.dralatec.highway.net;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import java.io.IOException;

public class NetUtils {

    /**
     * POSTs the JSON object to the url and returns the server's response.
     */
    public static HttpResponse post(JSONObject postData, String url) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        StringEntity entity = new StringEntity(postData.toString(), "UTF-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);

        // A new DefaultHttpClient is created for each call, and network failures surface as
        // IOException.
        return new DefaultHttpClient().execute(httpPost);
    }
}
