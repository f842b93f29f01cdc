/*
 * Provides the shared plumbing for the service classes: an authorization dialog that hosts a web
 * view, and HTTP helpers that return replies as text. A subclass dialog loads a login page, spots
 * the redirect in pageStarted and runs itself on a new thread. That thread reports through
 * postHandler, which stores any error and reposts run on the dialog's handler. On that pass,
 * handleException either reports the error and cancels, or the subclass saves its data with
 * dismiss.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

abstract class Social {
	private Context context;

	abstract class Authorization extends Dialog implements Runnable {
		private WebView webView;
		private Handler handler;
		/**
		 * Error from the worker pass, read by handleException on the handler pass. Null means the
		 * fetch succeeded.
		 */
		private Throwable exc;

		Authorization() {
			super(context);

			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// No dimming behind the dialog
			getWindow().setFlags(
					0,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

			FrameLayout root = new FrameLayout(context);
			root.setBackgroundColor(Color.WHITE);

			// Added before the web view, so it sits behind it and shows once a subclass removes
			// the web view after the redirect.
			ProgressBar pb = new ProgressBar(context);
			root.addView(pb, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));

			float density = context.getResources().getDisplayMetrics().density;

			webView = new WebView(context);
			webView.setVerticalScrollbarOverlay(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					Authorization.this.pageStarted(view, url);
				}
			});
			root.addView(webView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));

			// The minimum size is given in density-independent units, so at density 1.5 it is 480
			// by 630 pixels.
			root.setMinimumWidth((int)(320 * density));
			root.setMinimumHeight((int)(420 * density));
			setContentView(root);

			// Bound to the constructing thread, so posted runs happen there. Handler() throws on a
			// thread without a Looper, so dialogs must be built on such a thread.
			handler = new Handler();
			setCanceledOnTouchOutside(true);
			// Shown before the subclass constructor body runs, so its loadUrl call acts on a
			// dialog that is already on screen.
			show();
		}

		abstract void pageStarted(WebView view, String url);

		void loadUrl(String url) {
			webView.requestFocus(View.FOCUS_DOWN);
			webView.loadUrl(url);
		}

		void postHandler(Throwable t) {
			exc = t;
			handler.post(this);
		}

		/**
		 * Returns true after showing the stack trace as a long toast, logging it and cancelling
		 * the dialog. Returns false when no error was stored.
		 */
		boolean handleException() {
			if (exc == null)
				return false;
			else {
				StringWriter message = new StringWriter();
				exc.printStackTrace(new PrintWriter(message));
				Toast.makeText(context, message.toString(), Toast.LENGTH_LONG).show();
				exc.printStackTrace();
				cancel();
				return true;
			}
		}

		// Stores the name/value pairs in the named preferences, then closes the dialog
		void dismiss(String prefsName, Object ... data) {
			SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
			// data alternates names and values and must have even length. Values that are neither
			// String nor Long, null included, are skipped.
			for (int i=0; i<data.length; i+=2) {
				String name = data[i].toString();
				Object value = data[i+1];
				if (value instanceof String)
					editor.putString(name, (String)value);
				else if (value instanceof Long)
					editor.putLong(name, (Long)value);
			}
			editor.commit();
			dismiss();
		}
	}

	public Social(Context context) {
		this.context = context;
	}

	/**
	 * params alternates names and values and must have even length. Null values are dropped,
	 * InputStream values make the request multipart, and other values are URL-encoded; names and
	 * the token are added as given. For example, token T with ("fields", "id,name") on a GET gives
	 * ?oauth_token=T&fields=id%2Cname.
	 */
	String send(boolean post, String command, Object[] params, String accessToken) throws Exception {
		StringBuffer postData = new StringBuffer();
		boolean haveBinary = false;

		if (accessToken != null) {
			postData.append("oauth_token=");
			postData.append(accessToken);
		}

		if (params != null) {
			for (int i=0; i<params.length; i+=2) {
				if (params[i+1] != null) {
					if (params[i+1] instanceof InputStream) {
						haveBinary = true;
					}
					else {
						if (postData.length() > 0)
							postData.append('&');
						postData.append(params[i]);
						postData.append('=');
						postData.append(encode(params[i+1].toString()));
					}
				}
			}
		}

		// Plain POST sends the parameters in the body; otherwise they go into the query string
		if ((!post || haveBinary) && postData.length() > 0)
			command += '?' + postData.toString();

		// When a stream is present, the text pairs are already in the query string, so the
		// multipart body carries only the streams.
		return send(post, haveBinary, false, command, postData.toString(), null, params);
	}

	String send(boolean post, boolean postAsBinary, boolean postAsTextFields,
					String command, String postData, String authorization,
					Object[] postParams) throws Exception {
		HttpURLConnection conn = (HttpURLConnection)new URL(command).openConnection();
		conn.setDoInput(true);
		conn.setRequestMethod(post ? "POST" : "GET");
		conn.setRequestProperty("Accept", "application/json");

		if (authorization != null)
			conn.addRequestProperty("Authorization", authorization);

		if (postAsBinary) {
			// The boundary is the current time in base 36. The header names "----" plus that
			// value, and each delimiter line adds two more leading dashes.
			String boundaryString = Long.toString(System.currentTimeMillis(), 36);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=----"+boundaryString);
			conn.setDoOutput(true);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (int i=0, size=postParams.length; i<size; i+=2) {
				if (postParams[i+1] == null)
					continue;
				else {
					if (postParams[i+1] instanceof InputStream) {
						out.writeBytes("------"+boundaryString+"\r\n");
						out.writeBytes("Content-Disposition: form-data; name=\""+postParams[i]+"\"; filename=\""+postParams[i]+"\"\r\n");
						out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
						InputStream in = new BufferedInputStream((InputStream)postParams[i+1]);
						int value;
						while ( (value=in.read()) != -1 ) {
							out.write(value);
						}
						in.close();
						out.writeBytes("\r\n");
					}
					else if (postAsTextFields) {
						out.writeBytes("------"+boundaryString+"\r\n");
						out.writeBytes("Content-Disposition: form-data; name=\""+postParams[i]+"\"\r\n");
						out.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
						out.write(postParams[i+1].toString().getBytes("UTF-8"));
						out.writeBytes("\r\n");
					}
				}
			}
			out.writeBytes("------"+boundaryString+"--\r\n\r\n");
			out.flush();
			out.close();
		}
		else if (post) {
			byte[] data = postData.getBytes("UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", String.valueOf(data.length));
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.flush();
			out.close();
		}

		int code = conn.getResponseCode();
		// Any status other than 200, even another 2xx code, throws with the code, message and
		// error body.
		if (code != 200) {
			throw new IllegalArgumentException(
					code+" "+conn.getResponseMessage()+" "+read(conn.getErrorStream())
					);
		}
		else
			return read(conn.getInputStream());
	}

	private static String read(InputStream in) throws Exception {
		StringBuffer buf = new StringBuffer();
		// A failed request with no error body has no stream
		if (in == null)
			return buf.toString();
		Reader reader = new InputStreamReader(new BufferedInputStream(in), "UTF-8");
		try {
			// Decodes UTF-8 one char at a time. The finally block closes the reader, and the
			// stream with it, even on failure.
			for (int value=reader.read(); value != -1; value=reader.read()) {
				buf.append((char)value);
			}
		}
		finally {
			reader.close();
		}
		return buf.toString();
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
