package account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Weibo session: the access token, its user and its lifetime (create_at and expire_in, Unix
 * seconds as text, from get_token_info), kept in the app's preferences until the logout.
 */
public class WeiboTokenStore {

    private static final String PREFS_NAME = "WeiboSession";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_UID = "uid";
    private static final String KEY_CREATE_AT = "create_at";
    private static final String KEY_EXPIRE_IN = "expire_in";

    private final SharedPreferences prefs;

    public WeiboTokenStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveTokenInfo(String accessToken, String uid, String createAt, String expireIn) {
        prefs.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_UID, uid)
                .putString(KEY_CREATE_AT, createAt)
                .putString(KEY_EXPIRE_IN, expireIn)
                .commit();
    }

    /** null while logged out. */
    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public String getUid() {
        return prefs.getString(KEY_UID, null);
    }

    public String getCreateAt() {
        return prefs.getString(KEY_CREATE_AT, null);
    }

    public String getExpireIn() {
        return prefs.getString(KEY_EXPIRE_IN, null);
    }

    /** Logs out: forgets the token and its user. */
    public void clear() {
        prefs.edit().clear().commit();
    }
}
