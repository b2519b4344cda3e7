/*
 * Chooses its work from the starting intent. A logout wipes the flickr preferences and finishes. A
 * login starts LoadTask, which reads the stored token or signs in through the shared FlickrApi and
 * then loads the photo sets in the background. The UI thread then puts the sets into the album's
 * Flickr group. With neither extra set, the activity finishes at once.
 */
package com.elsadex.instaxshare.sns.flickr;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;

import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;
import app.editor.InstaxUtil;
import app.ui.BaseActivity;

/**
 * Flickr sign-in and the user's photo sets. Extra "isStartLogin": signs in (token and user kept
 * in the "flickr" preferences), fills the album's GROUP_FLICKR through FlickrApi and returns
 * RESULT_OK (RESULT_CANCELED on failure). Extra "isLogout": forgets the token and user.
 */
public class LoginActivity extends BaseActivity {

    private static final String tag = "FlickrLogin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("flickr", MODE_PRIVATE);
        // Checked first, so an intent carrying both extras only logs out.
        if (getIntent().getBooleanExtra("isLogout", false)) {
            // clear removes every key of the flickr file, both token and user.
            prefs.edit().clear().apply();
            finish();
        } else if (getIntent().getBooleanExtra("isStartLogin", false)) {
            new LoadTask(prefs).execute();
        } else {
            // Finishes without setResult, so the caller sees the default RESULT_CANCELED.
            finish();
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<PhotoFolder>> {
        private final SharedPreferences prefs;

        LoadTask(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        protected ArrayList<PhotoFolder> doInBackground(Void... params) {
            try {
                // Uses whichever FlickrApi was built last, so one must exist before this activity
                // starts.
                FlickrApi api = FlickrApi.getInstance();
                String token = prefs.getString("access-token", null);
                if (token == null) {
                    JSONObject account = api.signIn();
                    token = account.getString("access_token");
                    prefs.edit().putString("access-token", token).putString("user-id", account.optString("uid")).apply();
                }
                // With no stored user-id, an empty user_id is sent.
                return api.loadAlbums(token, prefs.getString("user-id", ""));
            } catch (Exception e) {
                InstaxUtil.logMessage(tag, "Flickr の読み込みに失敗", e, true);
                // Only the token is dropped, so the next login signs in again while user-id stays.
                prefs.edit().remove("access-token").apply();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoFolder> folders) {
            // null comes only from the catch branch.
            if (folders == null) {
                setResult(RESULT_CANCELED);
            } else {
                PhotoAlbumManager albumManager = PhotoAlbumManager.getInstance();
                albumManager.setSource(InstaxUtil.PhotoGroup.GROUP_FLICKR);
                // Runs after setSource, so it acts on the source that is current once GROUP_FLICKR
                // is selected.
                albumManager.removeCurrentSource();
                for (PhotoFolder folder : folders) {
                    albumManager.addGroup(folder);
                }
                setResult(RESULT_OK);
            }
            // Reached in both branches, so the caller always gets a result code.
            finish();
        }
    }
}
