/*
 * PhotoSection pairs a title and a date with an array of PictureInfo items, and sizes a grid for
 * them with the same row rule as PhotoFolder.
 */
package app.album;

import java.util.Date;

public class PhotoSection implements Cloneable {
   private String title;

   private Date date;

   private PictureInfo[] items;

   /**
    * items starts null, so clear, getCount and the row methods throw NullPointerException until
    * setItems is called.
    */
   public PhotoSection() {
      this.items = null;
   }

   public void clear() {
      this.title = null;
      this.date = null;
      PictureInfo[] items = this.items;
      int count = items.length;

      for(int index = 0; index < count; ++index) {
         items[index].clear();
      }

   }

   public String getTitle() {
      return this.title;
   }

   public int getCount() {
      return this.items.length;
   }

   public PictureInfo[] getItems() {
      return this.items;
   }

   public int getRowOffset(int columns) {
      return this.getRowCount(columns) * columns;
   }

   public int getRowCount(int columns) {
      int rows;
      if(this.items.length % columns == 0) {
         rows = this.items.length / columns + 1;
      } else {
         rows = this.items.length / columns + 2;
      }

      return rows;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   /**
    * Stores the array itself, so later clear calls act on the caller's PictureInfo objects.
    */
   public void setItems(PictureInfo[] items) {
      this.items = items;
   }
}
