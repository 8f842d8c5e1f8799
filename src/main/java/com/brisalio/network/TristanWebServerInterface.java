package com.brisalio.network;

/**
 * A local web server that can be started and stopped.
 */
public interface TristanWebServerInterface {
    public boolean start();
    public void stop();
}
