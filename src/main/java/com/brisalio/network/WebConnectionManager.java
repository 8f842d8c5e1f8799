/*
 * Keeps one shared set of five WebConnection worker threads, a request Mailbox and a Notifier,
 * reachable through static methods. start() builds the instance and gets the Android
 * ConnectivityManager. sendRequest() pushes a request onto the mailbox that every worker pops
 * from, and each response later arrives on the request's own receiver mailbox. start() must run
 * before sendRequest, hasNetworkConnection or isWiFi, because the instance and connectivity fields
 * are null until then.
 */
package com.brisalio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brisalio.autour.Autour;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;

public class WebConnectionManager {
    public static enum NetworkStatus {
        UNREACHABLE, REACHABLE_UNKNOWN, REACHABLE_WIFI, REACHABLE_WWAN
    }
    /**
     * Each connection is its own thread, so at most five requests are in flight at once and the
     * rest wait in the mailbox.
     */
    private static final int CONNECTION_COUNT = 5;
    private static int MAILBOX_SIZE = -1;
    private Notifier notifier;
    private Mailbox<WebConnection.Request> requests;
    private WebConnection [] connection;
    private static WebConnectionManager instance;
    private static ConnectivityManager connectivity;
    public WebConnectionManager() {
        notifier = new Notifier();

        // The mailbox uses the same notifier that each WebConnection blocks on before it pops
        // requests, so a pushed request can wake the workers.
        requests = new Mailbox<WebConnection.Request>(MAILBOX_SIZE, notifier);

        connection = new WebConnection[CONNECTION_COUNT];
		for (int i = 0; i < connection.length; ++i) {
			connection[i] = new WebConnection(notifier, requests);
		}

    }

    public static void start() {
        if (instance == null) {
            instance = new WebConnectionManager();
            connectivity = (ConnectivityManager)Autour.getActivityContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
        }
    }

    /**
     * close() only sets each worker's exit flag; the threads are not joined and end after their
     * current pass over the mailbox.
     */
    public void stopInstance() {
        if(connection != null) {
            for (int i = 0; i < connection.length; ++i) {
                connection[i].close(); 
            }
		}
        connection = null;
        requests = null;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            stopInstance();
        } finally {
            super.finalize();
        }
    }
    /**
     * Clearing instance and connectivity makes a later start() build a new set of workers rather
     * than reuse the stopped ones.
     */
    public static void stop() {
        if (instance != null) {
            instance.stopInstance();
            instance = null;
            connectivity = null;
        }
    }

    public static boolean hasNetworkConnection() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
		// Reports false when no network is active; an active network that is still connecting also
		// gives false.
		return info == null ? false : info.isConnected(); 
	}	

	public static boolean isWiFi() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
		return (info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI) && info.isConnected(); 
	}

	/**
	 * Returns the mailbox's push result, which says only whether the request was queued; the
	 * outcome comes later as a Response on request.receiver.
	 */
	public boolean sendGroupedRequest(WebConnection.Request request) {
		return requests.push(request);
	}

    public static boolean sendRequest(WebConnection.Request request) {
        return instance.sendGroupedRequest(request);
    }
}
