/*
 * Tests the Twitter client's OAuth 1.0a flow and signed calls against Services, which recomputes
 * every HMAC-SHA1 signature and refuses a mismatch. showAuthorization fetches a request token and
 * the dialog loads the authorize page. The verifier in the redirect is then exchanged for an
 * access token and secret saved under "twitter-auth". Every later call is signed with both
 * secrets, so a call that comes back with the expected echo proves the client's signing and
 * encoding match the server's.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TwitterTest extends ServiceCase {
	@Test
	public void signInThroughAllThreeLegs() throws Exception {
		signIn(new Twitter(activity, KEY, SECRET, CALLBACK).showAuthorization());
		assertTrue(prefs("twitter-auth").getString("token", "").startsWith("token-"));
		assertTrue(prefs("twitter-auth").getString("secret", "").startsWith("secret-"));
		assertTrue(new Twitter(activity, KEY, SECRET, CALLBACK).isAuthorized());
	}

	@Test
	public void signedCallsArriveIntact() throws Exception {
		Twitter twitter = new Twitter(activity, KEY, SECRET, CALLBACK);
		signIn(twitter.showAuthorization());

		// The client adds the /1 prefix and the .json suffix to the path.
		JSONObject timeline = new JSONObject(twitter.get("statuses/home_timeline", "count", "5", "page", "2"));
		assertEquals("GET /1/statuses/home_timeline.json 5",
				timeline.getString("method") + " " + timeline.getString("path") + " " + timeline.getJSONObject("params").getString("count"));

		// Exercises percent-encoding with spaces, *, ~, + and a non-ASCII letter: ~ stays bare,
		// and the rest must be encoded the same way in the body and in the signature base string,
		// or the server refuses the call.
		String status = "a b*c~ d+e \u00e9!";
		JSONObject update = new JSONObject(twitter.post("statuses/update", "status", status));
		assertEquals("POST /1/statuses/update.json", update.getString("method") + " " + update.getString("path"));
		assertEquals(status, update.getJSONObject("params").getString("status"));

		// This is a multipart post, so the server leaves its fields out of the signature but still
		// reads status from them.
		JSONObject media = new JSONObject(twitter.post("statuses/update_with_media",
				"status", status, "media", new ByteArrayInputStream(new byte[777])));
		assertEquals(777, media.getJSONObject("files").getInt("media"));
		assertEquals(status, media.getJSONObject("params").getString("status"));
	}

	@Test
	public void wrongConsumerSecretIsRefused() throws Exception {
		// With a wrong consumer secret the request-token call already fails with 401, so the
		// dialog closes before any page loads and the toast shows the server's error.
		Twitter twitter = new Twitter(activity, KEY, "wrong", CALLBACK);
		Dialog dialog = twitter.showAuthorization();
		waitFor(() -> !dialog.isShowing());
		assertFalse(dialog.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast(),
				ShadowToast.getTextOfLatestToast().contains("IllegalArgumentException: 401"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("invalid_signature"));
		assertFalse(twitter.isAuthorized());
	}
}
