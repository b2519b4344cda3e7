/*
 * PhotoLibrary is an eagerly created singleton holding an array of PhotoSection objects, a second
 * cached array, a list of folder entries and a selected source string. reset clears the contents
 * of every section in both arrays and then drops all four values. setSections replaces the
 * sections after such a reset, and getOffsets maps a flat photo position onto the entries.
 */
package app.album;

import java.util.ArrayList;

public class PhotoLibrary {
   private static PhotoLibrary instance = new PhotoLibrary();

   PhotoSection[] cachedSections = null;

   private ArrayList entries;

   private String selectedSource;

   PhotoSection[] sections;

   public static PhotoLibrary getInstance() {
      return instance;
   }

   /**
    * Calls clear on each section before dropping the arrays, so any other holder of those section
    * objects sees them emptied too.
    */
   public void reset() {
      PhotoSection[] current = this.sections;
      if(current != null) {
         int count = current.length;

         for(int index = 0; index < count; ++index) {
            current[index].clear();
         }

         this.sections = null;
      }

      current = this.cachedSections;
      if(current != null) {
         int count = current.length;

         for(int index = 0; index < count; ++index) {
            current[index].clear();
         }

         this.cachedSections = null;
      }

      if(this.entries != null) {
         this.entries.clear();
         this.entries = null;
      }

      if(this.selectedSource != null) {
         this.selectedSource = null;
      }

   }

   /**
    * Clones only the array; the PhotoSection objects are shared with the library.
    */
   public PhotoSection[] getSectionsCopy() {
      PhotoSection[] copy;
      if(this.sections == null) {
         copy = null;
      } else {
         copy = (PhotoSection[])this.sections.clone();
      }

      return copy;
   }

   public PhotoSection[] getSections() {
      return this.sections;
   }

   /**
    * The SNS album's folders (PhotoFolder), as the album screen takes them from PhotoAlbumManager.
    */
   public void setEntries(ArrayList entries) {
      this.entries = entries;
   }

   public ArrayList getEntries() {
      return this.entries;
   }

   public int getEntryCount() {
      int count;
      if(this.entries != null) {
         count = this.entries.size();
      } else {
         count = 0;
      }

      return count;
   }

   /**
    * The folder and the index in it of a position counted across all folders' photos; a position
    * past the end stays in the last folder. With no entries, both are 0.
    */
   public int[] getOffsets(int position) {
      int[] offsets;
      if(this.entries != null && this.entries.size() > 0) {
         int folder = 0;
         // Example: entries with 3 and 5 photos and position 10: 10 >= 3 gives folder 1 and
         // position 7, and folder 1 is the last, so the result is {1, 7}.
         while(folder < this.entries.size() - 1 && position >= ((PhotoFolder)this.entries.get(folder)).photos.size()) {
            position -= ((PhotoFolder)this.entries.get(folder)).photos.size();
            ++folder;
         }

         offsets = new int[]{folder, position};
         return offsets;
      } else {
         offsets = new int[]{0, 0};
         return offsets;
      }
   }

   public void clearAll() {
      // reset already sets entries to null, so the method ends with a new empty list and
      // getEntryCount returns 0 afterwards.
      this.reset();
      if(this.entries != null) {
         if(this.entries.size() > 0) {
            java.util.Objects.requireNonNull(this.entries.get(0));
            throw new NullPointerException();
         }

         this.entries.clear();
         this.entries = null;
      }

      this.selectedSource = null;
      this.entries = new ArrayList();
   }

   public void setSections(PhotoSection[] sections) {
      if(sections == null) {
         this.sections = null;
      } else {
         // reset runs before the copy and clears the old sections, including any that also appear
         // in the new array; a null argument drops the sections without clearing anything.
         this.reset();
         if(this.sections != null) {
            this.sections = null;
         }

         this.sections = (PhotoSection[])sections.clone();
      }
   }
}
