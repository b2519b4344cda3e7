package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * STAND-IN for the SNS sign-in services and their photo servers (Flickr, Dropbox, Google Photos): one small HTTP
 * server on this machine's loopback serving albums from a folder, each sub-folder an album and
 * each JPEG/PNG in it a photo. The app reaches it through its SNS server setting (preference
 * sns_server_key, e.g. http://127.0.0.1:8081), never a fixed address.
 * - GET .../authorize: the sign-in page; it sends every user back to redirect_uri with a code.
 * - POST /oauth2/token, .../access_token: the sign-in; every client gets a new token and user id.
 * - GET /services/rest/?method=flickr.photosets.getList | flickr.photosets.getPhotos&photoset_id=
 *   (format=json): the albums and their photos, with url_o, url_t, width_o, height_o, dateupload.
 * - GET /photos/{album}/{file}: a photo's bytes (url_o and url_t both point here).
 * - POST /2/files/list_folder, /2/files/get_thumbnail, /2/files/download (Dropbox v2 shapes;
 *   the file calls read the Dropbox-API-Arg header and answer with Dropbox-API-Result).
 * - GET /v1/albums, POST /v1/mediaItems:search (Google Photos: the albums, and one album's photos
 *   or, without an albumId, all of them; a photo's baseUrl takes a size such as =w240-h240).
 * - GET /v1/users/.., /v1/tags/search, /v1/tags/{album}/media/recent (Instagram), /2/statuses/user_timeline.json,
 *   /2/users/show.json, POST /oauth2/get_token_info (Weibo); .../revoke_access_token, .../revokeoauth2,
 *   POST /2/auth/token/revoke (Dropbox) (logout: the token is dropped).
 * Every call but the sign-in and the photo files needs a token it issued (Authorization:
 * Bearer, or auth_token=).
 * Run alone: java localserver.SnsServer folder [port].
 */
public final class SnsServer implements Closeable {

    private final HttpServer server;
    private final File root;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

    public SnsServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = WeatherServer.parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.equals("/oauth2/get_token_info")) {
            // Weibo sends its token in the form body
            query.putAll(WeatherServer.parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        try {
            if (path.matches(".*/authorize/?")) {
                // the sign-in page: every user signs in at once and is sent back with a code
                exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + UUID.randomUUID());
                WeatherServer.send(exchange, 302, "{}");
                return;
            }
            if (path.equals("/oauth2/token") || path.endsWith("/access_token")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                WeatherServer.send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"uid\":\"1\",\"account_id\":\"1\","
                        + "\"user\":{\"id\":\"1\",\"username\":\"user\",\"full_name\":\"User\"}}");
                return;
            }
            if (path.startsWith("/photos/")) {
                // photo files are public, as the services' photo hosts are
                sendFile(exchange, file(path.substring("/photos".length()).replaceFirst("=[^/]*$", "")), null);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null ? auth.replaceFirst("^(Bearer|OAuth) ", "")
                    : query.getOrDefault("auth_token", query.get("access_token"));
            if (token == null || !tokens.contains(token)) {
                WeatherServer.send(exchange, 401, "{\"error_summary\":\"invalid_access_token/\",\"stat\":\"fail\",\"message\":\"Invalid auth token\",\"meta\":{\"code\":400}}");
            } else if (path.endsWith("/revoke_access_token") || path.endsWith("/revokeoauth2") || path.equals("/2/auth/token/revoke")) {
                tokens.remove(token);
                // Dropbox answers a call without result with the JSON null
                WeatherServer.send(exchange, 200, path.startsWith("/2/") ? "null" : "{\"result\":\"true\"}");
            } else if (path.equals("/services/rest/")) {
                flickr(exchange, query);
            } else if (path.equals("/v1/albums") || path.equals("/v1/mediaItems:search")) {
                google(exchange, path);
            } else if (path.startsWith("/v1/")) {
                instagram(exchange, path, query);
            } else if (path.startsWith("/2/statuses/") || path.startsWith("/2/users/") || path.equals("/oauth2/get_token_info")) {
                weibo(exchange, path);
            } else if (path.equals("/2/files/list_folder")) {
                dropboxList(exchange);
            } else if (path.equals("/2/files/get_thumbnail") || path.equals("/2/files/download")) {
                Matcher m = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"").matcher(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
                File file = m.find() ? file(m.group(1)) : null;
                sendFile(exchange, file, file == null ? null : dropboxEntry(file));
            } else {
                WeatherServer.send(exchange, 404, "{\"stat\":\"fail\",\"message\":\"Method not found\"}");
            }
        } catch (RuntimeException e) {
            WeatherServer.send(exchange, 400, "{\"stat\":\"fail\",\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /**
     * Instagram (v1): /users/{id}/ and /users/self (the user, profile_picture the first photo),
     * /users/{id}/media/recent (every photo), /tags/search?q= (the albums as tags) and
     * /tags/{album}/media/recent (an album's photos).
     */
    private void instagram(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String base = "http://127.0.0.1:" + getPort() + "/photos/";
        StringBuilder body = new StringBuilder();
        String picture = "";
        if (path.equals("/v1/tags/search")) {
            // the albums are the tags: those whose name holds the query
            for (File album : albums()) {
                if (album.getName().toLowerCase().contains(query.get("q").toLowerCase())) {
                    body.append(body.length() == 0 ? "" : ",").append("{\"name\":\"").append(album.getName())
                            .append("\",\"media_count\":").append(photos(album).length).append('}');
                }
            }
            WeatherServer.send(exchange, 200, "{\"meta\":{\"code\":200},\"data\":[" + body + "]}");
            return;
        }
        File[] albums = path.startsWith("/v1/tags/") ? new File[]{file("/" + path.split("/")[3])} : albums();
        for (File album : albums) {
            for (File photo : photos(album)) {
                int[] size = imageSize(photo);
                String url = base + album.getName() + "/" + photo.getName();
                picture = picture.isEmpty() ? url : picture;
                body.append(body.length() == 0 ? "" : ",").append("{\"images\":{\"thumbnail\":{\"url\":\"").append(url)
                        .append("\"},\"standard_resolution\":{\"url\":\"").append(url).append("\",\"width\":").append(size[0])
                        .append(",\"height\":").append(size[1]).append("}},\"likes\":{\"count\":0},\"caption\":null,\"created_time\":\"")
                        .append(photo.lastModified() / 1000).append("\"}");
            }
        }
        if (path.endsWith("/media/recent")) {
            WeatherServer.send(exchange, 200, "{\"meta\":{\"code\":200},\"pagination\":{},\"data\":[" + body + "]}");
        } else {
            WeatherServer.send(exchange, 200, "{\"meta\":{\"code\":200},\"data\":{\"id\":\"1\",\"username\":\"user\",\"profile_picture\":\"" + picture + "\"}}");
        }
    }

    /**
     * Weibo: /2/statuses/user_timeline.json (one post an album, its photos as pic_urls),
     * /2/users/show.json and /oauth2/get_token_info (the token's age, valid a day).
     */
    private void weibo(HttpExchange exchange, String path) throws IOException {
        String base = "http://127.0.0.1:" + getPort() + "/photos/";
        StringBuilder body = new StringBuilder();
        String picture = "";
        for (File album : albums()) {
            StringBuilder pictures = new StringBuilder();
            for (File photo : photos(album)) {
                String url = base + album.getName() + "/" + photo.getName();
                picture = picture.isEmpty() ? url : picture;
                pictures.append(pictures.length() == 0 ? "" : ",").append("{\"thumbnail_pic\":\"").append(url).append("\"}");
            }
            body.append(body.length() == 0 ? "" : ",").append("{\"text\":\"").append(album.getName())
                    .append("\",\"created_at\":\"").append(new Date(album.lastModified())).append("\",\"attitudes_count\":0,\"pic_urls\":[")
                    .append(pictures).append("]}");
        }
        if (path.equals("/oauth2/get_token_info")) {
            WeatherServer.send(exchange, 200, "{\"uid\":\"1\",\"create_at\":" + System.currentTimeMillis() / 1000 + ",\"expire_in\":86400}");
        } else if (path.startsWith("/2/statuses/")) {
            WeatherServer.send(exchange, 200, "{\"statuses\":[" + body + "],\"next_cursor\":\"0\"}");
        } else {
            WeatherServer.send(exchange, 200, "{\"id\":1,\"profile_image_url\":\"" + picture + "\"}");
        }
    }

    /** Google Photos: the albums, and the photos of the albumId in the search's body (all without one). */
    private void google(HttpExchange exchange, String path) throws IOException {
        StringBuilder body = new StringBuilder();
        if (path.equals("/v1/albums")) {
            for (File album : albums()) {
                body.append(body.length() == 0 ? "" : ",").append("{\"id\":\"").append(album.getName()).append("\",\"title\":\"")
                        .append(album.getName()).append("\",\"mediaItemsCount\":\"").append(photos(album).length).append("\"}");
            }
            WeatherServer.send(exchange, 200, "{\"albums\":[" + body + "]}");
            return;
        }
        Matcher m = Pattern.compile("\"albumId\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (File album : m.find() ? new File[]{file("/" + m.group(1))} : albums()) {
            for (File photo : photos(album)) {
                int[] size = imageSize(photo);
                String name = album.getName() + "/" + photo.getName();
                body.append(body.length() == 0 ? "" : ",").append("{\"id\":\"").append(Integer.toHexString(name.hashCode()))
                        .append("\",\"baseUrl\":\"http://127.0.0.1:").append(getPort()).append("/photos/").append(name)
                        .append("\",\"mediaMetadata\":{\"creationTime\":\"").append(format.format(new Date(photo.lastModified())))
                        .append("\",\"width\":\"").append(size[0]).append("\",\"height\":\"").append(size[1]).append("\",\"photo\":{}}}");
            }
        }
        WeatherServer.send(exchange, 200, "{\"mediaItems\":[" + body + "]}");
    }

    private void flickr(HttpExchange exchange, Map<String, String> query) throws IOException {
        String base = "http://127.0.0.1:" + getPort() + "/photos/";
        StringBuilder body = new StringBuilder();
        if ("flickr.photosets.getList".equals(query.get("method"))) {
            for (File album : albums()) {
                body.append(body.length() == 0 ? "" : ",").append("{\"id\":\"").append(album.getName())
                        .append("\",\"title\":{\"_content\":\"").append(album.getName()).append("\"},\"photos\":")
                        .append(photos(album).length).append('}');
            }
            WeatherServer.send(exchange, 200, "{\"photosets\":{\"photoset\":[" + body + "]},\"stat\":\"ok\"}");
        } else if ("flickr.photosets.getPhotos".equals(query.get("method"))) {
            File album = file("/" + query.get("photoset_id"));
            for (File photo : photos(album)) {
                int[] size = imageSize(photo);
                String url = base + album.getName() + "/" + photo.getName();
                body.append(body.length() == 0 ? "" : ",").append("{\"id\":\"").append(photo.getName())
                        .append("\",\"title\":\"").append(photo.getName()).append("\",\"url_o\":\"").append(url)
                        .append("\",\"url_t\":\"").append(url).append("\",\"width_o\":").append(size[0])
                        .append(",\"height_o\":").append(size[1]).append(",\"dateupload\":\"")
                        .append(photo.lastModified() / 1000).append("\"}");
            }
            WeatherServer.send(exchange, 200, "{\"photoset\":{\"id\":\"" + album.getName() + "\",\"photo\":[" + body + "]},\"stat\":\"ok\"}");
        } else {
            WeatherServer.send(exchange, 200, "{\"stat\":\"fail\",\"code\":112,\"message\":\"Method not found\"}");
        }
    }

    private void dropboxList(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        for (File album : albums()) {
            for (File photo : photos(album)) {
                body.append(body.length() == 0 ? "" : ",").append(dropboxEntry(photo));
            }
        }
        WeatherServer.send(exchange, 200, "{\"entries\":[" + body + "],\"cursor\":\"end\",\"has_more\":false}");
    }

    private String dropboxEntry(File photo) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = format.format(new Date(photo.lastModified()));
        String path = "/" + photo.getParentFile().getName() + "/" + photo.getName();
        return "{\".tag\":\"file\",\"name\":\"" + photo.getName() + "\",\"id\":\"id:" + Integer.toHexString(path.hashCode())
                + "\",\"client_modified\":\"" + modified + "\",\"server_modified\":\"" + modified
                + "\",\"rev\":\"0123456789abcdef\",\"size\":" + photo.length() + ",\"path_lower\":\"" + path.toLowerCase()
                + "\",\"path_display\":\"" + path + "\"}";
    }

    private File[] albums() {
        File[] albums = root.listFiles(File::isDirectory);
        albums = albums == null ? new File[0] : albums;
        Arrays.sort(albums);
        return albums;
    }

    private static File[] photos(File album) {
        File[] photos = album.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(jpe?g|png)"));
        photos = photos == null ? new File[0] : photos;
        Arrays.sort(photos);
        return photos;
    }

    /** A file below the root by its path there, compared without case as Dropbox does. */
    private File file(String path) {
        String[] parts = path.replaceFirst("^/", "").split("/");
        File file = root;
        for (String part : parts) {
            File[] match = file.listFiles((dir, name) -> name.equalsIgnoreCase(part));
            if (match == null || match.length == 0) {
                return null;
            }
            file = match[0];
        }
        return file;
    }

    private static int[] imageSize(File photo) {
        try (ImageInputStream in = ImageIO.createImageInputStream(photo)) {
            java.util.Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            }
        } catch (IOException e) {
            // an unreadable image has no size
        }
        return new int[]{0, 0};
    }

    private static void sendFile(HttpExchange exchange, File file, String result) throws IOException {
        if (file == null || !file.isFile()) {
            WeatherServer.send(exchange, 409, "{\"error_summary\":\"path/not_found/\"}");
            return;
        }
        if (result != null) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", result);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody(); InputStream in = Files.newInputStream(file.toPath())) {
            in.transferTo(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        SnsServer server = new SnsServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("SNS stand-in on http://127.0.0.1:" + server.getPort() + " serving " + args[0]);
    }
}
