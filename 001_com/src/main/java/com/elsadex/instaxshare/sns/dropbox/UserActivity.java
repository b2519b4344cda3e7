/*
 * Starts a background load as soon as the activity is created. LoadTask reads a stored access
 * token or obtains one, then hands it and the server setting to ImageLoaderFactory. It then pages
 * through one recursive listing of the account and groups the image files by parent folder. On the
 * UI thread, the result replaces the album's Dropbox source, and the activity finishes in every
 * case.
 */
package com.elsadex.instaxshare.sns.dropbox;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.elsadex.instaxshare.sns.flickr.FlickrApi;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;
import app.editor.InstaxUtil;
import app.loader.ImageLoaderFactory;
import app.ui.BaseActivity;

/**
 * Dropbox sign-in and the user's photos. The token and the user stay in the "dropbox-sample"
 * preferences ("access-token", "user-id") until the album's logout; a failed load drops the
 * token, so the next start signs in again. The image files of the user's Dropbox fill the
 * album's GROUP_DROPBOX, one folder per Dropbox folder; then the screen
 * returns RESULT_OK (RESULT_CANCELED when the sign-in or the listing fails).
 */
public class UserActivity extends BaseActivity {

    private static final String tag = "UserActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LoadTask().execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<PhotoFolder>> {
        @Override
        protected ArrayList<PhotoFolder> doInBackground(Void... params) {
            try {
                SharedPreferences prefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
                // The empty default leaves server empty when no SNS server is set. Sign-in then
                // falls back to the Dropbox API host, while ImageLoaderFactory.init receives the
                // empty string.
                String server = FlickrApi.getServer(UserActivity.this, "");
                String token = prefs.getString("access-token", null);
                if (token == null) {
                    // Runs only when no token is stored; a stored token skips sign-in entirely.
                    JSONObject account = FlickrApi.signIn(server.length() > 0 ? server : "https://api.dropboxapi.com", "dropbox");
                    token = account.getString("access_token");
                    prefs.edit().putString("access-token", token).putString("user-id", account.optString("uid")).apply();
                }
                ImageLoaderFactory.init(token, server);
                // LinkedHashMap keeps the folders in the order in which their first image was met.
                Map<String, PhotoFolder> folders = new LinkedHashMap<String, PhotoFolder>();
                // Listing from the root path "" with recursion covers the whole account through
                // one cursor chain instead of one call per folder.
                ListFolderResult result = ImageLoaderFactory.create().files().listFolderBuilder("").withRecursive(true).start();
                while (true) {
                    for (Metadata entry : result.getEntries()) {
                        String name = entry.getName().toLowerCase();
                        // Skips folders and other non-file entries. The extension test runs on the
                        // lower-cased name, so PHOTO.JPG counts.
                        if (!(entry instanceof FileMetadata) || !(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                            continue;
                        }
                        String path = entry.getPathLower();
                        // Parent is the lower-case path up to its last slash. /trip/b.png gives
                        // /trip, named trip below; /a.jpg gives an empty parent, named Dropbox.
                        String parent = path.substring(0, path.lastIndexOf('/'));
                        PhotoFolder folder = folders.get(parent);
                        if (folder == null) {
                            folder = new PhotoFolder();
                            folder.path = parent;
                            folder.name = parent.length() == 0 ? "Dropbox" : parent.substring(parent.lastIndexOf('/') + 1);
                            folder.dateText = folder.name;
                            folders.put(parent, folder);
                        }
                        Photo photo = new Photo();
                        photo.bindFileInfo((FileMetadata) entry);
                        photo.fileName = entry.getName();
                        folder.photos.add(photo);
                        // Set after each add, so once the listing ends it equals the folder's
                        // photo count.
                        folder.position = folder.photos.size();
                    }
                    // When getHasMore is false the paging ends; otherwise the cursor fetches the
                    // next page with a client from ImageLoaderFactory.create.
                    if (!result.getHasMore()) {
                        break;
                    }
                    result = ImageLoaderFactory.create().files().listFolderContinue(result.getCursor());
                }
                return new ArrayList<PhotoFolder>(folders.values());
            } catch (Exception e) {
                InstaxUtil.logMessage(tag, "Dropbox の読み込みに失敗", e, true);
                // Any failure drops the token, even a listing error after a successful sign-in, so
                // the next run signs in again; user-id is left as it was.
                getSharedPreferences("dropbox-sample", MODE_PRIVATE).edit().remove("access-token").apply();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoFolder> folders) {
            // null comes only from the catch branch above.
            if (folders == null) {
                setResult(RESULT_CANCELED);
            } else {
                PhotoAlbumManager albumManager = PhotoAlbumManager.getInstance();
                albumManager.setSource(InstaxUtil.PhotoGroup.GROUP_DROPBOX);
                // Runs after setSource, so it acts on the source that is current once
                // GROUP_DROPBOX is selected.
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
