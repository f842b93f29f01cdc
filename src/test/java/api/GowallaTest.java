/*
 * Tests the Gowalla client's token lifecycle. Sign-in stores an access token, a refresh token and
 * an expiry under "gowalla-auth". A later showAuthorization with a stored refresh token renews
 * both tokens at the token endpoint without loading the login page, and a refresh token the server
 * rejects is removed so the next sign-in goes back to the page. Calls carry oauth_token as a
 * parameter. A token the server never issued makes get throw an IllegalArgumentException whose
 * message starts with the HTTP status.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;

public class GowallaTest extends ServiceCase {
	/**
	 * Uses the read-write scope, the same scope the refresh tests pass to showAuthorization.
	 */
	Gowalla signedIn() throws Exception {
		Gowalla gowalla = new Gowalla(activity, KEY, SECRET, CALLBACK);
		signIn(gowalla.showAuthorization("read-write"));
		return gowalla;
	}

	@Test
	public void signInSavesTokenRefreshAndExpiry() throws Exception {
		long start = System.currentTimeMillis();
		signedIn();
		SharedPreferences prefs = prefs("gowalla-auth");
		assertTrue(prefs.getString("token", "").startsWith("token-"));
		assertTrue(prefs.getString("refresh", "").startsWith("refresh-"));
		long expires = prefs.getLong("expires", 0);
		// The server answers expires_in 3600 seconds, so the saved expiry must land 3600000 ms
		// after some moment between start and now.
		assertTrue(expires >= start + 3600000L && expires <= System.currentTimeMillis() + 3600000L);
		assertTrue(new Gowalla(activity, KEY, SECRET, CALLBACK).isAuthorized());
	}

	@Test
	public void storedRefreshTokenRenewsWithoutLoginPage() throws Exception {
		signedIn();
		String token = prefs("gowalla-auth").getString("token", null);
		String refresh = prefs("gowalla-auth").getString("refresh", null);

		Gowalla gowalla = new Gowalla(activity, KEY, SECRET, CALLBACK);
		Dialog dialog = gowalla.showAuthorization("read-write");
		// No URL was loaded, which shows the refresh path skipped the login page; the dialog then
		// closes itself once the worker's result reaches the main looper.
		assertNull(shadowOf(webView(dialog)).getLastLoadedUrl());
		waitFor(() -> !dialog.isShowing());
		assertFalse(dialog.isShowing());
		// The server issues fresh values on refresh and treats each refresh token as single-use,
		// so both stored strings must change.
		assertNotEquals(token, prefs("gowalla-auth").getString("token", null));
		assertNotEquals(refresh, prefs("gowalla-auth").getString("refresh", null));
		assertTrue(gowalla.isAuthorized());
		// Parsing the reply as JSON proves the renewed token is accepted; a refused token makes
		// get throw.
		new JSONObject(gowalla.get("users/me"));
	}

	@Test
	public void refusedRefreshTokenIsDroppedForTheLoginPage() throws Exception {
		// Only a refresh token the server never issued is stored, so the token endpoint answers
		// 400 invalid_grant, and the client must clear that preference before the normal sign-in
		// can work.
		prefs("gowalla-auth").edit().putString("refresh", "refresh-revoked").commit();
		Dialog failed = new Gowalla(activity, KEY, SECRET, CALLBACK).showAuthorization("read-write");
		waitFor(() -> !failed.isShowing());
		assertNull(prefs("gowalla-auth").getString("refresh", null));
		signedIn();
		assertTrue(new Gowalla(activity, KEY, SECRET, CALLBACK).isAuthorized());
	}

	@Test
	public void callsCarryTokenAndParams() throws Exception {
		Gowalla gowalla = signedIn();
		String token = prefs("gowalla-auth").getString("token", null);
		JSONObject me = new JSONObject(gowalla.get("users/me"));
		assertEquals("GET /users/me " + token,
				me.getString("method") + " " + me.getString("path") + " " + me.getJSONObject("params").getString("oauth_token"));
		JSONObject checkin = new JSONObject(gowalla.post("checkins", "spot_id", "42", "comment", "hello there"));
		assertEquals("POST /checkins hello there",
				checkin.getString("method") + " " + checkin.getString("path") + " " + checkin.getJSONObject("params").getString("comment"));
	}

	@Test
	public void tokenNotIssuedIsRefused() throws Exception {
		// The server accepts only tokens it issued; any other value gets 401 with invalid_token in
		// the body.
		prefs("gowalla-auth").edit().putString("token", "token-forged").commit();
		try {
			new Gowalla(activity, KEY, SECRET, CALLBACK).get("users/me");
			fail();
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("401 "));
			assertTrue(e.getMessage().contains("invalid_token"));
		}
	}
}
