/*
 * Signs a user in to Foursquare through the shared web-view dialog and calls its v2 API with the
 * saved token. The token is kept in the "foursquare-auth" preferences with no expiry, so
 * isAuthorized only checks that a token exists. The dialog goes through the same steps as the
 * other services: it loads the login page, catches the redirect in pageStarted, exchanges the code
 * on a worker thread, and saves the token when run comes back through the handler. get and post
 * unwrap each JSON reply through getResponse.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Foursquare extends Social {
	private String clientId;
	private String clientSecret;
	private String callbackURL;

	private String token;

	public Foursquare(Context context, String clientId, String clientSecret, String callbackURL) {
		super(context);

		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.callbackURL = callbackURL;

		SharedPreferences prefs = context.getSharedPreferences("foursquare-auth", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);
	}

	public boolean isAuthorized() {
		return (token != null);
	}

	public Dialog showAuthorization() {
		return new FoursquareAuth();
	}

	public JSONObject get(String command, Object ... params) throws Exception {
		return getResponse(send(false, "https://api.foursquare.com/v2/"+command, params, token));
	}

	public JSONObject post(String command, Object ... params) throws Exception {
		return getResponse(send(true, "https://api.foursquare.com/v2/"+command, params, token));
	}

	/**
	 * Any reply whose meta.code is not "200" is rejected with IllegalArgumentException, the same
	 * type that send throws for HTTP errors. Otherwise only the inner response object is returned.
	 */
	private static JSONObject getResponse(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		if (!"200".equals(json.getJSONObject("meta").getString("code")))
			throw new IllegalArgumentException();
		return json.getJSONObject("response");
	}

	private class FoursquareAuth extends Authorization {
		private String code;

		public FoursquareAuth() {
			// Cleared so that the run which follows the redirect exchanges the code instead of
			// going straight to saving.
			token = null;
			loadUrl("https://foursquare.com/oauth2/authenticate?" +
								"client_id="+clientId+"&" +
								"response_type=code&" +
								"redirect_uri="+URLEncoder.encode(callbackURL)+"&" +
								"display=touch");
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
					String command = "https://foursquare.com/oauth2/access_token?" +
										"client_id="+clientId+"&" +
										"client_secret="+clientSecret+"&" +
										"grant_type=authorization_code&" +
										"redirect_uri="+URLEncoder.encode(callbackURL)+"&" +
										"code="+code;
					// The reply is parsed directly rather than through getResponse, so no
					// meta.code check applies to the token exchange.
					JSONObject obj = new JSONObject(send(false, command, null, null));
					token = obj.getString("access_token");
					postHandler(null);
				}
				catch (Throwable t) {
					postHandler(t);
				}
			}
			else {
				dismiss("foursquare-auth",
						"token", token);
			}
		}
	}
}
