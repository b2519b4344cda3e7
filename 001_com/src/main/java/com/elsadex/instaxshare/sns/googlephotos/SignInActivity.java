/*
 * Signs the user in to Google with read-only Photos Library access, then loads their albums and
 * photos into the shared PhotoAlbumManager and finishes with a result. onStart tries a silent
 * sign-in and passes the outcome to handleSignInResult, which either starts the load or, if the
 * launching intent asked for it, opens the interactive sign-in screen once; that screen's reply
 * returns through onActivityResult. LoadAlbumsTask pages through the album list, adding an Auto
 * Backup folder plus one folder per album, then hands off to LoadItemsTask. LoadItemsTask pages
 * each folder's media through fetchAlbumPage or fetchAutoBackupPage. The activity finishes with
 * RESULT_CANCELED when sign-in or a load step fails, and otherwise with RESULT_OK.
 */
package com.elsadex.instaxshare.sns.googlephotos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elsadex.instaxshare.sns.flickr.FlickrApi;

import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;
import app.editor.InstaxUtil;
import app.ui.BaseFragmentActivity;
import app.ui.ProgressDialog2;
import app.ui.ResourceIdsE;
import app.ui.StringResources;

/**
 * enableAutoManage in onCreate registers this activity as the connection-failure listener, and
 * onClick dispatches by view id to sign-in, sign-out or revoke.
 */
public class SignInActivity extends BaseFragmentActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener {

    /**
     * Set on each successful sign-in; the load tasks and page fetchers read it to request access
     * tokens, so they may only run after it is set.
     */
    GoogleSignInAccount account;
    ResultHandler resultHandler;
    /**
     * Taken from the launching intent's isStartLogin extra; it is cleared on success or after one
     * interactive attempt, so a second failure cancels instead of looping.
     */
    boolean startLogin = false;
    boolean logout = false;
    /**
     * Set when the album load starts and never cleared, so LoadAlbumsTask runs at most once per
     * instance even though onStart, and so handleSignInResult, runs again after returning from the
     * sign-in screen.
     */
    boolean albumsLoading = false;

    /**
     * Request code that onActivityResult matches to recognise the sign-in screen's reply.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient apiClient;
    /**
     * Shown only while silent sign-in is pending; the load tasks use the separate progress dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Used in the sign-in options, the API client and every token request, where it is prefixed
     * with oauth2: to form the token scope string.
     */
    private Scope scope = new Scope("https://www.googleapis.com/auth/photoslibrary.readonly");
    private PhotoAlbumManager albumManager;
    private ProgressDialog2 progress;

    private void handleSignInResult(GoogleSignInResult result)
    {
        if (result.isSuccess())
        {
            startLogin = false;
            // Signed in successfully, load the albums.
            account = result.getSignInAccount();

            // The account photo URL, when present, becomes the manager's single title; otherwise
            // the titles are set to null.
            if (account.getPhotoUrl() != null) {
                albumManager.setTitles(new String[]{account.getPhotoUrl().toString()});
            }
            else {
                albumManager.setTitles(null);
            }

            if (!albumsLoading) {
                albumsLoading = true;
                new LoadAlbumsTask().execute();
            }
        }
        else
        {
            if (startLogin)
            {
                // startLogin is cleared right after launching, before the reply arrives, so when
                // the reply comes back through onActivityResult a second failure reaches the
                // cancel branch.
                startSignIn();
                startLogin = false;
            }
            else
            {
                // Without a pending sign-in request, a failed sign-in ends the activity as
                // canceled.
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        }
    }

    private void hideProgress()
    {
        // hide keeps the dialog object for reuse by showProgress; onStop dismisses it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.hide();
    }

    private void revokeAccess()
    {
        // The callback is empty, so the revoke outcome triggers nothing here; the same holds for
        // signOut.
        Auth.GoogleSignInApi.revokeAccess(apiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }

    private void showProgress()
    {
        // The dialog is created on first use and reused afterwards.
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(StringResources.progress_message));
            progressDialog.setIndeterminate(true);
        }

        progressDialog.show();
    }

