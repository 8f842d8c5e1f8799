/*
 * Exposes Instagram as a share target only by handing content to the installed app, never by
 * posting through a network API. No login is required, and a direct post always reports failure.
 * Posting with the editor builds an intent restricted to the Instagram package and wraps it in an
 * operation that launches it.
 */
package com.brisalio.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class InstagramProvider implements IShareProvider {
    public final static String NAME = "Instagram";

    /**
     * Used both to test whether the app is installed and to restrict the intents built for
     * posting.
     */
    private static List<String> instagramPackages = Arrays.asList("com.instagram.android");

    private Context context;

    public InstagramProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean isLoginRequired(boolean requiresPostImage) {
        return false;
    }

    @Override
    public boolean isPostingSupported(boolean requiresEditor) {
        // Direct posting is never supported; editor posting depends on the app being installed.
        return requiresEditor ? ShareUtil.isAppInstalledForActionSend(this.context, true, instagramPackages) : false;
    }

    @Override
    public IShareOperation operationPost(String title, String text, Uri image) {
        return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE);
    }

    @Override
    public IShareOperation operationPostWithEditor(String title, String text, Uri image) {
        Intent intent;
        // Without an image, a chooser for launching the app is built; with one, a send intent
        // carrying the text and image is restricted to the Instagram package.
        if( image == null ) {
            intent = ShareUtil.intentChooserForLaunchingFilteredByApps(this.context, instagramPackages);
        } else {
            intent = ShareUtil.intentSend(text, image);
            intent = ShareUtil.intentChooserFilteredByApps(this.context, intent, instagramPackages);
        }

        return new ShareUtil.IntentLaunchOperation(this.context, intent);
    }

    @Override
    public IShareOperation operationLogin() {
        // Completes with success at once, since no session is kept.
        return new ShareOperationStatus(IShareOperation.Type.LOGIN, IShareOperation.Status.SUCCESS);
    }

    @Override
    public void logout() { }

}
