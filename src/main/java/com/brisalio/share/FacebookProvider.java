/*
 * Offers posting to the installed Facebook app only through that app's own editor, since this
 * class has no login and no direct posting. isPostingSupported is true only when the caller asks
 * for an editor and a listed package has an activity that answers a plain-text send intent.
 * operationPostWithEditor builds a send intent with the text and an optional image, and shows a
 * chooser limited to those packages. The title is not sent. operationPost always reports FAILURE,
 * and operationLogin always reports SUCCESS.
 */
package com.brisalio.share;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Facebook is reached only by handing the post to the installed app through an intent. There is no
 * login and no direct posting.
 */
public class FacebookProvider implements IShareProvider {
    public final static String NAME = "Facebook";

    private static List<String> facebookPackages = Arrays.asList("com.facebook.katana");

    private Context context;

    public FacebookProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean isLoginRequired(boolean requiresPostImage) {
        return false;
    }

    @Override
    public boolean isPostingSupported(boolean requiresEditor) {
        return requiresEditor && ShareUtil.isAppInstalledForActionSend(this.context, false, facebookPackages);
    }

    @Override
    public IShareOperation operationPost(String title, String text, Uri image) {
        return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE);
    }

    @Override
    public IShareOperation operationPostWithEditor(String title, String text, Uri image) {
        // When none of the listed packages answers, the chooser is null and IntentLaunchOperation
        // reports FAILURE instead of starting anything.
        return new ShareUtil.IntentLaunchOperation(this.context, ShareUtil.intentChooserFilteredByApps(this.context, ShareUtil.intentSend(text, image), facebookPackages));
    }

    @Override
    public IShareOperation operationLogin() {
        return new ShareOperationStatus(IShareOperation.Type.LOGIN, IShareOperation.Status.SUCCESS);
    }

    @Override
    public void logout() { }
}
