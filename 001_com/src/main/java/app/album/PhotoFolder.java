/*
 * PhotoFolder groups a list of Photo objects with display fields such as title, date and path;
 * addPhoto inserts at the front or the end, and the row methods size a grid for the photos. clone
 * is shallow, so a copy shares the same photos list.
 */
package app.album;

import java.util.ArrayList;
import java.util.Date;

public class PhotoFolder implements Cloneable {
   public Date date;

   public String dateText;

   public int index;

   public String name;

   public int photoCount;

   public ArrayList photos;

   public String path;

   public int position;

   public boolean selected;

   public String thumbnailPath;

   public String title;

   public PhotoFolder() {
      this.path = null;
      this.dateText = null;
      this.date = null;
      this.position = 0;
      this.index = 0;
      this.name = null;
      this.selected = false;
      this.title = "";
      this.photoCount = 0;
      this.thumbnailPath = null;
      this.photos = new ArrayList();
   }

   public void addPhoto(Photo photo, boolean atFront) {
      if(atFront) {
         this.photos.add(0, photo);
      } else {
         this.photos.add(photo);
      }

   }

   public int getOffset(int columns) {
      return this.getRowCount(columns) * columns;
   }

   /**
    * Rows are size / columns plus one when columns divides size, plus two otherwise. Example: 7
    * photos in 3 columns give 2 + 2 = 4 rows and an offset of 12, and 6 photos give 3 rows;
    * columns 0 throws ArithmeticException.
    */
   public int getRowCount(int columns) {
      int rows;
      if(this.photos.size() % columns == 0) {
         rows = this.photos.size() / columns + 1;
      } else {
         rows = this.photos.size() / columns + 2;
      }

      return rows;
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
