/*
 * Exchanges a Weibo OAuth2 authorization code for an access token, saves it with its token info,
 * and broadcasts the result. WeiboLoginActivity passes the code to TokenCallback, which stores it
 * in authCode and starts AccessTokenTask. That task POSTs the code to the token endpoint and
 * parses access_token and uid. It then calls saveTokenInfo, which queries the token-info endpoint
 * and persists everything through WeiboTokenStore, and finally calls broadcastResult. setCallback
 * must be called before a code arrives, because both the failure path and onPostExecute call the
 * callback without a null check.
 */
package com.elsadex.instaxshare.sns.weibo;

import com.elsadex.instaxshare.sns.flickr.FlickrApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import account.WeiboTokenStore;

import app.ui.ProgressDialog2;
import app.ui.StringResources;

import app.editor.InstaxUtil;

public class WeiboAuth {                                         // サービス固有実装
    private Context context;

    // Config Constants
    public String clientId;
    public String clientSecret;
    private String tokenUrl;
    /**
     * Static so that WeiboLoginActivity's LoginWebViewClient can test redirect URLs against it;
     * each construction reloads it from resources.
     */
    public static String redirectUri;

    private String accessToken;
    private String authCode;

    private String tag = "WeiboImpl";
    private AuthCallback callback;
    public TokenCallback tokenCallback;

    private WeiboTokenStore tokenStore;
    private ProgressDialog2 progressDialog;

    public WeiboAuth(Context context) {
        this.context = context;
        tokenStore = new WeiboTokenStore(this.context);

        clientId = this.context.getResources().getString(StringResources.weiboClientId);
        clientSecret = this.context.getResources().getString(StringResources.weiboClientSecret);
        redirectUri = this.context.getResources().getString(StringResources.weiboRedirectUri);
        // The query string carries every token parameter except the code, which is sent only in
        // the POST body of AccessTokenTask; the host comes from FlickrApi.getServer with the
        // public Weibo API host as its default argument.
        tokenUrl = FlickrApi.getServer(context, "https://api.weibo.com") + "/oauth2/access_token?client_id=" + clientId + "&client_secret=" + clientSecret
                + "&redirect_uri=" + redirectUri + "&grant_type=authorization_code";

        tokenCallback = new TokenCallback();

        // Starts as the stored token and is overwritten by AccessTokenTask; saveTokenInfo reads
        // this field, so a new token must be assigned here before saveTokenInfo runs.
        accessToken = tokenStore.getAccessToken();
        progressDialog = new ProgressDialog2(this.context);
    }

    /**
     * The code is kept in a field because AccessTokenTask takes no parameters and reads authCode
     * from doInBackground.
     */
    private void requestToken(String code) {
        this.authCode = code;

        AccessTokenTask atTask = new AccessTokenTask();
        atTask.execute();
    }

    /**
     * Handed to the login activity as its LoginCallback; a received code starts the token
     * exchange, while onError does nothing here.
     */
    public class TokenCallback implements WeiboLoginActivity.LoginCallback {
        @Override
        public void onCodeReceived(String code) {
            requestToken(code);
        }

        @Override
        public void onError(String error) {
        }
    }

