package app.loader;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * The Dropbox client of the signed-in user, shared by the album's thumbnail and image downloads.
 * sns.dropbox.UserActivity sets it up once it holds an access token.
 */
public class ImageLoaderFactory {

    private static DbxClientV2 client;

    /**
     * @param accessToken the user's token
     * @param host        the Dropbox hosts, or null for Dropbox's own
     */
    public static void init(String accessToken, DbxHost host) {
        DbxRequestConfig config = DbxRequestConfig.newBuilder("instaxshare").build();
        client = host == null ? new DbxClientV2(config, accessToken) : new DbxClientV2(config, accessToken, host);
    }

    public static DbxClientV2 create() {
        if (client == null) {
            throw new IllegalStateException("Dropbox client not initialized");
        }
        return client;
    }
}
