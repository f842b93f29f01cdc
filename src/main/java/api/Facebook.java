/*
 * Signs a user in to Facebook through the shared web-view dialog, then calls the Graph API with
 * the access token. The constructor reloads any saved token and expiry from the "facebook-auth"
 * preferences. In the auth dialog, pageStarted catches the redirect that carries the code, run
 * swaps the code for a token on a worker thread, and a second run on the dialog's handler saves
 * both values. get and post prefix the command with the Graph API base, and Social.send adds the
 * token.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLEncoder;

public class Facebook extends Social {
	private String appId;
	private String appSecret;

	private final String siteUrl = "https://www.facebook.com/connect/login_success.html";

	private String token;
	private long expires;

	public Facebook(Context context, String appId, String appSecret) {
		super(context);

		this.appId = appId;
		this.appSecret = appSecret;

		SharedPreferences prefs = context.getSharedPreferences("facebook-auth", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);
		expires = prefs.getLong("expires", 0);
	}

	public boolean isAuthorized() {
		// Both checks are needed because expires is an absolute time in milliseconds, worked out
		// when the token was fetched.
		return (token != null) && (expires >= System.currentTimeMillis());
	}

	public Dialog showAuthorization(String scopes) {
		return new FacebookAuth(scopes);
	}

	/**
	 * Returns the text after the first match of name, up to the next '&' or the end. For
	 * "access_token=abc&expires=5183999" and "expires=" that is "5183999".
	 */
	private static String getParam(String query, String name) {
		int start = query.indexOf(name);
		if (start == -1)
			return null;
		else {
			start += name.length();
			int end = query.indexOf('&', start);
			return (end == -1) ? query.substring(start) : query.substring(start, end);
		}
	}

	public String get(String command, Object ... params) throws Exception {
		return send(false, "https://graph.facebook.com/"+command, params, token);
	}

	public String post(String command, Object ... params) throws Exception {
		return send(true, "https://graph.facebook.com/"+command, params, token);
	}

	private class FacebookAuth extends Authorization {
		private String code;

		public FacebookAuth(String scopes) {
			// Clearing the token makes run take the fetch branch, and isAuthorized reports false
			// until a new token is saved.
			token = null;
			loadUrl("https://m.facebook.com/dialog/oauth?" +
								"client_id="+appId+"&" +
								"redirect_uri="+URLEncoder.encode(siteUrl)+"&" +
								"scope="+scopes);
		}

		void pageStarted(WebView view, String url) {
			if (url.startsWith(siteUrl)) {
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
					String command = "https://graph.facebook.com/oauth/access_token?" +
										"client_id="+appId+"&" +
										"redirect_uri="+siteUrl+"&" +
										"client_secret="+appSecret+"&" +
										"code="+code;

					String response = send(false, command, null, null);
					token = getParam(response, "access_token=");
					// The reply gives seconds to live, so 5183999 becomes now plus 5,183,999,000
					// ms.
					expires = System.currentTimeMillis() + Long.parseLong(getParam(response, "expires=")) * 1000;
					postHandler(null);
				}
				catch (Throwable t) {
					postHandler(t);
				}
			}
			else {
				dismiss("facebook-auth",
						"token", token,
						"expires", expires);
			}
		}
	}
}
