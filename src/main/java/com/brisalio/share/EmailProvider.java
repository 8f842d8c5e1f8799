package com.brisalio.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands the edited post to the mail app: the title as the subject, the text as the body and the
 * photo as an attachment. There is no login and no direct posting.
 */
public class EmailProvider implements IShareProvider {
    public final static String NAME = "Email";

    private Context context;

    public EmailProvider(Context context) {
        this.context = context;
    }

    private static Intent intentEmail(String title, String text, Uri image) {
        Intent intent = ShareUtil.intentSend(text, image);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        return intent;
    }

    @Override
    public boolean isLoginRequired(boolean requiresPostImage) {
        return false;
    }

    @Override
    public boolean isPostingSupported(boolean requiresEditor) {
        return requiresEditor && !context.getPackageManager().queryIntentActivities(intentEmail(null, null, null), 0).isEmpty();
    }

    @Override
    public IShareOperation operationPost(String title, String text, Uri image) {
        return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE);
    }

    @Override
    public IShareOperation operationPostWithEditor(String title, String text, Uri image) {
        return new ShareUtil.IntentLaunchOperation(this.context, Intent.createChooser(intentEmail(title, text, image), null));
    }

    @Override
    public IShareOperation operationLogin() {
        return new ShareOperationStatus(IShareOperation.Type.LOGIN, IShareOperation.Status.SUCCESS);
    }

    @Override
    public void logout() { }
}
