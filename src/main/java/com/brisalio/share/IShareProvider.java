package com.brisalio.share;

import android.net.Uri;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import javax.annotation.Nullable;

/**
 * To integrate a new share provider, create three classes:
 * - The provider itself, which implements operationLogin, operationPost, operationPostWithEditor, and logout
 * - An operation to authenticate, implementing IShareOperation
 * - An operation to post content, implementing IShareOperation
 *
 * Users of the IShareProvider will start operations by getting the desired instance, if available,
 * from the provider, then calling startWithDelegate.  The operation will use the delegate to deliver
 * results and show necessary UI.
 *
 * The IShareOperation `operationLogin` never uses UI unless the authentication requires
 * opening a browser or activity.
 *
 * The `operationPost` IShareOperation completes the request transparently,
 * without any UI.  If posting is not supported,
 * calls to operationPost will simply return a IShareOperation which will call the operation delegate
 * immediately with Status.FAILURE.
 *
 * `operationPostWithEditor` presents a post editor UI; the post editor may give the user
 * ability to customize the post title, content, etc., which is then used instead of these
 * being provided by the class implementing the Post abstract class passed by the user.
 */
public interface IShareProvider {
    /**
     * Describes the content to share. Subclasses must supply getPostTitle. Every other hook has a
     * default: no text, no image, image allowed, and the editor used.
     */
    public static abstract class Post {
        /**
         * Providers in this set appear in getSupportedProviderNames only when isPostImageAllowed
         * returns true for them.
         */
        private final static ImmutableSet<String> imageProviders = ImmutableSet.of(InstagramProvider.NAME, FlickrProvider.NAME);

        /**
         * Return an array of names of share providers which the
         * Post supports.
         */
        public String[] getSupportedProviderNames() {
            // The returned array keeps this order. If isPostImageAllowed is false for every
            // provider, the result is Twitter, Facebook, Email.
            ImmutableList<String> providerNames
                = ImmutableList.of(TwitterProvider.NAME, FacebookProvider.NAME, InstagramProvider.NAME, FlickrProvider.NAME, EmailProvider.NAME);
            // filter is lazy, and toArray materializes it into a new array at call time.
            return Iterables.toArray(Iterables.filter(providerNames, new Predicate<String>() {
                @Override
                public boolean apply(@Nullable String input) {
                    // Providers that are not image providers are always kept. The input comes from
                    // the fixed list above, so it is never null here.
                    return imageProviders.contains(input) ? isPostImageAllowed(input) : true;
                }
            }), String.class);
        }

        /**
         * The post editor UI may show the post title as a default title value.
         */
        public abstract String getPostTitle(String providerName);

        /**
         * The post editor UI may show the post text as a default text value.
         */
        public String getPostText(String providerName) { return null; }

        /**
         * If posting with an image attached to the post, the posting provider must
         * accept the image.
         */
        public boolean isPostImageAllowed(String providerName) { return true; }

        /**
         * Given a desired provider, a Uri may be returned if there's an image
         * which should be attached to the post.  Note the posting provider
         * may need to upload the image before a direct post.
         */
        public Uri getPostImage(String providerName) { return null; }

        /**
         * If true, the post editor UI is presented to the user prior to posting
         */
        public boolean shouldUseCustomPostEditor(String providerName) { return true; }
    }


    /**
     * requiresEditor asks about the editor flow (operationPostWithEditor) rather than the direct
     * operationPost flow.
     */
    public boolean isPostingSupported(boolean requiresEditor);

    /**
     * Return post operation wrapper which reflects the entire flow
     * necessary to post content.  Note this may require several calls
     * to constituent operations to authorize, upload image, and post
     * status update.
     * @param title - The post title
     * @param text - The post text
     * @param image - The optional uri of the image to attach
     */
    public IShareOperation operationPost(String title, String text, Uri image);

    /**
     * Return post operation wrapper reflecting the entire flow
     * for posting which requires a native UI editor, such as Instagram and Email.
     */
    public IShareOperation operationPostWithEditor(String title, String text, Uri image);

    /**
     * Return true if a login operation is required to be performed before other
     * operations.  If true, post operations will need to produce a Status.REAUTH
     * status.
     */
    public boolean isLoginRequired(boolean requiresPostImage);

    /**
     * Return an operation which authenticates with the service.
     */
    public IShareOperation operationLogin();

    /**
     * Logout of an operation.  All further operations such as
     * operationPost must begin with a operationLogin.
     */
    public void logout();
}
