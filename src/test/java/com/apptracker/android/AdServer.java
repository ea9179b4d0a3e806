/*
 * Runs a local HTTP server on a free loopback port for Robolectric tests, and points the SDK at it
 * by starting a session and setting the server URL. Each request's path is added to requests
 * before the optional delay. The request is then answered with the body stored in replies for that
 * path. Tests fill replies, call the SDK, and use await to run the main looper until a condition
 * holds, because results delivered on the main thread run only when that looper is idled.
 */
package com.apptracker.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.apptracker.android.track.AppTracker;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Plays the ad server in the tests: starts the SDK against it, replies by path (404 for others) and keeps the path of each request. */
public class AdServer
{
	/**
	 * Bodies keyed by request path; concurrent, because handler threads read the map while tests
	 * write to it.
	 */
	public final Map<String, byte[]> replies=new ConcurrentHashMap<>();
	/**
	 * Paths in arrival order; synchronized, because handler threads add to it.
	 */
	public final List<String> requests=Collections.synchronizedList(new ArrayList<>());
	/** Milliseconds that each reply waits. */
	public volatile int delay;
	private final HttpServer server;

	public AdServer() throws IOException
	{
		// Port 0 lets the system pick a free port; url reads the chosen port back.
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path=exchange.getRequestURI().getPath();
			requests.add(path);
			try
			{
				Thread.sleep(delay);
			}
			catch(InterruptedException e)
			{
			}
			byte[] body=replies.get(path);
			// A length of -1 sends the 404 with no body; the path is still recorded in requests.
			exchange.sendResponseHeaders(body==null ? 404 : 200, body==null ? -1 : body.length);
			if(body!=null)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		// A cached pool lets delayed replies overlap instead of waiting behind each other.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Each test that builds an AdServer has a context, a key and this server's URL set before
		// any SDK call.
		AppTracker.startSession(RuntimeEnvironment.getApplication(), "key");
		AppTracker.setServerUrl(url());
	}

	public String url()
	{
		return "http://127.0.0.1:"+server.getAddress().getPort();
	}

	public void reply(String path, String body)
	{
		replies.put(path, body.getBytes());
	}

	public int count(String path)
	{
		// Counts over a copy, so handler threads can keep adding while frequency iterates.
		return Collections.frequency(new ArrayList<>(requests), path);
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Runs the main looper until the condition holds, failing after five seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		long end=System.currentTimeMillis()+5000;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis()>end)
			{
				fail("timed out");
			}
			Thread.sleep(10);
			// Runs the tasks posted to the main looper, such as AsyncTask results, before the
			// condition is checked again.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
