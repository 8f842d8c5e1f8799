package com.brisalio.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;

/**
 * Intents that hand a post or a photo choice to other apps, and the operations that start them or
 * send a signed post.
 */
public class ShareUtil {

    /**
     * True when one of the packages has an activity that sends an image, or text.
     */
    public static boolean isAppInstalledForActionSend(Context context, boolean withImage, List<String> packages) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(withImage ? "image/*" : "text/plain");
        return intentChooserFilteredByApps(context, intent, packages) != null;
    }

    /**
     * The text, with the image as a stream when there is one.
     */
    public static Intent intentSend(String text, Uri image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (image != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, image);
        } else {
            intent.setType("text/plain");
        }
        return intent;
    }

    /**
     * A chooser of the activities of the packages that answer the intent, or null when none does.
     */
    public static Intent intentChooserFilteredByApps(Context context, Intent intent, List<String> packages) {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intentApp : intentListFromIntentTemplateList(context, Collections.singletonList(intent))) {
            if (packages.contains(intentApp.getComponent().getPackageName())) {
                intents.add(intentApp);
            }
        }
        return intentChooserFromIntentList(intents);
    }

    /**
     * A chooser that launches one of the installed packages, or null when none is installed.
     */
    public static Intent intentChooserForLaunchingFilteredByApps(Context context, List<String> packages) {
        List<Intent> intents = new ArrayList<Intent>();
        for (String packageName : packages) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intents.add(intent);
            }
        }
        return intentChooserFromIntentList(intents);
    }

    /**
     * One intent for each activity that answers a template, in the templates' order.
     */
    public static List<Intent> intentListFromIntentTemplateList(Context context, List<Intent> templates) {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent template : templates) {
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(template, 0)) {
                intents.add(new Intent(template).setClassName(info.activityInfo.packageName, info.activityInfo.name));
            }
        }
        return intents;
    }

    /**
     * A chooser offering the first intent and the others beside it; null for an empty list.
     */
    public static Intent intentChooserFromIntentList(List<Intent> intents) {
        if (intents.isEmpty()) {
            return null;
        }
        Intent chooser = Intent.createChooser(intents.get(0), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.subList(1, intents.size()).toArray(new Parcelable[0]));
        return chooser;
    }

    /**
     * Hands the post to another app: LAUNCHED_ACTIVITY once started, FAILURE without an intent.
     */
    public static class IntentLaunchOperation implements IShareOperation {
        private Context context;
        private Intent intent;

        public IntentLaunchOperation(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public Type getType() {
            return Type.POST;
        }

        @Override
        public void startWithDelegate(Delegate delegate) {
            if (intent == null) {
                delegate.onShareOperationComplete(this, Status.FAILURE);
            } else {
                context.startActivity(intent);
                delegate.onShareOperationComplete(this, Status.LAUNCHED_ACTIVITY);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void requestCancel() {
        }

        @Override
        public String getResultDescription() {
            return null;
        }
    }

    /**
     * A provider that posts directly, with no editor of its own, after an OAuth 1.0a login. The
     * login's tokens are kept in the share preferences.
     */
    public static abstract class OAuthProvider implements IShareProvider {
        protected Context context;
        protected OAuth oauth;
        private String[] urlsLogin;

        /**
         * @param urlsLogin The request token, user authorisation, access token and redirect URLs.
         */
        public OAuthProvider(Context context, String consumerKey, String consumerSecret, String... urlsLogin) {
            this.context = context;
            this.oauth = new OAuth(consumerKey, consumerSecret, context.getSharedPreferences("com.brisalio.share", Context.MODE_PRIVATE));
            this.urlsLogin = urlsLogin;
        }

        @Override
        public boolean isPostingSupported(boolean requiresEditor) {
            return !requiresEditor;
        }

        @Override
        public IShareOperation operationPostWithEditor(String title, String text, Uri image) {
            return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE);
        }

        @Override
        public boolean isLoginRequired(boolean requiresPostImage) {
            return !oauth.areLoginTokensAvailable();
        }

        @Override
        public IShareOperation operationLogin() {
            return new OAuthLoginOperation(context, oauth) {
                @Override
                public void startLogin() {
                    oauth.login(urlsLogin[0], urlsLogin[1], urlsLogin[2], urlsLogin[3], this);
                }
            };
        }

        @Override
        public void logout() {
            oauth.logout();
        }
    }

    /**
     * A post sent as one request signed with the login's tokens. Without tokens it asks for
     * REAUTH at once; a request that gets no answer fails with the timeout message; otherwise the
     * provider reads the answer.
     */
    public static abstract class SignedPostOperation implements IShareOperation, HttpRequestTask.ResponseHandler<String> {
        protected Context context;
        protected OAuth oauth;
        protected String resultDescription;
        private Delegate delegate;
        private boolean cancelled;

        public SignedPostOperation(Context context, OAuth oauth) {
            this.context = context;
            this.oauth = oauth;
        }

        /**
         * The signed request, or null with resultDescription set when the post can't be sent.
         */
        protected abstract HttpUriRequest createRequest() throws IOException;

        protected abstract Status statusForResponse(HttpResponse response, String body);

        /**
         * Adds the image as a file part.
         */
        protected void putImage(MultipartEntity entity, String name, Uri image) throws FileNotFoundException {
            InputStreamEntity entityImage = new InputStreamEntity(context.getContentResolver().openInputStream(image), -1);
            entityImage.setContentType("image/jpeg");
            entity.putEntity(name, entityImage, image.getLastPathSegment());
        }

        @Override
        public Type getType() {
            return Type.POST;
        }

        @Override
        public void startWithDelegate(Delegate delegate) {
            this.delegate = delegate;
            if (!oauth.areLoginTokensAvailable()) {
                delegate.onShareOperationComplete(this, Status.REAUTH);
                return;
            }
            HttpUriRequest req = null;
            try {
                req = createRequest();
            } catch (IOException e) {
                resultDescription = e.getMessage();
            }
            if (req == null) {
                delegate.onShareOperationComplete(this, Status.FAILURE);
            } else {
                HttpRequestTask.makeRequest(req, this);
            }
        }

        @Override
        public String parseResponse(HttpUriRequest req, String responseBody) {
            return responseBody;
        }

        @Override
        public void onRequestComplete(HttpUriRequest req, HttpResponse response, String body) {
            Status status;
            if (cancelled) {
                status = Status.CANCELLED;
            } else if (response == null || body == null) {
                resultDescription = context.getResources().getString(R.string.SHARE_ERROR_TIMEOUT);
                status = Status.FAILURE;
            } else {
                status = statusForResponse(response, body);
            }
            delegate.onShareOperationComplete(this, status);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void requestCancel() {
            cancelled = true;
        }

        @Override
        public String getResultDescription() {
            return resultDescription;
        }
    }
}
