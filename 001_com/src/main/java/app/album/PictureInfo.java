package app.album;

import java.util.Date;

/**
 * One picture of a grid section: its id, its path (title), a second path used when the first is
 * empty (name), and the date it is grouped under.
 */
public class PictureInfo {
   private long imageId;

   private String path;

   private String defaultPath;

   private Date date;

   public PictureInfo(long imageId, String path, String defaultPath, Date date) {
      this.imageId = imageId;
      this.path = path;
      this.defaultPath = defaultPath;
      this.date = date;
   }

   public long getImageId() {
      return this.imageId;
   }

   public String getPath() {
      return this.path;
   }

   public String getDefaultPath() {
      return this.defaultPath;
   }

   public Date getDate() {
      return this.date;
   }

   public void clear() {
      this.path = null;
      this.defaultPath = null;
      this.date = null;
   }
}
