package com.brisalio.share;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Uploads the post's photo, with the title and the text as its description, after an OAuth 1.0a
 * login. A post without a photo or a title fails before anything is sent.
 */
public class FlickrProvider extends ShareUtil.OAuthProvider {
    public final static String NAME = "Flickr";

    // Settings: where the service answers, the key and secret it gave this app, and the page its
    // login ends on. For every run and test here they point at the stand-in sign-in and posting
    // service on this machine (stubs.OAuthService, its port set by the property autour.oauth_port).
    private static final String URL_SERVICE = "http://localhost:" + Integer.getInteger("autour.oauth_port", 8471) + "/flickr";
    private static final String CONSUMER_KEY = "autour-flickr-key";
    private static final String CONSUMER_SECRET = "5c02e9a7f1b3d864";
    private static final String URL_REDIRECT = URL_SERVICE + "/services/oauth/signed_in";

    /**
     * The answer's error, as in <err code="98" msg="Invalid auth token" />.
     */
    private static final Pattern PATTERN_ERROR = Pattern.compile("<err code=\"(\\d+)\" msg=\"([^\"]*)\"");
    private static final int ERROR_INVALID_TOKEN = 98;
    private static final int ERROR_NOT_LOGGED_IN = 99;

    public FlickrProvider(Activity activity) {
        super(activity, CONSUMER_KEY, CONSUMER_SECRET, URL_SERVICE + "/services/oauth/request_token", URL_SERVICE + "/services/oauth/authorize", URL_SERVICE + "/services/oauth/access_token", URL_REDIRECT);
    }

    @Override
    public IShareOperation operationPost(final String title, final String text, final Uri image) {
        return new ShareUtil.SignedPostOperation(context, oauth) {
            @Override
            protected HttpUriRequest createRequest() throws IOException {
                if (image == null) {
                    resultDescription = context.getResources().getString(R.string.SHARE_FLICKR_NO_PHOTO);
                    return null;
                } else if (title == null || title.length() == 0) {
                    resultDescription = context.getResources().getString(R.string.SHARE_FLICKR_NO_TITLE);
                    return null;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", title);
                params.put("description", text);
                // The service signs every field but the photo.
                HttpPost req = new HttpPost(URL_SERVICE + "/services/upload/");
                oauth.signRequest(req, params);
                putImage(HttpRequestTask.addPostParamsMultipart(req, params), "photo", image);
                return req;
            }

            @Override
            protected Status statusForResponse(HttpResponse response, String body) {
                // The service answers 200 to refusals too, with stat="fail" and the error.
                if (HttpRequestTask.isResponseSuccess(response) && body.contains("stat=\"ok\"")) {
                    return Status.SUCCESS;
                }
                Matcher matcher = PATTERN_ERROR.matcher(body);
                if (matcher.find()) {
                    int code = Integer.parseInt(matcher.group(1));
                    if (code == ERROR_INVALID_TOKEN || code == ERROR_NOT_LOGGED_IN) {
                        return Status.REAUTH;
                    }
                    resultDescription = matcher.group(2);
                }
                return Status.FAILURE;
            }
        };
    }
}
