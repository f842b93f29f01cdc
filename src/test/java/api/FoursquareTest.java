/*
 * Tests the Foursquare client's OAuth 2 code flow and its API calls against the local Services
 * server. The dialog's WebView loads the authenticate URL, and the test feeds a redirect to its
 * WebViewClient. The client then either exchanges the code for a token saved under
 * "foursquare-auth" or closes the dialog. Here get and post return a JSONObject rather than a
 * string, and a failed exchange shows up as a toast carrying the exception text.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FoursquareTest extends ServiceCase {
	@Test
	public void redirectWithoutCodeCancelsTheDialog() {
		Foursquare foursquare = new Foursquare(activity, KEY, SECRET, CALLBACK);
		Dialog dialog = foursquare.showAuthorization();
		WebView view = webView(dialog);
		// The redirect URI is percent-encoded, including its colon and slashes, and display=touch
		// comes last.
		assertEquals("https://foursquare.com/oauth2/authenticate?client_id=" + KEY + "&response_type=code&"
				+ "redirect_uri=https%3A%2F%2Fapp.example%2Fcallback&display=touch",
				shadowOf(view).getLastLoadedUrl());

		// A redirect to the callback with an error and no code must close the dialog and store no
		// token; idling the main looper runs the close that was posted to it.
		shadowOf(view).getWebViewClient().onPageStarted(view, CALLBACK + "?error=access_denied", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(foursquare.isAuthorized());
	}

	@Test
	public void signInSavesTheToken() throws Exception {
		signIn(new Foursquare(activity, KEY, SECRET, CALLBACK).showAuthorization());
		assertTrue(prefs("foursquare-auth").getString("token", "").startsWith("token-"));
		assertTrue(new Foursquare(activity, KEY, SECRET, CALLBACK).isAuthorized());
	}

	@Test
	public void callsReturnTheResponseObject() throws Exception {
		Foursquare foursquare = new Foursquare(activity, KEY, SECRET, CALLBACK);
		signIn(foursquare.showAuthorization());

		// The client adds the /v2 prefix, and it returns the object inside the server's
		// meta/response wrapper, so method and path are read directly.
		JSONObject user = foursquare.get("users/self", "v", "20110101");
		assertEquals("GET /v2/users/self 20110101", user.getString("method") + " " + user.getString("path")
				+ " " + user.getJSONObject("params").getString("v"));
		// A null value (shout) is left out of the request entirely, and the space in venueId
		// survives the round trip.
		JSONObject checkin = foursquare.post("checkins/add", "venueId", "v 1", "shout", null);
		assertEquals("POST /v2/checkins/add v 1", checkin.getString("method") + " " + checkin.getString("path")
				+ " " + checkin.getJSONObject("params").getString("venueId"));
		assertFalse(checkin.getJSONObject("params").has("shout"));
	}

	@Test
	public void wrongSecretFailsTheExchange() throws Exception {
		// The server's token endpoint checks client_secret, so "wrong" gets a 400 invalid_client
		// answer. The client surfaces it as an IllegalArgumentException in a toast and writes
		// nothing to preferences.
		Foursquare foursquare = new Foursquare(activity, KEY, "wrong", CALLBACK);
		signIn(foursquare.showAuthorization());
		assertTrue(ShadowToast.getTextOfLatestToast(),
				ShadowToast.getTextOfLatestToast().contains("IllegalArgumentException: 400"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("invalid_client"));
		assertFalse(foursquare.isAuthorized());
		assertFalse(prefs("foursquare-auth").contains("token"));
	}
}
