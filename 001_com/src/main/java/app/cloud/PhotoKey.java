package app.cloud;

import java.util.Date;

/**
 * A photo file stored with a cloud service: its id, name, path on the service and the time it
 * was last changed.
 */
public class PhotoKey {

    private final String id;
    private final String name;
    private final String path;
    private final Date modifiedDate;

    public PhotoKey(String id, String name, String path, Date modifiedDate) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.modifiedDate = modifiedDate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
}
