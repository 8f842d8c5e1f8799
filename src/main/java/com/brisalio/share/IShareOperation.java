package com.brisalio.share;

import android.content.Intent;
import android.view.View;

/**
 * Shared contract for login and post steps. The outcome of each operation is reported once through
 * the delegate's onShareOperationComplete.
 */
public interface IShareOperation {

    public static enum Type {
        LOGIN, POST
    }

    public static enum Status {
        /**
         * REAUTH tells the caller to run the provider's login operation before posting again.
         * LAUNCHED_ACTIVITY means the work was handed to another activity, whose result may come
         * back through onActivityResult.
         */
        SUCCESS, CANCELLED, LAUNCHED_ACTIVITY, FAILURE, REAUTH
    }

    /**
     * The show and hide callbacks give the host a root view to display or remove for the
     * operation.
     */
    public static interface Delegate {
        public void hideViewForShareOperation(IShareOperation operation, View root);
        public void showViewForShareOperation(IShareOperation operation, View root);
        public void onShareOperationComplete(IShareOperation operation, Status status);
    }

    /**
     * Get the type for the operation.
     */
    public Type getType();

    /**
     * Start the work of executing the operation.  When
     * operation execution is complete, the delegate is notified of completion.
     * The operation may show UI using the Delegate callbacks to communicate.
     */
    public void startWithDelegate(Delegate delegate);

    /**
     * Some operations start activities using Activity startActivityForResult, so the
     * operation class may need to handle the result.
     * @param requestCode See Activity#onActivityResult
     * @param resultCode See Activity#onActivityResult
     * @param data See Activity#onActivityResult
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * The caller may cancel a currently-executing operation.
     */
    public void requestCancel();

    /**
     * Return a human-readable string describing the result of the operation, e.g. for posting a
     * status update, the server's description of what happened (success or failure).
     */
    public String getResultDescription();
}
