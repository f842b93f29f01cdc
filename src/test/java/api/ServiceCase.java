/*
 * Sets up every service test: a Services server for KEY and SECRET, and a fresh Activity whose
 * SharedPreferences hold what the clients save. signIn runs a sign-in dialog end to end: it waits
 * for the page URL, lets Services answer it, and replays the redirect into the WebView's client.
 * The server is stopped after each test.
 */
package api;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Services;

/** Starts the stand-in services and an Activity for each test, and drives the sign-in dialog. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceCase {
	static final String KEY = "app-key", SECRET = "app-secret", CALLBACK = "https://app.example/callback";

	Services services;
	Activity activity;

	@Before
	public void start() throws Exception {
		// Services must start before any client call, because it sets the stub.port property that
		// the https handler reads.
		services = new Services(KEY, SECRET);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stop() {
		services.stop();
	}

	/**
	 * Relies on the dialog's layout: the WebView is the second child of the content view's first
	 * child, so a layout change breaks every test.
	 */
	static WebView webView(Dialog dialog) {
		ViewGroup content = dialog.findViewById(android.R.id.content);
		return (WebView)((ViewGroup)content.getChildAt(0)).getChildAt(1);
	}

	/** The person signs in on the page the dialog loads; returns once the dialog has closed. */
	void signIn(Dialog dialog) throws InterruptedException {
		WebView view = webView(dialog);
		// The client may load the page from a worker thread, so this waits until a URL has been
		// recorded.
		waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
		String redirect = services.signIn(shadowOf(view).getLastLoadedUrl());
		// The WebView never loads the redirect; calling onPageStarted with it is how the client
		// sees the callback URL.
		shadowOf(view).getWebViewClient().onPageStarted(view, redirect, null);
		waitFor(() -> !dialog.isShowing());
		assertFalse("dialog still showing", dialog.isShowing());
	}

	// Worker threads post their results to the main looper.
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs at most 500 rounds of 10 ms, about five seconds, and returns silently on timeout,
		// so callers assert the condition afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	SharedPreferences prefs(String name) {
		return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
