package com.google.firebase.perf.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Stand-in for the performance-monitoring wrapper of Apache's HttpClient, which is not served
 * here: it hands the request on to the client itself and returns its response unchanged.
 */
public class FirebasePerfHttpClient
{
    public static HttpResponse execute(HttpClient client, HttpUriRequest request, HttpContext context) throws IOException
    {
        return client.execute(request, context);
    }
}
