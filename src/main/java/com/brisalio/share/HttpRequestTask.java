/*
 * Runs HTTP requests off the UI thread and hands each response body, parsed by a caller-supplied
 * handler, back on the UI thread. It also offers static helpers that attach query strings,
 * URL-encoded forms or multipart bodies to a request. makeRequest starts a RequestTask holding the
 * handler. doInBackground opens one AndroidHttpClient and, for each request in turn, executes it,
 * reads the body as UTF-8 and calls parseResponse. It then publishes a RequestResult, and
 * onProgressUpdate passes that to onRequestComplete on the UI thread. The client is closed once
 * all requests finish or an error escapes the loop.
 */
package com.brisalio.share;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class HttpRequestTask {
    /**
     * parseResponse is called on the background thread and onRequestComplete on the UI thread,
     * once per request; response is null if execution threw, and parsedResult is null if
     * execution, reading or parsing threw.
     */
    public interface ResponseHandler<Result> {
        public Result parseResponse(HttpUriRequest req, String responseBody) throws Exception;

        public void onRequestComplete(HttpUriRequest req, HttpResponse response, Result parsedResult);
    }

    /**
     * Carries one request's outcome from the background thread to onProgressUpdate through
     * publishProgress.
     */
    private static class RequestResult<Result> {
        public HttpUriRequest req;
        public HttpResponse response;
        public Result result;

        public RequestResult(HttpUriRequest req, HttpResponse response, Result result) {
            this.req = req;
            this.response = response;
            this.result = result;
        }
    }

    private static class RequestTask<Result> extends AsyncTask<HttpUriRequest, RequestResult<Result>, Boolean> {
        private ResponseHandler<Result> handler;
        private HttpUriRequest[] reqs;
        private AndroidHttpClient http;

        public RequestTask(ResponseHandler<Result> handler) {
            this.handler = handler;
        }

        @Override
        protected Boolean doInBackground(HttpUriRequest... reqs) {
            this.reqs = reqs;
            try {
                // A fresh client is created per task run and released in the finally block, so it
                // never outlives doInBackground.
                this.http = AndroidHttpClient.newInstance("Tristan Android");
                // With authentication handling turned off, the client does not answer
                // authentication challenges itself, so the challenge response is returned to the
                // handler like any other.
                this.http.getParams().setBooleanParameter("http.protocol.handle-authentication", false);

                for( HttpUriRequest req : reqs ) {
                    HttpResponse response = null;
                    Result result = null;
                    // Failures are caught per request, so one failing request still leaves the
                    // remaining requests to run and still publishes a result.
                    try {
                        log("requesting " + req.getMethod() + " " + req.getURI());
                        HttpResponse res = this.http.execute(req);
                        // Stored before the body is read, so the handler still sees the status
                        // line when reading or parsing fails afterwards.
                        response = res;

                        log("fetching response " + req.getMethod() + " " + req.getURI());
                        InputStreamReader in = new InputStreamReader(res.getEntity().getContent(), "UTF-8");
                        String responseString;
                        try {
                            // Reads in 8192-char chunks until read returns -1; a 20000-char body
                            // takes reads of 8192, 8192 and 3616, then ends.
                            char[] buffer = new char[8192];
                            StringBuilder sb = new StringBuilder();
                            while(true) {
                                int charsRead = in.read(buffer, 0, buffer.length);
                                if( charsRead < 0 ) {
                                    break;
                                }
                                sb.append(buffer, 0, charsRead);
                            }
                            responseString = sb.toString();
                        } finally {
                            // Closing in finally releases the stream even when a read throws; a
                            // failed close is only logged.
                            try {
                                in.close();
                            } catch(IOException e) {
                                log("got an ioexception on close!?");
                            }
                        }

                        log("parsing " + req.getMethod() + " " + req.getURI());
                        result = this.handler.parseResponse(req, responseString);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    // Publish progress even if parsing or request failed.
                    this.publishProgress(new RequestResult<Result>(req, response, result));
                }
                log("done");
            } finally {
                if( this.http != null ) {
                    this.http.close();
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(RequestResult<Result>... results) {
            for( RequestResult<Result> result : results ) {
                log("calling handler " + result.req.getMethod() + " " + result.req.getURI());
                this.handler.onRequestComplete(result.req, result.response, result.result);
            }
        }
    }

    private static void log(String val) {
        Log.i("httprequest", val);
    }

    public static <Result> void makeRequest(HttpUriRequest req, ResponseHandler<Result> handler) {
        new RequestTask<Result>(handler).execute(req);
    }

    /**
     * Null means the request never got a response; only 2xx codes count as success, so 204 gives
     * true and 301 or 404 give false.
     */
    public static boolean isResponseSuccess(HttpResponse response) {
        if( response != null ) {
            int status = response.getStatusLine().getStatusCode();
            return (status >= 200 && status < 300);
        } else {
            return false;
        }
    }

    public static void addGetParams(HttpRequestBase req, Map<String, String> queryParams) {
        StringBuilder sbQuery = new StringBuilder();
        for( Entry<String, String> kv : queryParams.entrySet() ) {
            if( sbQuery.length() > 0 ) {
                sbQuery.append("&");
            } else {
                sbQuery.append("?");
            }

            sbQuery.append(URLEncoder.encode(kv.getKey()));
            sbQuery.append("=");
            sbQuery.append(URLEncoder.encode(kv.getValue()));
        }
        try {
            // If the combined text is not a valid URI, the request keeps its previous URI.
            URI uriNew = new URI(req.getURI().toString() + sbQuery);
            req.setURI(uriNew);
        } catch(URISyntaxException e) {
            // getURI gives us an invalid url?
            // This should never happen...
            assert(false);
            e.printStackTrace();
        }
    }

    /**
     * Sets a UTF-8 application/x-www-form-urlencoded body built from the map and returns it; the
     * return is null and the body left unset if the encoding is rejected.
     */
    public static UrlEncodedFormEntity addPostParamsURLEncoded(HttpEntityEnclosingRequest req, Map<String, String> queryParams) {
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        for( Entry<String, String> kv : queryParams.entrySet() ) {
            params.add(new BasicNameValuePair(kv.getKey(), kv.getValue()));
        }
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            req.setEntity(entity);
        } catch(UnsupportedEncodingException e) {
            // We used UTF-8... the encoding should always be supported?
            assert(false);
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Each map value becomes a UTF-8 text part under its key; a value whose encoding fails is
     * skipped, and the entity is attached even when the map is empty.
     */
    public static MultipartEntity addPostParamsMultipart(HttpEntityEnclosingRequest req, Map<String, String> queryParams) {
        MultipartEntity entity = new MultipartEntity();
        for( Entry<String, String> kv : queryParams.entrySet() ) {
            try {
                entity.putEntity(kv.getKey(), new StringEntity(kv.getValue(), HTTP.UTF_8));
            } catch(UnsupportedEncodingException e) {
                // We used UTF-8... the encoding should always be supported?
                assert(false);
                e.printStackTrace();
            }
        }
        req.setEntity(entity);
        return entity;
    }
}
