/*
 * Checks that Services.get, given a JSON body and a URL on a local port, throws a RuntimeException
 * caused by a ProtocolException instead of answering; a one-shot listener keeps the request line
 * it receives, so a failure can show how the request went out.
 */
package com.brisalio.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP helpers against a server on this machine that answers 200 and keeps the request line. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	@Test
	public void getWithABodyFailsInsteadOfGoingOutAsAPost() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		try (ServerSocket server = new ServerSocket(0))
		{
			CompletableFuture<String> requestLine = CompletableFuture.supplyAsync(() -> {
				try (Socket client = server.accept())
				{
					String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
					return line;
				}
				catch (Exception e)
				{
					return null;
				}
			});
			try
			{
				Services.get(new JSONObject().put("tag", "wine"), "http://localhost:" + server.getLocalPort() + "/items");
				// fail throws an AssertionError, which the RuntimeException handler below does not
				// catch, so an answered call fails the test.
				fail("answered, sent as " + requestLine.get());
			}
			catch (RuntimeException e)
			{
				assertTrue(e.getCause() instanceof ProtocolException);
			}
		}
	}
}
