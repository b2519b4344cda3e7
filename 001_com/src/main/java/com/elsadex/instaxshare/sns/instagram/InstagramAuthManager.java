/*
 * Exchanges the authorization code caught by the login web view for an access token. The activity
 * takes CodeCallback from the callback field and passes codes to it; exchangeCode starts
 * TokenExchangeTask, which posts the code to the token endpoint, stores the token and user fields
 * in the session, and broadcasts the name and token inside the app. The auth listener hears of
 * failure on the background thread and of success on the main thread.
 */
package com.elsadex.instaxshare.sns.instagram;

import com.elsadex.instaxshare.sns.flickr.FlickrApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.editor.InstaxUtil;
import session.InstaSession;
import app.ui.ProgressDialog2;
import app.ui.StringResources;

public class InstagramAuthManager {
    /**
     * Static so the activity's web view client can compare redirects against it; each constructor
     * call sets it again from resources.
     */
    public static String redirectUri = null;
    private Context context;
    public CodeCallback callback;
    /**
     * Set by exchangeCode just before the task starts and read by the task on its background
     * thread.
     */
    private String code;
    private InstaSession session;
    public interface AuthListener {
        void onSuccess();
        void onFailure(String msg);
    }
    public String clientId;
    public String clientSecret;
    private String tokenUrl;
    private String accessToken;
    /**
     * Must be set before an exchange ends, since both outcomes call it without a null check.
     */
    private AuthListener authListener;
    private ProgressDialog2 progressDialog;
    public InstagramAuthManager(Context ctx) {
        context = ctx;
        session = new InstaSession(ctx);
        clientId = context.getResources().getString(StringResources.instagram_client_id);
        clientSecret = context.getResources().getString(StringResources.instagram_client_secret);
        redirectUri = context.getResources().getString(StringResources.instagram_redirect_uri);
        tokenUrl = FlickrApi.getServer(ctx, "https://api.instagram.com") + "/oauth/access_token?" +
                "client_id=" + clientId + "&" +
                "client_secret=" + clientSecret + "&" +
                "redirect_uri=" + redirectUri + "&" +
                "grant_type=authorization_code";
        callback = new CodeCallback();
        // Starts with the stored token and is replaced after a successful exchange.
        accessToken = session.getAccessToken();
        progressDialog = new ProgressDialog2(context);
    }

    public void dismissProgress(){
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    public class CodeCallback implements InstaLoginActivity.LoginCallback {
        @Override
        public void onCodeReceived(String code) {
            exchangeCode(code);
        }

        @Override
        public void onError(String error) {

        }
    }
    private void exchangeCode(String code) {
        this.code = code;
        new TokenExchangeTask().execute();
    }
    public class TokenExchangeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask makes that write
         * visible on the main thread.
         */
        private boolean exchangeFailed;
        @Override
        protected void onPreExecute() {
            progressDialog.showProgress();
            super.onPreExecute();
        }
        protected Void exchangeToken(Void... params) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(tokenUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The form fields go in the POST body, alongside the same fields in the token
                // URL's query string.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write("client_id=" + clientId +
                        "&client_secret=" + clientSecret +
                        "&grant_type=authorization_code" +
                        "&redirect_uri=" + redirectUri +
                        "&code=" + code);
                wr.flush();
                wr.close();
                InputStream resp = conn.getInputStream();
                String result = InstaxUtil.readStreamToString(resp);
                resp.close();
                JSONTokener tokenizer = new JSONTokener(result);
                JSONObject jsonObject = (JSONObject) (tokenizer.nextValue());
                // getString throws when a field is missing, so a response without the token or
                // user fields takes the failure path, and nothing is stored or broadcast.
                accessToken = jsonObject.getString("access_token");
                JSONObject userObj = jsonObject.getJSONObject("user");
                String id = userObj.getString("id");
                String userName = userObj.getString("username");
                String fullName = userObj.getString("full_name");
                session.storeAccessToken(accessToken, id, userName, fullName);
                // The broadcast is sent from the background thread, before onSuccess runs.
                sendResultBroadcast(fullName, accessToken);
            } catch (Exception e) {
                exchangeFailed = true;
                authListener.onFailure("Failed to get access token");
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }
        /**
         * Closes the dialog and reports success only if the background step set no failure;
         * failure was already reported there.
         */
        protected void onExchangeDone(Void aVoid) {
            dismissProgress();
            if (!exchangeFailed) {
                authListener.onSuccess();
            }
            super.onPostExecute(aVoid);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            return exchangeToken(voids);
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            onExchangeDone(aVoid);
        }
    }
    public void setAuthListener(AuthListener listener) {
        this.authListener = listener;
    }
    /**
     * setPackage limits delivery to this app, which matches the activity's non-exported receiver;
     * the activity reads only the token extra.
     */
    public void sendResultBroadcast(String nm, String tk) {
        Intent intent = new Intent();
        intent.setAction("com.varundroid.instademo.responselistener");
        intent.setPackage(context.getPackageName());
        intent.putExtra("90293d69-2eae-4ccd-b36c-a8d0c4c1bec6", nm);
        intent.putExtra("bed6838a-65b0-44c9-ab91-ea404aa9eefc", tk);
        context.sendBroadcast(intent);
    }
}
