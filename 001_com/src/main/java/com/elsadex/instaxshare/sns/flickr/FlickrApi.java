/*
 * Wraps HTTP calls with HttpURLConnection and org.json. The constructor resolves the server and
 * API key and registers itself as the shared instance. The static signIn posts a
 * client-credentials form and returns the parsed reply. call builds a REST URL, checks stat and
 * returns the answer. loadAlbums makes one call for the set list and then one per set for its
 * photos. getServer and the static signIn need no instance, so the Dropbox screen uses them as
 * well.
 */
package com.elsadex.instaxshare.sns.flickr;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.album.Photo;
import app.album.PhotoFolder;
import app.editor.InstaxUtil;
import app.ui.StringResources;

/**
 * Flickr REST client (format=json): the user's photo sets and their photos. Made by the album
 * before it starts LoginActivity. Also holds the sign-in request and the SNS server setting that
 * the written login screens (Flickr, Dropbox) share.
 */
public class FlickrApi {

    /**
     * Set by each constructor call, so the latest FlickrApi wins; getInstance returns null until
     * one is built.
     */
    private static FlickrApi instance;

    private final String server;
    private final String apiKey;

    public FlickrApi(Activity activity) {
        server = getServer(activity, "https://api.flickr.com");
        apiKey = activity.getString(StringResources.flickr_api_key);
        instance = this;
    }

    public static FlickrApi getInstance() {
        return instance;
    }

    /**
     * The SNS server setting (preference sns_server_key, e.g. http://127.0.0.1:8080) that takes
     * the place of the services' own hosts; defaultServer when it is not set.
     */
    public static String getServer(Context context, String defaultServer) {
        // Reads the setting from the preference file named by file_key under sns_server_key, with
        // "" when it is absent.
        String server = context.getSharedPreferences(context.getString(StringResources.file_key), Context.MODE_PRIVATE)
                .getString(context.getString(StringResources.sns_server_key), "");
        // An empty setting counts as unset; with defaultServer "" the result is "" as well.
        return server.length() > 0 ? server : defaultServer;
    }

    /**
     * Signs the user in to a service: POST server/oauth2/token. Gives {access_token, uid}.
     */
    public static JSONObject signIn(String server, String service) throws Exception {
        // The caller's server is used as given; "/oauth2/token" is appended directly, so a
        // trailing slash on server would give a double slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/oauth2/token").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                // The body is form-encoded, with the service name URL-encoded, for example
                // grant_type=client_credentials&client_id=flickr.
                out.write(("grant_type=client_credentials&client_id=" + URLEncoder.encode(service, "UTF-8")).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // getInputStream throws an IOException on an HTTP error status, and the JSONObject
            // constructor throws on a body that is not JSON; either way the exception reaches the
            // caller.
            return new JSONObject(InstaxUtil.readStreamToString(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Uses the server chosen at construction and the service name flickr.
     */
    public JSONObject signIn() throws Exception {
        return signIn(server, "flickr");
    }

    private JSONObject call(String method, String token, String arguments) throws Exception {
        // token is URL-encoded, but arguments is appended as given, so it must begin with & and
        // carry already-encoded values, as the calls in loadAlbums do.
        URL url = new URL(server + "/services/rest/?method=" + method + "&api_key=" + apiKey
                + "&auth_token=" + URLEncoder.encode(token, "UTF-8") + "&format=json&nojsoncallback=1" + arguments);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // The whole reply is read and parsed before the connection is closed in finally.
            JSONObject answer = new JSONObject(InstaxUtil.readStreamToString(connection.getInputStream()));
            // Any stat other than ok, including a missing one, becomes an exception carrying the
            // method name and the reply's message.
            if (!"ok".equals(answer.optString("stat"))) {
                throw new Exception(method + ": " + answer.optString("message"));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * One folder per photo set, its photos with the original (url) and thumbnail (thumbnailUrl)
     * addresses.
     */
    public ArrayList<PhotoFolder> loadAlbums(String token, String userId) throws Exception {
        ArrayList<PhotoFolder> folders = new ArrayList<PhotoFolder>();
        // Calls flickr.photosets.getList for the user, then reads photosets.photoset as an array.
        JSONArray sets = call("flickr.photosets.getList", token, "&user_id=" + userId)
                .getJSONObject("photosets").getJSONArray("photoset");
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.getJSONObject(i);
            PhotoFolder folder = new PhotoFolder();
            // path holds the set id, which the photo request below reuses as photoset_id.
            folder.path = set.getString("id");
            folder.name = set.getJSONObject("title").getString("_content");
            folder.dateText = folder.name;
            // extras asks for the original and thumbnail addresses and the upload date of each
            // photo.
            JSONArray photos = call("flickr.photosets.getPhotos", token, "&photoset_id=" + folder.path
                    + "&extras=url_o,url_t,date_upload").getJSONObject("photoset").getJSONArray("photo");
            for (int j = 0; j < photos.length(); j++) {
                JSONObject item = photos.getJSONObject(j);
                Photo photo = new Photo();
                photo.fileName = item.getString("id");
                photo.name = item.optString("title");
                // getString throws when url_o or url_t is missing, which fails the whole load,
                // while optInt and optString give 0 or "" for the optional fields.
                photo.url = item.getString("url_o");
                photo.thumbnailUrl = item.getString("url_t");
                photo.width = item.optInt("width_o");
                photo.height = item.optInt("height_o");
                // folderName receives the upload date as the reply gives it.
                photo.folderName = item.optString("dateupload");
                folder.photos.add(photo);
            }
            // Equals the folder's photo count, as in the Dropbox listing.
            folder.position = folder.photos.size();
            folders.add(folder);
        }
        return folders;
    }
}
