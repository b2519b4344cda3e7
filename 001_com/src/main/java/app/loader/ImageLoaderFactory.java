package app.loader;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The Dropbox client of the signed-in user, shared by the album's thumbnail and image downloads.
 * sns.dropbox.UserActivity sets it up once it holds an access token.
 */
public class ImageLoaderFactory {

    private static DbxClientV2 client;

    /**
     * @param accessToken the user's token
     * @param server      the SNS server setting ("http://host:port") that takes the place of
     *                    Dropbox's own hosts, or empty for them
     */
    public static void init(String accessToken, final String server) {
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("instaxshare");
        if (server != null && server.length() > 0) {
            HttpRequestor requestor = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                @Override
                protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                    // https://api.dropboxapi.com/2/... -> <server>/2/...
                    return super.prepRequest(server + url.substring(url.indexOf('/', "https://".length())), headers, streaming);
                }
            };
            config.withHttpRequestor(requestor);
        }
        client = new DbxClientV2(config.build(), accessToken);
    }

    public static DbxClientV2 create() {
        if (client == null) {
            throw new IllegalStateException("Dropbox client not initialized");
        }
        return client;
    }
}
