package session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Instagram session: the access token and the user it belongs to, kept in the app's preferences
 * from the login (InstagramAuthManager) until the logout.
 */
public class InstaSession {

    private static final String PREFS_NAME = "InstagramSession";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_USER_ID = "id";
    private static final String KEY_USER_NAME = "username";
    private static final String KEY_FULL_NAME = "full_name";

    private final SharedPreferences prefs;

    public InstaSession(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void storeAccessToken(String accessToken, String id, String userName, String fullName) {
        prefs.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_USER_ID, id)
                .putString(KEY_USER_NAME, userName)
                .putString(KEY_FULL_NAME, fullName)
                .commit();
    }

    /** null while logged out. */
    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    /** Logs out: forgets the token and the user. */
    public void clearSession() {
        prefs.edit().clear().commit();
    }
}
