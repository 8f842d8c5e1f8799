package com.brisalio.share;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Allows the user to log in to OAuth.
 */
public abstract class OAuthLoginOperation implements IShareOperation, OAuth.LoginHandler {

    /**
     * Connects the OAuth login callbacks to an IShareOperation delegate.
     */
    protected Context context;
    protected OAuth oauth;
    protected IShareOperation.Delegate delegate;
    protected String resultString;

    /**
     * Creates an instance  of OAuthLoginOperation.
     *
     * @param context     A context.
     * @param oauth The OAuth instance.
     */
    public OAuthLoginOperation(Context context, OAuth oauth) {
        this.context = context;
        this.oauth = oauth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Context getOAuthWebViewContext() {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOAuthShowWebView(OAuth oauth, WebView webView) {
        // delegate is set only in startWithDelegate, so login must be started through it before
        // any OAuth callback arrives.
        this.delegate.showViewForShareOperation(this, webView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOAuthRemoveWebView(OAuth oauth, WebView webView) {
        this.delegate.hideViewForShareOperation(this, webView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOAuthLoginSucceeded(OAuth oauth, Map<String, String> result) {
        delegate.onShareOperationComplete(this, IShareOperation.Status.SUCCESS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOAuthLoginFailed(OAuth oauth, HttpResponse response, Map<String, String> result) {
        IShareOperation.Status status = IShareOperation.Status.FAILURE;
        if (result != null) {
            // Look for a message
            resultString = result.get("oauth_problem_advice");
            if (resultString == null) {
                // If no message, check for known problem codes
                String problem = result.get("oauth_problem");
                if ("timestamp_refused".equals(problem)) {
                    resultString = context.getResources().getString(R.string.SHARE_OAUTH_CLOCK);
                } else if ("consumer_key_refused".equals(problem)) {
                    resultString = context.getResources().getString(R.string.SHARE_OAUTH_TOO_MANY_REQUESTS);
                } else if ("permission_denied".equals(problem) || "user_refused".equals(problem)) {
                    // These values come from the state machine or the provider when the user denied
                    // access. No description is set for them.
                    status = IShareOperation.Status.CANCELLED;
                }
            }
        }
        delegate.onShareOperationComplete(this, status);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startWithDelegate(IShareOperation.Delegate delegate) {
        this.delegate = delegate;
        startLogin();
    }

    /**
     * This method should be overridden to start the login process using details stored in instance variables.
     */
    public abstract void startLogin();

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        return IShareOperation.Type.LOGIN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getResultDescription() {
        // Currently we only have descriptions for errors.
        return this.resultString;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestCancel() {
        // A cancel reaches onOAuthLoginFailed with a null result, so the delegate sees FAILURE
        // rather than CANCELLED.
        this.oauth.cancelLogin();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Do nothing
    }
}
