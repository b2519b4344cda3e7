/*
 * Photo carries one picture's metadata as public mutable fields; the constructor marks numbers as
 * unset with -1, leaves every object field null and sets selected to false. bindFileInfo copies
 * Dropbox FileMetadata into the photo, using its lower-case path for both url and thumbnailUrl,
 * and loadFileDates fills dateModified from the file named by path. clone gives a shallow copy, so
 * the Date and FileMetadata objects stay shared with the source photo.
 */
package app.album;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.util.Date;

public class Photo implements Cloneable {
   public String description;

   public Date dateCreated;

   public Date dateModified;

   public Date dateTaken;

   public FileMetadata fileInfo;

   public String fileName;

   public String folderName;

   public int height;

   public long id;

   public String mimeType;

   public String name;

   public int orientation;

   public String path;

   public boolean selected;

   public String thumbnailUrl;

   public String url;

   public int width;

   public Photo() {
      this.id = -1L;
      this.path = null;
      this.name = null;
      this.dateCreated = null;
      this.dateModified = null;
      this.dateTaken = null;
      this.url = null;
      this.thumbnailUrl = null;
      this.width = -1;
      this.height = -1;
      this.mimeType = null;
      this.description = null;
      this.folderName = null;
      this.orientation = -1;
      this.fileInfo = null;
      this.fileName = null;
      this.selected = false;
   }

   public void bindFileInfo(FileMetadata fileInfo) {
      this.fileInfo = fileInfo;
      this.width = 9999;
      this.height = 9999;
      this.folderName = String.valueOf(fileInfo.getClientModified().getTime());
      this.thumbnailUrl = fileInfo.getPathLower();
      this.url = fileInfo.getPathLower();
   }

   public void loadFileDates() {
      // Needs path to be set first, since new File(null) throws NullPointerException;
      // File.lastModified returns 0 for a missing file, which gives the epoch date.
      Date modified = new Date((new File(this.path)).lastModified());
      this.dateModified = modified;
      // A photo with no dateCreated takes the file's modification date as its dateTaken.
      Date taken = this.dateCreated;
      if(taken == null) {
         taken = modified;
      }

      this.dateTaken = taken;
   }

   public Object clone() {
      try {
         Object copy = super.clone();
         return copy;
      } catch (CloneNotSupportedException e) {
         e.printStackTrace();
         return null;
      }
   }
}