    private void startSignIn()
    {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signOut()
    {
        Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }

    /**
     * Fetches one page of up to 100 media items from the album whose id is folder.path, adds the
     * photo items to folder, and returns the next page token, or an empty string when paging
     * should stop; LoadItemsTask loops until the empty string comes back.
     */
    private String fetchAlbumPage(PhotoFolder folder, String pageToken) throws GoogleAuthException, IOException, JSONException {
        JSONArray array;
        // A fresh access token is requested for every page rather than once per folder.
        String authToken = GoogleAuthUtil.getToken(SignInActivity.this, account.getAccount(), "oauth2:" + scope.toString());

        HttpURLConnection conn = (HttpURLConnection) new URL(FlickrApi.getServer(SignInActivity.this, "https://photoslibrary.googleapis.com") + "/v1/mediaItems:search").openConnection();
        conn.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Authorization", "Bearer " + authToken);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.connect();
        PrintWriter out = new PrintWriter(conn.getOutputStream());
        // An empty pageToken marks the first page, so the pageToken field is left out of the body.
        if(!pageToken.isEmpty())
            out.print(String.format("{\"albumId\":\"%s\", \"pageSize\":\"100\", \"pageToken\":\"%s\"}", folder.path, pageToken));
        else
            out.print(String.format("{\"albumId\":\"%s\", \"pageSize\":\"100\"}", folder.path));
        out.close();

        // getResponseCode waits for the status; with HttpURLConnection an error status makes
        // getInputStream throw IOException, which aborts the caller's whole load.
        conn.getResponseCode();

        String nextPageToken = "";
        // An unparsable body yields null here, which leaves nextPageToken empty and stops paging.
        JSONObject images = parseJson(conn.getInputStream());
        conn.disconnect();
        if (images != null) {
            // For example, a page holding items and a token returns that token, while an empty
            // mediaItems array, or a missing one, returns an empty string even when a token was
            // sent.
            String token = images.optString("nextPageToken", "");
            if ((array = images.optJSONArray("mediaItems")) != null) {
                if (array.length() != 0) // Keep paginating only if photos were fetched
                    nextPageToken = token;

                for (int i = 0; i < array.length(); i++) {
                    Photo photo = new Photo();

                    JSONObject entry = array.getJSONObject(i);
                    photo.fileName = entry.getString("id");
                    photo.url = entry.getString("baseUrl");
                    JSONObject meta = entry.getJSONObject("mediaMetadata");
                    photo.width = meta.getInt("width");
                    photo.height = meta.getInt("height");
                    // Only items with a photo object in mediaMetadata are added; the rest are
                    // skipped but still fill the page.
                    if ((meta.optJSONObject("photo")) != null) {
                        // The thumbnail URL is baseUrl with a size suffix appended.
                        photo.thumbnailUrl = entry.getString("baseUrl") + "=w240-h240";
                        photo.description = entry.optString("description");
                        // folderName carries the item's creationTime string.
                        photo.folderName = meta.getString("creationTime");

                        folder.addPhoto(photo, false);
                    }
                }
            }
        }

        return nextPageToken;
    }

    /**
     * Same request, parsing and paging contract as fetchAlbumPage, but the body filters by a date
     * range from year 1 to year 9999 instead of naming an album; the results fill the AutoBackup
     * folder.
     */
    private String fetchAutoBackupPage(PhotoFolder folder, String pageToken) throws GoogleAuthException, IOException, JSONException {
        JSONArray array;
        String authToken = GoogleAuthUtil.getToken(SignInActivity.this, account.getAccount(), "oauth2:" + scope.toString());

        HttpURLConnection conn = (HttpURLConnection) new URL(FlickrApi.getServer(SignInActivity.this, "https://photoslibrary.googleapis.com") + "/v1/mediaItems:search").openConnection();
        conn.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Authorization", "Bearer " + authToken);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.connect();
        PrintWriter out = new PrintWriter(conn.getOutputStream());

        if(!pageToken.isEmpty())
            out.print(String.format("{\"filters\": {\"dateFilter\": {\"ranges\": [{\"startDate\": {\"year\": 1,\"month\": 0,\"day\": 0},\"endDate\": {\"year\": 9999,\"month\": 0,\"day\": 0}}]}},\"pageSize\": 100,\"pageToken\": \"%s\"}", pageToken));
        else
            out.print("{\"filters\": {\"dateFilter\": {\"ranges\": [{\"startDate\": {\"year\": 1,\"month\": 0,\"day\": 0},\"endDate\": {\"year\": 9999,\"month\": 0,\"day\": 0}}]}},\"pageSize\": 100}");
        out.close();

        conn.getResponseCode();

        String nextPageToken = "";
        JSONObject images = parseJson(conn.getInputStream());
        conn.disconnect();
        if (images != null) {
            String token = images.optString("nextPageToken", "");
            if ((array = images.optJSONArray("mediaItems")) != null) {
                if (array.length() != 0) // Keep paginating only if photos were fetched
                    nextPageToken = token;

                for (int i = 0; i < array.length(); i++) {
                    Photo photo = new Photo();

                    JSONObject entry = array.getJSONObject(i);
                    photo.fileName = entry.getString("id");
                    photo.url = entry.getString("baseUrl");
                    JSONObject meta = entry.getJSONObject("mediaMetadata");
                    photo.width = meta.getInt("width");
                    photo.height = meta.getInt("height");
                    if ((meta.optJSONObject("photo")) != null) {
                        photo.thumbnailUrl = entry.getString("baseUrl") + "=w240-h240";
                        photo.description = entry.optString("description");
                        photo.folderName = meta.getString("creationTime");

                        folder.addPhoto(photo, false);
                    }
                }
            }
        }

        return nextPageToken;
    }

    /**
     * Reads the whole stream as UTF-8, joining lines with no separator, and parses it as one JSON
     * object; any read or parse failure is logged and yields null. The finally block closes the
     * stream on every path.
     */
    private JSONObject parseJson(InputStream is)
    {
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            for (;;)
            {
                String rLine = reader.readLine();
                if (rLine != null)
                {
                    sb.append(rLine);
                }
                else
                {
                    break;
                }
            }
            is.close();

            return new JSONObject(sb.toString());
        }
        catch (Exception e1)
        {
            Log.d("-----------------", e1.getMessage());
            return null;
        }
        finally
        {
            try { is.close(); } catch (IOException e2) { }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The sign-in result is built from the returned intent and goes through the same
            // handling as silent sign-in.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();

        if(i == ResourceIdsE.sign_in_button){
            startSignIn();
        } else if (i == ResourceIdsE.sign_out_button) {
            signOut();
        } else if (i == ResourceIdsE.disconnect_button) {
            revokeAccess();
        }
    }

    /**
     * Left empty, so a connection failure causes no action in this activity.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The shared manager is switched to the Google Photos group and removeCurrentSource is
        // called before the load tasks add any folders.
        albumManager = PhotoAlbumManager.getInstance();
        albumManager.setSource(InstaxUtil.PhotoGroup.GROUP_GOOGLEPHOTO);
        albumManager.removeCurrentSource();

        // This dialog covers both load tasks and is dismissed by whichever task finishes the
        // activity.
        progress = new ProgressDialog2(this);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(scope)
                .requestEmail()
                .build();


        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addScope(scope)
                .build();

        // Finishes the activity with RESULT_OK when it receives a message whose what is 100.
        resultHandler = new ResultHandler();

        // Extras are read only when present, and both flags default to false.
        if(getIntent().getExtras() != null )
        {
            startLogin = getIntent().getBooleanExtra("isStartLogin", false);
            logout = getIntent().getBooleanExtra("isLogout", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return from the sign-in screen, any leftover silent sign-in dialog is hidden.
        hideProgress();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including the return from the sign-in screen; albumsLoading keeps a
        // second successful result from reloading.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.

            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // Otherwise wait for the silent sign-in attempt to complete.
            showProgress();
            // The progress dialog stays up until the pending silent sign-in reports back.
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    hideProgress();
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onStop dismisses the dialog rather than hiding it, so it is not left attached to a
        // stopped activity.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Runs first after sign-in and chains into LoadItemsTask on success.
     */
    private class LoadAlbumsTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... urls) {
            try {
                // The path AutoBackup is the marker LoadItemsTask checks to choose
                // fetchAutoBackupPage instead of fetchAlbumPage.
                PhotoFolder autoBackup = new PhotoFolder();
                autoBackup.path = "AutoBackup";
                autoBackup.dateText = "Auto Backup";
                albumManager.addGroup(autoBackup);

                // One token serves every album page in this task.
                String authToken = GoogleAuthUtil.getToken(SignInActivity.this, account.getAccount(), "oauth2:" + scope.toString());

                boolean lastPage = false;
                String pageToken = "";
                JSONArray array;
                // The loop ends once a parsed response carries no nextPageToken, or when a
                // response does not parse.
                while (!lastPage) {
                    String nextPage = "";
                    // Album pages request 20 entries, and a nonempty pageToken is appended to
                    // fetch the following page.
                    if(!pageToken.isEmpty())
                        nextPage = "?pageSize=20&pageToken=" + pageToken;
                    else
                        nextPage = "?pageSize=20";

                    HttpURLConnection conn = (HttpURLConnection) new URL(FlickrApi.getServer(SignInActivity.this, "https://photoslibrary.googleapis.com") + "/v1/albums" + nextPage).openConnection();
                    conn.setRequestMethod("GET");
                    // The album list request is a GET, and its token header uses the OAuth prefix.
                    conn.setRequestProperty("Authorization", "OAuth " + authToken);
                    conn.getResponseCode();

                    JSONObject albums = parseJson(conn.getInputStream());
                    conn.disconnect();
                    // An unparsable page ends the task with false, which finishes the activity as
                    // canceled.
                    if (albums == null)
                        return false;

                    if (albums != null) {
                        pageToken = albums.optString("nextPageToken", "");
                        if (pageToken.isEmpty())
                            lastPage = true;

                        if ((array = albums.optJSONArray("albums")) != null) {
                            for (int i = 0; i < array.length(); i++) {
                                PhotoFolder albumFolder = new PhotoFolder();

                                JSONObject entry = array.getJSONObject(i);
                                albumFolder.path = entry.getString("id");
                                albumFolder.dateText = entry.getString("title");
                                // position stores the album's item count, defaulting to 0 when the
                                // count is absent.
                                albumFolder.position = entry.optInt("mediaItemsCount", 0);
                                albumFolder.name = null;
                                albumFolder.selected = false;

                                albumManager.addGroup(albumFolder);
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Any token, network or JSON error ends the task with false.
                return false;
            }
            return true;
        }

        /**
         * On success the progress dialog stays up while LoadItemsTask takes over, since that task
         * dismisses it when it finishes.
         */
        protected void finishLoading(Boolean result) {

            // A failed album load finishes with RESULT_CANCELED.
            if(!result)
            {

                if(progress.isShowing())
                    progress.dismiss();

                setResult(Activity.RESULT_CANCELED, null);
                finish();

                return;
            }

            // Media is fetched only when the manager holds folders; otherwise the activity
            // finishes with RESULT_OK at once.
            if(albumManager.getItems().size() > 0)
                new LoadItemsTask().execute();
            else
            {
                if(progress.isShowing())
                    progress.dismiss();

                setResult(Activity.RESULT_OK, null);
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            progress.showProgress();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishLoading(result);
        }
    }

    private class LoadItemsTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... urls) {

            try {
                // Phones use 3 items per page and tablets use 5.
                int pageCount = 3;
                if(InstaxUtil.isTablet(getApplicationContext())){
                    pageCount = 5;
                }

                // Each folder's pages are fetched in turn until its fetcher returns an empty
                // token; an exception in any folder stops the loop for all remaining folders.
                for (PhotoFolder item : (ArrayList<PhotoFolder>) albumManager.getItems()) {

                    if(item.path.equals("AutoBackup")) {

                        String pageToken = "";
                        do {
                            pageToken = fetchAutoBackupPage(item, pageToken);
                        } while (!pageToken.isEmpty());
                    }
                    else {
                        String pageToken = "";
                        do {
                            pageToken = fetchAlbumPage(item, pageToken);
                        } while (!pageToken.isEmpty());
                    }

                    // index is the page count rounded up; for example, 7 photos with pageCount 3
                    // give 7 / 3 = 2, and the remainder 1 adds one, making 3.
                    item.index = (item.photos.size() / pageCount);
                    if ((item.photos.size() % pageCount) != 0)
                        item.index++;
                }
            }
            catch(Exception e)
            {
                return false;
            }
            return true;
        }

        /**
         * A load that stopped partway through a folder finishes with RESULT_CANCELED.
         */
        protected void finishLoading(Boolean result) {

            if(progress.isShowing())
                progress.dismiss();

            // Any failure finishes with RESULT_CANCELED, even when earlier folders already loaded.
            setResult(result ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, null);
            finish();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishLoading(result);
        }
    }

    /**
     * Handles messages posted to resultHandler on the thread that created it.
     */
    public class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                {
                    setResult(android.app.Activity.RESULT_OK, null);
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