    /**
     * succeeded becomes true only after the token is parsed, saved and broadcast, so onSuccess is
     * called only when all three steps complete.
     */
    public class AccessTokenTask extends AsyncTask<Void, Void, Void> {
        private boolean succeeded;

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String response;
            HttpURLConnection urlConnection = null;
            OutputStreamWriter wr = null;
            try {
                URL url = new URL(tokenUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                wr = new OutputStreamWriter(urlConnection.getOutputStream());

                // Form-encoded body; the values are appended as they are, without URL encoding.
                wr.write("client_id=" + clientId + "&client_secret=" + clientSecret
                        + "&grant_type=authorization_code" + "&redirect_uri=" + redirectUri + "&code=" + authCode);
                wr.flush();

                response = InstaxUtil.readStreamToString(urlConnection.getInputStream());

                JSONTokener tokener = new JSONTokener(response);
                JSONObject jsonObject = (JSONObject) tokener.nextValue();

                // getString throws JSONException when access_token or uid is absent, which lands
                // in the catch below and reports a failure.
                accessToken = jsonObject.getString("access_token");
                String tempUid = jsonObject.getString("uid");
                urlConnection.disconnect();

                // Saving runs before broadcasting, so if saveTokenInfo throws, no broadcast is
                // sent and succeeded stays false.
                saveTokenInfo(accessToken, tempUid); // 取得されたトークンはUID情報と紐付いて端末内に保存される
                broadcastResult(tempUid, accessToken);
                succeeded = true;

            } catch (Exception e) {
                // Runs on the background thread, unlike onSuccess, which runs in onPostExecute on
                // the UI thread.
                callback.onFailure("Failed to get access token");
                e.printStackTrace();
            } finally {
                closeQuietly(wr, urlConnection);
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (succeeded)
                callback.onSuccess();
            super.onPostExecute(result);
        }

    }

    public void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Shared cleanup for both requests; a close failure is swallowed so that disconnect still
     * runs.
     */
    private static void closeQuietly(OutputStreamWriter wr, HttpURLConnection conn) {
        if (wr != null) {
            try {
                wr.close();
            } catch (IOException ignored) {
            }
        }
        if (conn != null)
            conn.disconnect();
    }

    /**
     * Both the request body and the stored token use the accessToken field; the savedToken
     * parameter is not read, and AccessTokenTask passes the same value anyway.
     */
    public void saveTokenInfo(String savedToken, String savedUid) throws IOException, JSONException {
        HttpURLConnection urlConnection = null;
        OutputStreamWriter wr = null;
        String response = null;
        try {
            URL url = new URL(FlickrApi.getServer(context, "https://api.weibo.com") + "/oauth2/get_token_info");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write("access_token=" + accessToken);
            wr.flush();

            response = InstaxUtil.readStreamToString(urlConnection.getInputStream());
            // When the JSON comes wrapped in an HTML page, everything before the first {"uid" is
            // cut off. If that marker is absent, indexOf gives -1 and substring throws, which the
            // catch logs and rethrows.
            if (response != null && response.contains("<!DOCTYPE HTML PUBLIC")) {
                InstaxUtil.logDebug(tag, "レスポンスの形式 : HTML");
                int start = response.indexOf("{\"uid\"");
                response = response.substring(start);
            }

            JSONTokener tokener = new JSONTokener(response);
            JSONObject jsonObject = (JSONObject) tokener.nextValue();

            // create_at and expire_in are kept as strings; WeiboLoginActivity.isTokenValid later
            // parses them as seconds.
            String savedCreate = jsonObject.getString("create_at");
            String savedExpire = jsonObject.getString("expire_in");

            tokenStore.saveTokenInfo(accessToken, savedUid, savedCreate, savedExpire);

        } catch (Exception e) {
            InstaxUtil.logMessage(tag, "トークン情報取得中に例外発生", e, true);
            if (response != null) {
                InstaxUtil.logDebug(tag, "取得したレスポンス : " + response.toString());
            }
            // Rethrown so that AccessTokenTask skips the broadcast and reports a failure.
            throw e;
        } finally {
            closeQuietly(wr, urlConnection);
        }
    }

    // Interfaces
    public interface AuthCallback {
        void onFailure(String error);

        void onSuccess();
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    /**
     * The broadcast is limited to this app's package, and ResponseReceiver reads the uid and token
     * with the same two extra keys used here.
     */
    public void broadcastResult(String uid, String accessToken) {
        Intent intent = new Intent();
        intent.setAction("com.varundroid.instademo.responselistener");
        intent.setPackage(context.getPackageName());
        intent.putExtra("90293d69-2eae-4ccd-b36c-a8d0c4c1bec6", uid);
        intent.putExtra("bed6838a-65b0-44c9-ab91-ea404aa9eefc", accessToken);
        context.sendBroadcast(intent);
    }

}
