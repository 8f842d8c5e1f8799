/*
 * Runs a small HTTP server: start() binds a ServerSocket on the configured port and starts a
 * thread that runs the accept loop in run(). Each accepted socket is passed to a five-thread pool
 * that calls the handler's handleConnection and then closes the socket. The running flag, the
 * socket and the executor are shared between the caller's thread and the accept thread. start()
 * and stop() are synchronized on the server, and run() reads running under the same lock.
 * Delegates are registered on the handler with regex patterns, and those registrations last across
 * stop and start.
 */
package com.brisalio.network;

import com.brisalio.util.Debug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class TristanWebServer implements Runnable, TristanWebServerInterface {
    private static final boolean DEBUG_TRISTAN_WEBSERVER = true;

    private int port;
    private boolean running = false;

    private ServerSocket serverSocket;
    private ExecutorService executorService;
    private HandlerInterface handler = new TristanHttpHandler();

    /**
     * fetch receives the path taken from the first capture group of the matching pattern, or the
     * full URI if the pattern has no group.
     */
    public static interface Delegate {
        public TristanHttpResponse fetch(String path);
        public void start();
        public void stop();
    }

    public TristanWebServer(int port) {
        this.port = port;
    }

    public boolean isRunning() {
        return running;
    }

    @Deprecated
    public void addDelegateToHandler(String pattern, Delegate delegate) {
        addDelegateWithPathPattern(pattern, delegate);
    }

    public void addDelegateWithURIPattern(String uriPattern, Delegate delegate) {
        handler.addHandler(uriPattern, delegate);
    }

    public void addDelegateWithPathPattern(String pathPattern, Delegate delegate) {
        // The path pattern is inserted into a regex as is, so regex metacharacters in it keep
        // their meaning. For example, "tiles" becomes "^/tiles/(.*)$", and "/tiles/1/2.png" is
        // served to the delegate as "1/2.png".
        addDelegateWithURIPattern("^/" + pathPattern + "/(.*)$", delegate);
    }

    public void clearDelegatesFromHandler() { handler.clearHandlers(); }

    public void removeDelegateFromHandler(Delegate delegate) {
        handler.removeHandler(delegate);
    }

    public int handlerDelegateCount() {
        return handler.handlerCount();
    }

    public void run() {
        try {
            while (true) {
                // running is checked only before each accept, so after stop() the loop ends
                // through the accept failure below, not through this check.
                synchronized(this) {
                    if (!running) {
                        break;
                    }
                }

                Debug.print("waiting on socket accept", DEBUG_TRISTAN_WEBSERVER);
                // Blocks until a client connects; stop() closing the socket makes this throw,
                // which ends the loop through the catch at the end of run().
                final Socket client = serverSocket.accept();
                Debug.print("opened client: " + client.getInetAddress(), DEBUG_TRISTAN_WEBSERVER);

                try {
                // After stop() shuts the executor down, submit throws RejectedExecutionException;
                // that client is then closed and the loop ends.
                executorService.submit(new Callable<Void> () {
                    public Void call() throws Exception {
                        Debug.print("handling client: " + client.getInetAddress(), DEBUG_TRISTAN_WEBSERVER);
                        try {
                            TristanWebServer.this.handler.handleConnection(client);

                            Debug.print("finished handling client: " + client.getInetAddress(), DEBUG_TRISTAN_WEBSERVER);
                        } catch (IOException ioe) {
                            Debug.error("ERROR handling client: " + client.getInetAddress() + ": " + ioe.getMessage(), DEBUG_TRISTAN_WEBSERVER);
                            ioe.printStackTrace(System.err);
                        } finally {
                            // The socket is closed whether handling succeeded or failed, unless
                            // the handler already closed it.
                            if (!client.isClosed()) client.close();
                        }

                        return null;
                    }
                });
                } catch (RejectedExecutionException ree) {
                    Debug.error("client refused, server stopping: " + client.getInetAddress(), DEBUG_TRISTAN_WEBSERVER);
                    client.close();
                    break;
                }
            }
        } catch (IOException ioe) {
            Debug.error("exception during run: " + ioe, DEBUG_TRISTAN_WEBSERVER);
        }
    }

    /**
     * Returns true both when it opens the socket and when the server was already running; it
     * returns false only if binding fails.
     */
    public synchronized boolean start() {
        boolean started = true;

        Debug.print("start entered", DEBUG_TRISTAN_WEBSERVER);

        if (!running) {
            running = true;

            // A shut-down executor cannot take new tasks, so a restart after stop() needs a new
            // pool.
            if (executorService == null || executorService.isShutdown()) {
                executorService = Executors.newFixedThreadPool(5);
            }

            try {
                Debug.print("opening socket...", DEBUG_TRISTAN_WEBSERVER);
                serverSocket = new ServerSocket();
                serverSocket.bind(new InetSocketAddress(port));

                Debug.print("starting thread", DEBUG_TRISTAN_WEBSERVER);
                Thread t = new Thread(this, "autourWebServer");
                t.start();
            } catch (IOException ioe) {
                // Resetting running and serverSocket here lets a later start() try again from a
                // clean state.
                started = false;
                running = false;
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException closeError) {
                        Debug.error("ERROR closing socket: " + closeError.getMessage(), DEBUG_TRISTAN_WEBSERVER);
                    }
                    serverSocket = null;
                }
                Debug.error("cannot open socket: " + ioe, DEBUG_TRISTAN_WEBSERVER);
                ioe.printStackTrace();
            }
        }

        Debug.print("start finishing", DEBUG_TRISTAN_WEBSERVER);
		
        return started;
    }

    /**
     * shutdown() lets submitted connections finish but refuses new ones. Closing the socket wakes
     * the blocked accept so the accept thread can exit.
     */
    public synchronized void stop() {
        Debug.print("stop called", DEBUG_TRISTAN_WEBSERVER);

        if (running) {
            Debug.print("shutting down executorService", DEBUG_TRISTAN_WEBSERVER);
            executorService.shutdown();

            try {
                Debug.print("closing socket", DEBUG_TRISTAN_WEBSERVER);
                serverSocket.close();
            } catch (Exception e) {
                Debug.error("ERROR closing socket: " + e.getMessage(), DEBUG_TRISTAN_WEBSERVER);
                e.printStackTrace();
            }

            serverSocket = null;
            running = false;
        }

        Debug.print("stop finishing", DEBUG_TRISTAN_WEBSERVER);
    }

}
