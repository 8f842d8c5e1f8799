package com.brisalio.share;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts status updates, with an optional photo, after an OAuth 1.0a login. The login's tokens are
 * kept in the share preferences.
 */
public class TwitterProvider extends ShareUtil.OAuthProvider implements ICharacterCountingShareProvider {
    public final static String NAME = "Twitter";

    // Settings: where the service answers, the key and secret it gave this app, and the page its
    // login ends on. For every run and test here they point at the stand-in sign-in and posting
    // service on this machine (stubs.OAuthService, its port set by the property autour.oauth_port).
    private static final String URL_SERVICE = "http://localhost:" + Integer.getInteger("autour.oauth_port", 8471) + "/twitter";
    private static final String CONSUMER_KEY = "autour-twitter-key";
    private static final String CONSUMER_SECRET = "b7e4c1d0a95f3e28";
    private static final String URL_REDIRECT = URL_SERVICE + "/oauth/signed_in";

    private static final int CHARACTER_LIMIT = 140;
    /**
     * The link to an attached photo counts against the limit.
     */
    private static final int CHARACTERS_PER_IMAGE = 23;
    private static final int ERROR_TOO_LONG = 186;
    private static final int ERROR_DUPLICATE = 187;

    public TwitterProvider(Activity activity) {
        super(activity, CONSUMER_KEY, CONSUMER_SECRET, URL_SERVICE + "/oauth/request_token", URL_SERVICE + "/oauth/authorize", URL_SERVICE + "/oauth/access_token", URL_REDIRECT);
    }

    @Override
    public int getCharacterLimit() {
        return CHARACTER_LIMIT;
    }

    @Override
    public int getCharacterCount(String text, boolean withImage) {
        return text.codePointCount(0, text.length()) + (withImage ? CHARACTERS_PER_IMAGE : 0);
    }

    @Override
    public IShareOperation operationPost(String title, final String text, final Uri image) {
        return new ShareUtil.SignedPostOperation(context, oauth) {
            @Override
            protected HttpUriRequest createRequest() throws IOException {
                Map<String, String> params = new HashMap<String, String>();
                params.put("status", text);
                HttpPost req;
                if (image == null) {
                    req = new HttpPost(URL_SERVICE + "/1.1/statuses/update.json");
                    oauth.signRequest(req, params);
                    HttpRequestTask.addPostParamsURLEncoded(req, params);
                } else {
                    // The service signs none of a multipart post's fields.
                    req = new HttpPost(URL_SERVICE + "/1.1/statuses/update_with_media.json");
                    oauth.signRequest(req, new HashMap<String, String>());
                    putImage(HttpRequestTask.addPostParamsMultipart(req, params), "media[]", image);
                }
                return req;
            }

            @Override
            protected Status statusForResponse(HttpResponse response, String body) {
                if (HttpRequestTask.isResponseSuccess(response)) {
                    return Status.SUCCESS;
                } else if (response.getStatusLine().getStatusCode() == 401) {
                    return Status.REAUTH;
                }
                try {
                    JSONObject error = new JSONObject(body).getJSONArray("errors").getJSONObject(0);
                    int code = error.getInt("code");
                    if (code == ERROR_TOO_LONG) {
                        resultDescription = context.getResources().getString(R.string.SHARE_ERROR_TWITTER_TOO_LONG);
                    } else if (code == ERROR_DUPLICATE) {
                        resultDescription = context.getResources().getString(R.string.SHARE_ERROR_TWITTER_DUPLICATE_POST);
                    } else {
                        resultDescription = error.getString("message");
                    }
                } catch (JSONException e) {
                }
                return Status.FAILURE;
            }
        };
    }
}
