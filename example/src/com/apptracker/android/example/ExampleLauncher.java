/*
 * main runs this class as a JUnit test and exits with 0 on success, or with 1 after printing each
 * failure's trace. The test builds ExampleActivity under Robolectric with the serverUrl system
 * property as its intent extra. It then runs 50 rounds of 100 ms, about five seconds, in which
 * real threads work and the main looper advances. Each round takes at most one activity the app
 * asked to start and builds it with that intent.
 */
package com.apptracker.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example's host: Robolectric plays Android, runs ExampleActivity for a few seconds and starts
 * the activities that the SDK asks for. Server URL: the system property serverUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher
{
	public static void main(String[] args)
	{
		Result result=JUnitCore.runClasses(ExampleLauncher.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception
	{
		Application app=RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(ExampleActivity.class,
				new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_SERVER_URL, System.getProperty("serverUrl"))).setup();
		for(int ix=0;ix<50;ix++)
		{
			// The real sleep gives background network threads time to work; idleFor then runs the
			// main-thread work posted meanwhile.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent started=shadowOf(app).getNextStartedActivity();
			if(started!=null && started.getComponent()!=null)
			{
				System.out.println("example: Android starts "+started.getComponent().getShortClassName());
				Robolectric.buildActivity((Class<? extends Activity>)Class.forName(started.getComponent().getClassName()), started).setup();
			}
		}
	}
}
