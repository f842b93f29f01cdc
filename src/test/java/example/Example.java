/*
 * Runs the library as an app would, end to end against the local Services server. It builds a
 * Twitter client on a Robolectric Activity, drives the sign-in dialog, then posts a status and
 * reads the home timeline, printing each reply. The order matters, because post and get need the
 * access token that sign-in stores. The server has to stay up throughout, which is why it is
 * stopped only in the finally block.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.Twitter;
import stub.Services;

/**
 * An app's use of the library: a Twitter client signs in, posts a status and reads the home
 * timeline. Robolectric hosts the Activity, and the stand-in in stubs/ answers for Twitter.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		// The same key and secret go to the server and the client; if they differ, the server
		// refuses the signatures.
		Services twitterService = new Services("example-key", "example-secret");
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			Twitter twitter = new Twitter(activity, "example-key", "example-secret", "https://example.app/callback");
			Dialog dialog = twitter.showAuthorization();

			// The person on the authorize page, played by the stand-in once the page has loaded
			ViewGroup content = dialog.findViewById(android.R.id.content);
			// Depends on the dialog layout, in which the WebView is the second child of the
			// content view's first child.
			WebView page = (WebView)((ViewGroup)content.getChildAt(0)).getChildAt(1);
			idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
			String redirect = twitterService.signIn(shadowOf(page).getLastLoadedUrl());
			// Passing the redirect to onPageStarted lets the client read the verifier and finish
			// the token exchange on a worker thread.
			shadowOf(page).getWebViewClient().onPageStarted(page, redirect, null);
			idleUntil(() -> !dialog.isShowing());
			System.out.println("Signed in: " + twitter.isAuthorized());

			System.out.println("Posted: " + twitter.post("statuses/update", "status", "Hello from the example"));
			System.out.println("Home timeline: " + twitter.get("statuses/home_timeline", "count", "20"));
		}
		finally {
			twitterService.stop();
		}
	}

	// The sign-in's worker threads post back to the main looper.
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Makes up to 500 passes of 10 ms each and gives up silently after about five seconds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
