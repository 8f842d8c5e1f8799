package com.brisalio.network;

import java.io.IOException;
import java.net.Socket;

/**
 * Answers the connections a server accepts, routing each request to the delegate registered
 * under the pattern that its URI matches.
 */
public interface HandlerInterface {
    public void handleConnection(Socket client) throws IOException;
    public void addHandler(String pattern, TristanWebServer.Delegate delegate);
    public void removeHandler(TristanWebServer.Delegate delegate);
    public void clearHandlers();
    public int handlerCount();
}
