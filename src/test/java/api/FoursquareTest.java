package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoursquareTest {
	static final String CALLBACK = "https://app.example/callback";

	static WebView webView(Dialog dialog) {
		ViewGroup content = dialog.findViewById(android.R.id.content);
		return (WebView)((ViewGroup)content.getChildAt(0)).getChildAt(1);
	}

	@Test
	public void redirectWithoutCodeCancelsTheDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Foursquare foursquare = new Foursquare(activity, "client-1", "secret-1", CALLBACK);
		Dialog dialog = foursquare.showAuthorization();
		WebView view = webView(dialog);
		assertEquals("https://foursquare.com/oauth2/authenticate?client_id=client-1&response_type=code&"
				+ "redirect_uri=https%3A%2F%2Fapp.example%2Fcallback&display=touch",
				shadowOf(view).getLastLoadedUrl());

		shadowOf(view).getWebViewClient().onPageStarted(view, CALLBACK + "?error=access_denied", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(foursquare.isAuthorized());
	}
}
