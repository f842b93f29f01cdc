/*
 * Tests the Facebook client against the local Services server. Each test signs in through the
 * dialog with ServiceCase.signIn, then checks either the "facebook-auth" preferences or the JSON
 * echo of method, path, params and files that the server returns for a Graph call. Client
 * instances share state only through those preferences, which is why a fresh Facebook object can
 * be asked isAuthorized.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Test;

public class FacebookTest extends ServiceCase {
	/**
	 * Passes the scope string to showAuthorization and returns the same client, so later calls in
	 * a test use the token it received.
	 */
	Facebook signedIn() throws Exception {
		Facebook facebook = new Facebook(activity, KEY, SECRET);
		signIn(facebook.showAuthorization("email,publish_stream"));
		return facebook;
	}

	@Test
	public void signInSavesTokenAndExpiry() throws Exception {
		long start = System.currentTimeMillis();
		signedIn();
		assertTrue(prefs("facebook-auth").getString("token", "").startsWith("token-"));
		long expires = prefs("facebook-auth").getLong("expires", 0);
		// The server answers expires=5183, and the stored value must fall between test start plus
		// 5183000 ms and now plus 5183000 ms, so it is an absolute epoch time with that figure
		// read as seconds; for a start of 1000 the lower bound is 5184000.
		assertTrue(expires >= start + 5183000L && expires <= System.currentTimeMillis() + 5183000L);
		assertTrue(new Facebook(activity, KEY, SECRET).isAuthorized());
	}

	@Test
	public void graphCallsCarryTokenParamsAndFiles() throws Exception {
		Facebook facebook = signedIn();
		String token = prefs("facebook-auth").getString("token", null);

		JSONObject me = new JSONObject(facebook.get("me", "fields", "name,email"));
		assertEquals("GET /me", me.getString("method") + " " + me.getString("path"));
		assertEquals(token, me.getJSONObject("params").getString("oauth_token"));
		assertEquals("name,email", me.getJSONObject("params").getString("fields"));

		// The message holds a space, an ampersand and an equals sign, so it only comes back whole
		// if the client encodes the form body.
		JSONObject feed = new JSONObject(facebook.post("me/feed", "message", "a b&c=d"));
		assertEquals("POST", feed.getString("method"));
		assertEquals("a b&c=d", feed.getJSONObject("params").getString("message"));
		assertEquals(token, feed.getJSONObject("params").getString("oauth_token"));

		byte[] photo = new byte[300];
		for (int i = 0; i < photo.length; i++)
			photo[i] = (byte)i;
		JSONObject upload = new JSONObject(facebook.post("me/photos",
				"message", "snap", "source", new ByteArrayInputStream(photo)));
		assertEquals("POST /me/photos", upload.getString("method") + " " + upload.getString("path"));
		// For a multipart file part the server reports its byte count, not its contents.
		assertEquals(300, upload.getJSONObject("files").getInt("source"));
		assertEquals("snap", upload.getJSONObject("params").getString("message"));
		assertEquals(token, upload.getJSONObject("params").getString("oauth_token"));
	}

	@Test
	public void expiredTokenIsNotAuthorized() {
		// An expiry one second in the past means isAuthorized must compare the expiry with the
		// clock, not only check that a token exists.
		prefs("facebook-auth").edit().putString("token", "token-old")
				.putLong("expires", System.currentTimeMillis() - 1000).commit();
		assertFalse(new Facebook(activity, KEY, SECRET).isAuthorized());
	}
}
