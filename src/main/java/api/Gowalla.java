/*
 * Signs a user in to Gowalla and calls its API, keeping the access token, refresh token and expiry
 * in the "gowalla-auth" preferences. When a refresh token is stored, the dialog skips the login
 * page and goes straight to the worker thread, which trades that token for a new access token.
 * Otherwise it follows the login, redirect and code-exchange steps. In both cases run executes
 * twice: first off the main thread to fetch, then through the dialog's handler to save the result
 * and close.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONObject;

public class Gowalla extends Social {
	private String apiKey;
	private String secretKey;
	private String callbackURL;

	private String token;
	private String refreshToken;
	private long expires;

	public Gowalla(Context context, String apiKey, String secretKey, String callbackURL) {
		super(context);

		this.apiKey = apiKey;
		this.secretKey = secretKey;
		this.callbackURL = callbackURL;

		SharedPreferences prefs = context.getSharedPreferences("gowalla-auth", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);
		refreshToken = prefs.getString("refresh", null);
		expires = prefs.getLong("expires", 0);
	}

	public boolean isAuthorized() {
		// Because expires is absolute milliseconds, a stored token that has run out counts as
		// unauthorized, even though showAuthorization can then renew it from the refresh token
		// without a login page.
		return (token != null) && (expires >= System.currentTimeMillis());
	}

	public Dialog showAuthorization(String scope) {
		return new GowallaAuth(scope);
	}

	public String get(String command, Object ... params) throws Exception {
		return send(false, "https://api.gowalla.com/"+command, params, token);
	}

	public String post(String command, Object ... params) throws Exception {
		return send(true, "https://api.gowalla.com/"+command, params, token);
	}

	private class GowallaAuth extends Authorization {
		private String code;

		public GowallaAuth(String scope) {
			// Nulling the token selects the fetch branch in run and also stops post from adding an
			// oauth_token parameter to the token request.
			token = null;

			if (refreshToken == null) {
				loadUrl("https://gowalla.com/api/oauth/new?" +
									"client_id="+apiKey+"&" +
									"response_type=code&" +
									"redirect_uri="+URLEncoder.encode(callbackURL)+"&" +
									"scope="+scope);
			}
			else {
				// Already have a refresh token: run() fetches a new access token
				new Thread(this).start();
			}
		}

		void pageStarted(WebView view, String url) {
			if (url.startsWith(callbackURL)) {
				view.stopLoading();
				code = Uri.parse(url).getQueryParameter("code");
				if (code != null) {
					((ViewGroup)view.getParent()).removeView(view);
					new Thread(this).start();
				}
				else {
					cancel();
				}
			}
		}

		@Override
		public void run() {
			if (handleException())
				return;

			if (token == null) {
				try {
					// post goes through Social.send, so a non-200 reply arrives as an
					// IllegalArgumentException. The catch below uses that type to drop a refused
					// refresh token.
					JSONObject obj = new JSONObject(refreshToken == null ?
							post("api/oauth/token",
									"client_id", apiKey,
									"client_secret", secretKey,
									"grant_type", "authorization_code",
									"redirect_uri", callbackURL,
									"code", code)
							:
							post("api/oauth/token",
									"client_id", apiKey,
									"client_secret", secretKey,
									"grant_type", "refresh_token",
									"refresh_token", refreshToken));
					token = obj.getString("access_token");
					refreshToken = obj.getString("refresh_token");
					// expires_in is in seconds, so 3600 gives now plus 3,600,000 ms.
					expires = System.currentTimeMillis() + obj.getLong("expires_in") * 1000;
					postHandler(null);
				}
				catch (Throwable t) {
					// A refresh token the server refuses is forgotten, so the next authorization loads
					// the login page.
					if (refreshToken != null && t instanceof IllegalArgumentException) {
						refreshToken = null;
						getContext().getSharedPreferences("gowalla-auth", Context.MODE_PRIVATE).edit().remove("refresh").commit();
					}
					postHandler(t);
				}
			}
			else {
				dismiss("gowalla-auth",
						"token", token,
						"refresh", refreshToken,
						"expires", expires);
			}
		}
	}
}
