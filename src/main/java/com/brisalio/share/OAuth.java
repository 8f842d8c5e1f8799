/*
 * Runs an OAuth 1.0 three-legged login and signs HTTP requests with HMAC-SHA1. login creates a
 * LoginStateMachine that posts a signed request-token call and shows a WebView on the user-auth
 * page through the LoginHandler. It then watches for navigation to urlRedirect, posts a signed
 * access-token call and stores the resulting token pair in the fields and, if given, in
 * SharedPreferences. The outer fields access_token, token_secret and login are read and written
 * both by the outer methods and by the state machine. After login, the public signRequest signs
 * API requests with the stored pair.
 */
package com.brisalio.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class OAuth {

    /**
     * Callbacks from the state machine: it supplies the WebView's context, attaches and detaches
     * the view, and hears the outcome. At most one of succeeded or failed fires per login, because
     * both paths first move the state to a terminal value that signalFailure ignores.
     */
    public interface LoginHandler {
        public Context getOAuthWebViewContext();
        public void onOAuthShowWebView(OAuth oauth, WebView webView);
        public void onOAuthRemoveWebView(OAuth oauth, WebView webView);
        public void onOAuthLoginSucceeded(OAuth oauth, Map<String, String> result);
        public void onOAuthLoginFailed(OAuth oauth, HttpResponse response, Map<String, String> result);
    }
    
    /**
     * Returned by login as a cancel handle; cancel goes through the failure path, so the handler
     * receives onOAuthLoginFailed with a null response and null params unless the login had
     * already finished.
     */
    public interface LoginObject {
    	public void cancel();
    }

    /**
     * Created on the first genNonce call and shared by every instance.
     */
    private static SecureRandom random = null;

    private static void log(String val) {
    }

    /**
     * Also suffixes both preference keys, so several consumers can keep their tokens in one
     * SharedPreferences without clashing.
     */
    private String consumer_key;
    private String consumer_secret;
    /**
     * Non-null only after a successful login or when restored from preferences.
     */
    private String access_token;
    /**
     * During login this briefly holds the request-token secret, and afterwards the access-token
     * secret; signLoginRequest uses whichever is present.
     */
    private String token_secret;
    /**
     * CookieManager policy applied while the login WebView exists; the previous policy is saved
     * and restored by hideWebView.
     */
    private boolean mustAcceptCookies;

    private SharedPreferences pref;
    
    /**
     * The running state machine, or null; while non-null, login refuses to start another, and
     * onCompletion clears it.
     */
    private LoginStateMachine login;

    public OAuth(String consumer_key, String consumer_secret, SharedPreferences pref) {

        this.consumer_key = consumer_key;
        this.consumer_secret = consumer_secret;

        this.pref = pref;
        
        login = null;
        
        this.mustAcceptCookies = false;

        // Restoring the pair here makes areLoginTokensAvailable true for a consumer that logged in
        // earlier, so login then returns null without showing anything.
        if (pref != null) {
            access_token = pref.getString(keyAccessToken(), null);
            token_secret = pref.getString(keyTokenSecret(), null);
        } else {
            access_token = token_secret = null;
        }
    }

    private String keyAccessToken() {
        return "access_token_"+consumer_key;
    }

    private String keyTokenSecret() {
        return "token_secret_"+consumer_key;
    }
    
    public void setCookiePolicy(boolean acceptCookies){
    	this.mustAcceptCookies = acceptCookies;
    }

    /**
     * Returns null and starts nothing if a login is already running or both tokens are present;
     * otherwise returns the new machine so the caller can cancel it.
     */
    public synchronized LoginObject login(String urlRequestToken, String urlUserAuth, String urlAccessToken, String urlRedirect, LoginHandler handler) {
        
    	LoginObject ret = null;
    	
        if (login == null && !areLoginTokensAvailable()) {            
	        // Obtain a request token, then show the WebView for user authentication.
            login = new LoginStateMachine(urlRequestToken, urlUserAuth, urlAccessToken, urlRedirect, handler);
            login.start();
            ret = login;
        }
        
        return ret;
    }
    
    /**
     * Cancelling first runs onCompletion(false) on any running login, which drops the token
     * fields; the preference entries are then removed as well.
     */
    public void logout() {

    	cancelLogin();
    	
    	synchronized (this) {
        access_token = token_secret = null;

        if (pref != null) {
            pref.edit().remove(keyAccessToken()).remove(keyTokenSecret()).commit();
        }
    	}
    }

    /**
     * Reads login under the OAuth lock but calls cancel outside it. Returns true whenever a
     * machine was still registered, which holds until it reaches onCompletion.
     */
    public boolean cancelLogin() {

        boolean canceled = false;
        LoginStateMachine running;
        synchronized (this) {
            running = login;
        }
        
        if (running != null) {
        	
        	running.cancel();

        	canceled = true;
        }
        
        return canceled;
    }
    
    public synchronized boolean areLoginTokensAvailable() {
        return access_token != null && token_secret != null;
    }


    /**
     * Turns a form-encoded body into a map: "oauth_token=ab&oauth_token_secret=cd" gives
     * {oauth_token=ab, oauth_token_secret=cd}. Keys and values are URL-decoded as UTF-8, and a
     * repeated key keeps its last value.
     */
    public abstract class OAuthParamsResponseHandler implements HttpRequestTask.ResponseHandler<Map<String, String>> {
        @Override
        public Map<String, String> parseResponse(HttpUriRequest req, String response) throws Exception{
            String params[] = response.split("&");
            HashMap<String, String> result = new HashMap<String, String>();

            for (String param : params) {
                int indexEquals = param.indexOf('=');
                String key = param.substring(0, indexEquals);
                String val = param.substring(indexEquals+1);
                result.put(URLDecoder.decode(key,"UTF-8"), URLDecoder.decode(val,"UTF-8"));
            }

            return result;
        }
    }

    /**
     * LOGGED_IN and FAILED are terminal: signalFailure ignores both, and start acts only from
     * START.
     */
    private enum LoginState {
        START,
        WAITING_FOR_REQUEST_TOKEN,
        WAITING_FOR_USER_AUTH,
        WAITING_FOR_ACCESS_TOKEN,
        LOGGED_IN,
        FAILED
    }

    /**
     * Serves as the response handler for both token POSTs and as the caller's cancel handle; its
     * public methods synchronize on the machine itself.
     */
    private class LoginStateMachine 
    	extends OAuth.OAuthParamsResponseHandler 
    	implements OAuth.LoginObject {
    	
        public LoginHandler handler;
        public LoginState state;
        public WebView webView;
        public boolean webViewVisible;
        /**
         * CookieManager setting captured when the WebView is created, written back by hideWebView.
         */
        public boolean wereCookiesEnabled;

        public String urlRequestToken;
        public String urlUserAuth;
        public String urlAccessToken;
        public String urlRedirect;
        
        /**
         * Temporary token from the first POST; the redirect must echo it back before the
         * access-token call is made.
         */
        public String request_token;

        public LoginStateMachine(String urlRequestToken, String urlUserAuth, String urlAccessToken, String urlRedirect, LoginHandler handler) {
            
            this.urlRequestToken = urlRequestToken;
            this.urlUserAuth = urlUserAuth;
            this.urlAccessToken = urlAccessToken;
            this.urlRedirect = urlRedirect;
            
            this.request_token = null;
            
            this.handler = handler;
            this.state = LoginState.START;
            this.webView = null;
        }
        
        public synchronized void cancel() {

        	signalFailure();
        }
        
        /**
         * Acts only in START, so a second call sends nothing. The request-token POST carries
         * oauth_callback and is signed with consumer_secret plus "&" plus token_secret, if any.
         */
        public synchronized void start() {
        	
            switch (state) {

                case START: {
		            Map<String, String> queryParams = new HashMap<String, String>();
		            queryParams.put("oauth_callback", urlRedirect);
		
		            HttpRequestBase req = signLoginRequest(new HttpPost(urlRequestToken), queryParams);
		            // The state changes before the request is issued, so onRequestComplete finds
		            // WAITING_FOR_REQUEST_TOKEN whenever it runs.
		            state = LoginState.WAITING_FOR_REQUEST_TOKEN;
		            HttpRequestTask.makeRequest(req, this);
                	break;
                }
                
                default:
                	break;
            }
        }

	    @Override
	    public synchronized void onRequestComplete(HttpUriRequest req, HttpResponse response, Map<String, String> result) {

	        // Both a non-success HTTP status and a null parse result count as failure; the switch
	        // can then only add more failure cases.
	        boolean failed = !HttpRequestTask.isResponseSuccess(response) || result==null;

	        OAuth.log("handler called "+state+" "+req.getMethod()+" "+req.getURI());

	        if (!failed) {
	            switch (state) {
	                case WAITING_FOR_REQUEST_TOKEN:
	                    if (result.containsKey("oauth_token_secret") && result.containsKey("oauth_token")) {
	                        // The request-token secret goes into the outer token_secret, so
	                        // signLoginRequest for the access-token POST uses the key
	                        // consumer_secret&requestSecret.
	                        token_secret = result.get("oauth_token_secret");
	                        request_token = result.get("oauth_token");

	                        // Show WebView
	                        webView = new WebView(handler.getOAuthWebViewContext());
	                        
	                        CookieManager cm = CookieManager.getInstance();
	        	            wereCookiesEnabled = cm.acceptCookie();
	        	            // The policy is swapped only for the life of this WebView; hideWebView
	        	            // puts the saved value back.
	        	            cm.setAcceptCookie(mustAcceptCookies);
	        	            
	                        webView.setWebViewClient(new OAuthViewClient());
	                        webView.getSettings().setJavaScriptEnabled(true);
	                        // Resetting the flag lets showWebView attach the view; it stays
	                        // invisible until onPageFinished.
	                        webViewVisible = false;
	                        // The page address is urlUserAuth followed by "?oauth_token=" and the
	                        // URL-encoded request token.
	                        webView.loadUrl(urlUserAuth+ "?oauth_token="+URLEncoder.encode(request_token));
	                        showWebView();

	                        state = LoginState.WAITING_FOR_USER_AUTH;
	                    }
	                    else {
	                        failed = true;
	                    }
	                    break;
	                case WAITING_FOR_ACCESS_TOKEN:
	                    if (result.containsKey("oauth_token") && result.containsKey("oauth_token_secret")) {
	                        token_secret = result.get("oauth_token_secret");
	                        access_token = result.get("oauth_token");
	                        if (pref != null) {
	                            // Stored under the consumer-keyed names, so a later OAuth built
	                            // with the same consumer key restores them in its constructor.
	                            pref.edit().putString(keyAccessToken(), access_token).putString(keyTokenSecret(), token_secret).commit();
	                        }
                            // LOGGED_IN is set before the success callback, so a cancel made from
                            // inside that callback is ignored by signalFailure.
                            state = LoginState.LOGGED_IN;
	                        handler.onOAuthLoginSucceeded(OAuth.this, result);

	                        // Clears login so another login can run, and keeps the new tokens.
	                        onCompletion(true);
	                    }
	                    else {
	                        failed = true;
	                    }
	                    break;
	                // Responses in any other state count as failure; if the state is already
	                // FAILED, as after a cancel, signalFailure does nothing.
	                default: {
	                    failed = true;
	                    break;
	                }
	            }
	        }

	        if (failed) {
	            OAuth.log("failed handling "+state+" "+req.getMethod()+" "+req.getURI()+result);
	            signalFailure(response, result);
	        } else {
	            OAuth.log("succeeded handling "+state+" "+req.getMethod()+" "+req.getURI());
	        }
	    }

	    /**
	     * Called by OAuthViewClient when navigation reaches urlRedirect. It proceeds only if the
	     * redirect's oauth_token equals request_token and an oauth_verifier is present. It then
	     * posts both to urlAccessToken, signed with the request-token secret.
	     */
	    public synchronized void onWebViewLoginComplete(Uri uri) {

	        if (state != LoginState.WAITING_FOR_USER_AUTH) {
	            assert (false);
	            
	            signalFailure();
	        }
	        else {
		
		        String token = uri.getQueryParameter("oauth_token");
		        String verifier = uri.getQueryParameter("oauth_verifier");
		
		        if (token != null && token.equals(request_token) && verifier != null) {
		            Map<String, String> params = new HashMap<String, String>();
		            params.put("oauth_verifier", verifier);
		            params.put("oauth_token", request_token);
		
		            HttpRequestBase req = signLoginRequest(new HttpPost(urlAccessToken), params);
		
		            // State moves before the request is issued, for the same reason as in start.
		            state = LoginState.WAITING_FOR_ACCESS_TOKEN;
		            HttpRequestTask.makeRequest(req, this);
		            // Hides the view once the verifier is in hand, which also restores the cookie
		            // policy.
		            hideWebView();
		        }
		        else {
		            OAuth.log("got invalid result " + uri.getQuery());
		            Map<String, String> params = null;
		
		            // An explicit oauth_problem wins; otherwise a "denied" parameter becomes
		            // "permission_denied", which OAuthLoginOperation reports as CANCELLED. With
		            // neither, params stay null and the failure carries no reason.
		            String problem = uri.getQueryParameter("oauth_problem");
		            // Handle the case where user denies app
		            if (problem == null && uri.getQueryParameter("denied") !=null) {
		                problem = "permission_denied";
		            }
		
		            if (problem != null) {
		                params = new HashMap<String, String>(1);
		                params.put("oauth_problem", problem);
		            }
		            signalFailure(null, params);
		        }
	        }
	    }

        private void signalFailure(){

        	signalFailure(null, null);
        }
        
        /**
         * Runs once per login: FAILED is set first, so re-entrant calls from the handler return at
         * once. The view is removed before the handler is told. onCompletion(false) then clears
         * login and both tokens.
         */
        private void signalFailure(HttpResponse response, Map<String, String> params){

	        if (state != LoginState.FAILED && state != LoginState.LOGGED_IN){

	        	state = LoginState.FAILED;
	
	            hideWebView();
                handler.onOAuthLoginFailed(OAuth.this, response, params);
                onCompletion(false);
	        }
        }
        
        /**
         * Locks the outer object because login and the tokens belong to it. On failure it also
         * wipes the request-token secret held in token_secret.
         */
        private void onCompletion(boolean success){

        	synchronized (OAuth.this){
        		
        		login = null;
        		if (!success){

        			access_token = token_secret = null;
        		}
        	}
        }
        
        /**
         * The view is made INVISIBLE before the handler attaches it, so nothing shows until
         * onPageFinished makes it VISIBLE.
         */
        private void showWebView () {
            if (webView != null && !webViewVisible) {
                webView.setVisibility(View.INVISIBLE);
                handler.onOAuthShowWebView(OAuth.this, webView);
                webView.requestFocus(View.FOCUS_DOWN);
                webViewVisible=true;
            }
        }

        /**
         * The handler is told to remove the view only if it was shown. Nulling webView makes later
         * callbacks from the old view fail the webView == view checks.
         */
        private void hideWebView() {
            if (webView != null) {
                if (webViewVisible) {
                    handler.onOAuthRemoveWebView(OAuth.this, webView);
                }

	            CookieManager cm = CookieManager.getInstance();
	            cm.setAcceptCookie(wereCookiesEnabled);

                webView = null;
                webViewVisible = false;
            }
        }

        private class OAuthViewClient extends WebViewClient {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                Uri uriToStop = Uri.parse(urlRedirect);
                // Compares host case-insensitively and path exactly; scheme and query are not
                // compared, so any query the provider appends still matches.
                if (uri.getHost().equalsIgnoreCase(uriToStop.getHost()) && uri.getPath().equals(uriToStop.getPath()))
                    onWebViewLoginComplete(uri);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Ignores pages from a view that hideWebView has already released.
                if (webView == view) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            /**
             * A load error in the view still shown ends the whole login.
             */
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (webView == view) {
                    signalFailure();
                }
            }
        }
    }

    // -------- Utilities ----------
    public static long timestamp() {
        // Whole seconds since the Unix epoch, as used by oauth_timestamp.
        return System.currentTimeMillis()/1000;
    }

    /**
     * 42 random bytes encode to exactly 56 Base64 characters with no padding, since 42 is a
     * multiple of 3.
     */
    public static String genNonce() {
        if (random == null) {
            random = new SecureRandom();
        }

        byte bytes[] = new byte[42];
        random.nextBytes(bytes);

        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    // "hmac-sha1"
    public static byte[] hmac_sha1(String value, String key) {
        // Stays null if the Mac cannot be created or initialised. Key and value are converted with
        // the platform default charset.
        byte[] data = null;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            javax.crypto.spec.SecretKeySpec secret = new javax.crypto.spec.SecretKeySpec(key.getBytes(), "HmacSHA1");
            mac.init(secret);
            data = mac.doFinal(value.getBytes());
        }
        catch (Exception e) {
            assert (false);
        }
        return data;
    }


    /**
     * Works on a copy, so the caller's map is unchanged. Each call adds a fresh nonce and
     * timestamp, so every signing produces a new signature.
     */
    private Map<String, String> addOauthQueryParams(Map<String, String> queryParamsOld) {
        HashMap<String,String> queryParams = new HashMap<String, String>(queryParamsOld);
        queryParams.put("oauth_consumer_key", consumer_key);
    queryParams.put("oauth_nonce", genNonce());
        queryParams.put("oauth_signature_method", "HMAC-SHA1");
        queryParams.put("oauth_timestamp", timestamp()+"");
        queryParams.put("oauth_version", "1.0");
        return queryParams;
    }

    protected String urlencode(String st) {
        // OAuth signs RFC 3986 percent-encoding: Uri.encode would leave !*'() as they are.
        return Uri.encode(st).replace("!", "%21").replace("*", "%2A").replace("'", "%27").replace("(", "%28").replace(")", "%29");
    }

    /**
     * Login-time key: with secret "cs" and no token secret the key is "cs&", and after the request
     * token it is "cs&rs". No oauth_token is added here, so the access-token step passes it in
     * params.
     */
    public HttpRequestBase signLoginRequest(HttpRequestBase req, Map<String, String> queryParams) {
        String key = consumer_secret+ "&";
        if (token_secret != null) {
            key += token_secret;
        } 
        signRequest(req, addOauthQueryParams(queryParams), key);
        return req;
    }

    /**
     * For API calls after login: adds oauth_token from access_token and signs with
     * consumer_secret&token_secret.
     */
    public HttpRequestBase signRequest(HttpRequestBase req, Map<String, String> queryParamsOld) {
        assert (access_token != null);
        Map<String, String> queryParams = addOauthQueryParams(queryParamsOld);
        queryParams.put("oauth_token", access_token);

        signRequest(req, queryParams, consumer_secret+ "&" + token_secret);
        return req;
    }

    private void signRequest(HttpRequestBase req, Map<String, String> queryParams, String signingKey) {

        // The URI must carry no query, because the base string uses the URI as given and only the
        // map's parameters.
        assert (req.getURI().getQuery() == null);

        StringBuilder sbParams = new StringBuilder();
        // TreeSet sorts the keys, as the signature base string requires: params {b=2, a=1} become
        // "a=1&b=2", and encoded again in the base string this reads "a%3D1%26b%3D2".
        for (String key : new TreeSet<String>(queryParams.keySet())) {
            if (sbParams.length() > 0) {
                sbParams.append("&");
            }
            sbParams.append(urlencode(key));
            sbParams.append("=");
            sbParams.append(urlencode(queryParams.get(key)));
            log(key+" = "+queryParams.get(key));
            if (!key.startsWith("oauth_")) {
                log(key+"="+urlencode(queryParams.get(key)));
            }
        }
        log("signing secret: "+signingKey);
        // Base string is METHOD&encodedURI&encodedParams, for example POST&<encoded
        // URL>&a%3D1%26b%3D2.
        String baseString = req.getMethod()+"&"+urlencode(req.getURI().toString())+"&"+urlencode(sbParams.toString());
        log("baseString:"+baseString);

        String signature = Base64.encodeToString(hmac_sha1(baseString, signingKey), Base64.NO_WRAP);
        log("signature:"+signature);

        // Added only after signing, so the signature is never part of its own base string.
        queryParams.put("oauth_signature", signature);

        StringBuilder sbAuth = new StringBuilder();
        // Only oauth_ parameters go into the header, sorted by key. Other parameters affect the
        // signature but are not added to the request here.
        for (String key : new TreeSet<String>(queryParams.keySet())) {
            if (key.startsWith("oauth_")) {
                if (sbAuth.length() > 0) {
                    sbAuth.append(", ");
                }
                else {
                    // The first parameter is prefixed with the scheme word, and later ones are
                    // separated by ", ".
                    sbAuth.append("OAuth ");
                }

                sbAuth.append(key);
                sbAuth.append("=\"");
                sbAuth.append(urlencode(queryParams.get(key)));
                sbAuth.append("\"");
            }
        }

        req.addHeader("Authorization", sbAuth.toString());
    }
}
