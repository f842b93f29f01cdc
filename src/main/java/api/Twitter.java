/*
 * Signs Twitter API requests with OAuth 1.0 HMAC-SHA1 and runs the three-step authorization that
 * yields a token and token secret. get and post build version-1 JSON URLs and pass them to call,
 * which gathers OAuth pairs, signs a base string made from the method, the URL and the sorted
 * parameters, and hands the header and body to the inherited send. The token and secret are loaded
 * from the "twitter-auth" preferences at construction. TwitterAuth clears them and re-runs itself
 * on a new thread, picking each step by which of token, verifier and tokenSecret are still null.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Twitter extends Social {
  private String consumerKey, consumerSecret, callbackURL;
  private String token, tokenSecret;

  public Twitter(Context context, String consumerKey, String consumerSecret, String callbackURL) {
    super(context);

    this.consumerKey = consumerKey;
    this.consumerSecret = consumerSecret;
    this.callbackURL = callbackURL;

    // The file name and the keys "token" and "secret" match those later passed to dismiss, so a
    // finished authorization is reloaded here.
    SharedPreferences prefs = context.getSharedPreferences("twitter-auth", Context.MODE_PRIVATE);
    this.token = prefs.getString("token", null);
    this.tokenSecret = prefs.getString("secret", null);
  }

  /**
   * A token without a secret exists only midway through authorization, after the request-token
   * step.
   */
  public boolean isAuthorized() {
    return tokenSecret != null;
  }

  public Dialog showAuthorization() {
    return new TwitterAuth();
  }

  public String get(String url, Object... params) throws Exception {
    return call(false, "https://api.twitter.com/1/" + url + ".json", false, params);
  }

  public String post(String url, Object... params) throws Exception {
    return call(true, "https://api.twitter.com/1/" + url + ".json", false, params);
  }

  /**
   * Used for the OAuth endpoints: it always POSTs, and its pairs go into the Authorization header
   * instead of the body.
   */
  private String call(String url, Object... params) throws Exception {
    return call(true, url, true, params);
  }

  /**
   * params must have even length, since params[i+1] is read for each name, and pairs with a null
   * value are skipped.
   */
  private String call(boolean post, String url, boolean oauth, Object[] params) throws Exception {
    List<String> oauthParams = new ArrayList<String>();

    if (oauth)
      for (int i=0, len = params.length; i < len; i+=2) {
        if (params[i+1] != null) {
          oauthParams.add(params[i].toString());
          oauthParams.add(encode(params[i+1].toString()));
        }
      }

    oauthParams.add("oauth_consumer_key");
    oauthParams.add(consumerKey);

    oauthParams.add("oauth_nonce");
    oauthParams.add(Long.toString(System.currentTimeMillis(), 36));

    oauthParams.add("oauth_signature_method");
    oauthParams.add("HMAC-SHA1");

    oauthParams.add("oauth_timestamp");
    oauthParams.add(String.valueOf(System.currentTimeMillis()/1000));

    oauthParams.add("oauth_version");
    oauthParams.add("1.0");

    // During the request-token step no token exists yet, so the header carries no oauth_token.
    if (token != null) {
      oauthParams.add("oauth_token");
      oauthParams.add(token);
    }

    StringBuffer oauthHeader = new StringBuffer("OAuth ");
    Map<String, String> signedParams = new HashMap<String, String>();
    // Each header pair also enters the signature base.
    for (int i=0, len=oauthParams.size(); i < len; i+=2) {
      String key = oauthParams.get(i), val = oauthParams.get(i+1);
      if (i > 0)
        oauthHeader.append(',');
      oauthHeader.append(key).append("=\"").append(val).append('"');
      signedParams.put(key, val);
    }

    // Any InputStream value makes the request multipart.
    boolean multipart = false;

    if (!oauth) {
      for (int i=1, len=params.length; i < len; i+=2) {
        if (params[i] instanceof InputStream) {
          multipart = true;
          break;
        }
      }
    }

    StringBuffer data = new StringBuffer();

    if (!oauth)
      for (int i=0, len=params.length; i < len; i+=2) {
        // Stream values are left out of the text body and reach send only through params.
        if (params[i+1] != null && !(params[i+1] instanceof InputStream)) {
          String key = params[i].toString(), val = encode(params[i+1].toString());

          if (data.length() > 0)
            data.append('&');
          data.append(key).append('=').append(val);

          // A multipart body is not signed, so only the OAuth pairs enter the base string then.
          if (!multipart)
            signedParams.put(key, val);
        }
      }

    StringBuffer signatureBase = new StringBuffer(post ? "POST" : "GET");
    signatureBase.append('&');
    signatureBase.append(encode(url));
    signatureBase.append('&');

    // A HashMap keeps only the last value for a repeated name, and sorting the keys gives the
    // ordered parameter string the signature needs.
    List<String> signedKeys = new ArrayList<String>(signedParams.keySet());
    Collections.sort(signedKeys);

    StringBuffer nameValParams = new StringBuffer();
    for (int i=0, len=signedKeys.size(); i < len; ++i) {
      String key = signedKeys.get(i), val = signedParams.get(key);
      if (i > 0)
        nameValParams.append('&');
      nameValParams.append(key).append('=').append(val);
    }
    // The joined pairs are encoded again, so '=' and '&' inside them become %3D and %26.
    signatureBase.append(encode(nameValParams.toString()));

    // Before a secret exists the key is the consumer secret followed by a trailing '&'.
    StringBuffer signingKey = new StringBuffer(consumerSecret);
    signingKey.append('&');
    if (tokenSecret != null)
      signingKey.append(tokenSecret);

    Mac mac = Mac.getInstance("HmacSHA1");
    SecretKeySpec spec =
      new SecretKeySpec(signingKey.toString().getBytes(), "HmacSHA1");
    mac.init(spec);

    byte[] rawHMAC = mac.doFinal(signatureBase.toString()
                         .getBytes());
    oauthHeader.append(",oauth_signature=\"")
               .append(encode(base64Encode(rawHMAC))).append("\"");

    // The query is added only after signing, because the base string uses the bare URL.
    if (!post && data.length() > 0)
      url += '?' + data.toString();

    return send(post, multipart, true, url, data.toString(), oauthHeader.toString(), params);
  }

  /**
   * Turns URLEncoder's form encoding into percent encoding: "a b*~" becomes "a%20b%2A~".
   */
  private static String encode(String value) throws UnsupportedEncodingException {
    return URLEncoder.encode(value, "UTF-8")
        .replace("*", "%2A")
        .replace("+", "%20")
        .replace("%7E", "~");
  }

  private static String base64Encode(byte[] bytes) {
    char[] charTable ={
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
        'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
        'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
        'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
        'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
        'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
        'w', 'x', 'y', 'z', '0', '1', '2', '3',
        '4', '5', '6', '7', '8', '9', '+', '/'
      };
      
      // The output length rounds up to whole groups of four: a 20-byte HMAC gives (22/3)*4 = 28
      // chars.
      char[] chars = new char[(((bytes.length + 2 ) / 3 ) * 4)];
      
      int[] group = new int[3];
      int byteIndex = 0;
      
      // every 3 input bytes become 4 output chars
      for (int i = 0, charsLen = chars.length, bytesLen = bytes.length; i < charsLen; i+=4, byteIndex+=3) {
        for (int j = 0; j < group.length; j++)
          group[j] = (byteIndex + j) < bytesLen ? (bytes[byteIndex+j] < 0 ? bytes[byteIndex+j]+256 : bytes[byteIndex+j]) : 0;
          
        chars[i]  = charTable[(group[0] >> 2)];
        chars[i+1] = charTable[((group[0] & 3) << 4) + ((byteIndex + 1) < bytesLen ? (group[1] >> 4) : 0)];
        // A missing second or third byte becomes '=' padding, so 20 bytes end with one '='.
        chars[i+2] = (byteIndex + 1) < bytesLen ? charTable[((group[1] & 0xf) << 2) + ((byteIndex + 2) < bytesLen ? (group[2] >> 6) : 0)] : '=';
        chars[i+3] = (byteIndex + 2) < bytesLen ? charTable[(group[2] & 0x3f)] : '=';
      }
      
      return new String(chars);
  }

  /**
   * Returns the text after the first startTag up to the next '&' or the end, or null if the tag is
   * absent: ("oauth_token=ab&x=1", "oauth_token=") gives "ab".
   */
  private static String getParam(String str, String startTag) {
    int startIndex = str.indexOf(startTag);
    if (startIndex == -1)
      return null;
    startIndex += startTag.length();
    int endIndex = str.indexOf('&', startIndex);
    return endIndex == -1 ? str.substring(startIndex) : str.substring(startIndex, endIndex);
  }

  private class TwitterAuth extends Authorization {
    private String verifier;

    public TwitterAuth() {
      super();
      // Clearing both fields makes the first run take the request-token branch.
      Twitter.this.token = Twitter.this.tokenSecret = null;
      new Thread(this).start();
    }

    @Override
    public void run() {
      if (handleException())
        return;

      if (Twitter.this.token == null) {
        try {
          String response = Twitter.this.call("https://api.twitter.com/oauth/request_token", "oauth_callback", callbackURL);
          Twitter.this.token = getParam(response, "oauth_token=");
          postHandler(null);
        } catch (Throwable t) {
          postHandler(t);
        }
      } else if (verifier == null) {
        // This step only loads the page, and the flow resumes in pageStarted once the browser
        // reaches the callback.
        loadUrl("https://api.twitter.com/oauth/authorize?oauth_token=" + Twitter.this.token);
      } else if (Twitter.this.tokenSecret == null) {
        try {
          // The response replaces the request token with the access token and supplies the secret.
          String response = Twitter.this.call("https://api.twitter.com/oauth/access_token", "oauth_callback", callbackURL, "oauth_verifier", verifier);
          Twitter.this.token = getParam(response, "oauth_token=");
          Twitter.this.tokenSecret = getParam(response, "oauth_token_secret=");
          postHandler(null);
        } catch (Throwable t) {
          postHandler(t);
        }
      } else
        dismiss("twitter-auth", "token", Twitter.this.token, "secret", Twitter.this.tokenSecret);
    }

    @Override
    void pageStarted(WebView view, String url) {
      // A redirect to the callback is stopped before it loads, and its oauth_verifier is read from
      // the URL.
      if (url.startsWith(callbackURL)) {
        view.stopLoading();
        verifier = getParam(url, "oauth_verifier=");
        if (verifier != null) {
          ((ViewGroup)view.getParent()).removeView(view);
          // With the verifier set and the secret still null, the new run takes the access-token
          // branch.
          new Thread(this).start();
        }
        else
          cancel();
      }
    }
  }
}
