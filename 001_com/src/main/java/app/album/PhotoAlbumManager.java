/*
 * PhotoAlbumManager is a lazily created singleton that keeps, for each PhotoGroup, a list of
 * PhotoFolder objects, a title array and a copied SparseBooleanArray of selections, plus a few UI
 * index values. Most operations come in pairs: the ...For form takes an explicit group, and the
 * short form uses the group last passed to setSource, so setSource must come before the short
 * forms. Photos are addressed by one flat position counted across all folders of a group in list
 * order. loadPhotoFor turns such a position into a file on disk, through ImageLoader for Dropbox
 * and a ThumbnailTask download otherwise, and reports the outcome to the caller's Handler as a
 * Message.
 */
package app.album;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;

import app.loader.ImageLoader;
import app.loader.ImageLoaderFactory;

import com.dropbox.core.v2.files.FileMetadata;

import app.editor.InstaxUtil;
import app.editor.InstaxUtil.PhotoGroup;
import app.ui.StringResources;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhotoAlbumManager {

   /**
    * Created on the first getInstance call and kept from then on.
    */
   private static PhotoAlbumManager instance;

   private PhotoGroup source;

   /**
    * Maps each PhotoGroup to a List of PhotoFolder; a group with no entry counts as absent rather
    * than empty, and the getters return null or throw for it.
    */
   private Map groups;

   private Map titles;

   /**
    * Values are clones made in setSelectionsFor, so changes to the caller's array after the call
    * are not seen here.
    */
   private Map selections;

   private String tag;

   /**
    * -1 means no position; hasPosition tests against it.
    */
   private int selectedPosition;

   private int currentIndex;

   /**
    * savedIndex and previousIndex are two independent slots that only copy to and from
    * currentIndex; reset returns all of them to -1.
    */
   private int savedIndex;

   private int previousIndex;

   PhotoAlbumManager() {
      this.tag = "PhotoAlbumActivity";
      this.source = null;
      this.groups = new HashMap();
      this.selections = new HashMap();
      this.titles = new HashMap();
      this.selectedPosition = -1;
      this.currentIndex = -1;
      this.savedIndex = -1;
      this.previousIndex = -1;
   }

   /**
    * Resolves the photo at the flat position in the Dropbox group and hands its FileMetadata to an
    * ImageLoader. The listener posts 502 or 501 with arg1 set to the position and obj set to the
    * File on success, and 526 with no position on error, the same codes ThumbnailTask sends.
    */
   private void downloadFromDropbox(final Handler handler, final int position, File directory, String folderName, final boolean original) {
      PhotoGroup group = PhotoGroup.GROUP_DROPBOX;
      FileMetadata fileInfo = this.getPhotoFor(group, position).fileInfo;
      // The target name joins the Dropbox id with the file name, so files that share a name still
      // get different names.
      String targetName = InstaxUtil.buildFileName(group, (String)null, String.format("root/%s_%s.jpg", new Object[]{fileInfo.getId(), fileInfo.getName()}));
      ImageLoader loader = new ImageLoader(directory, folderName, targetName, original, ImageLoaderFactory.create(), new ImageLoader.Listener() {
         @Override
         public void onLoaded(File file) {
            Message message = Message.obtain();
            if(original) {
               message.what = 502;
            } else {
               message.what = 501;
            }

            message.arg1 = position;
            message.obj = file;
            handler.sendMessage(message);
         }

         @Override
         public void onError(Exception e) {
            Message message = Message.obtain();
            message.what = 526;
            handler.sendMessage(message);
         }
      });
      FileMetadata[] keys = new FileMetadata[]{fileInfo};
      loader.execute(keys);
   }

   public static PhotoAlbumManager getInstance() {
      if(instance == null) {
         instance = new PhotoAlbumManager();
      }

      return instance;
   }

   public void restorePreviousIndex() {
      this.currentIndex = this.previousIndex;
   }

   public void restoreSavedIndex() {
      this.currentIndex = this.savedIndex;
   }

   public void saveCurrentIndex() {
      this.savedIndex = this.currentIndex;
   }

   public void savePreviousIndex() {
      this.previousIndex = this.currentIndex;
   }

   public void setSource(PhotoGroup source) {
      this.source = source;
   }

   public void setItems(ArrayList items) {
      this.setItemsFor(this.source, items);
   }

   /**
    * Any existing list is dropped first, so passing null leaves the group with no entry and
    * getItemsFor then returns null. The list is stored as given, not copied, so later changes by
    * the caller show up here.
    */
   public void setItemsFor(PhotoGroup group, ArrayList items) {
      this.removeSource(group);
      if(items != null) {
         this.groups.put(group, items);
      }

   }

   public void setTitlesFor(PhotoGroup group, String[] titles) {
      this.titles.put(group, titles);
   }

   public void setTitles(String[] titles) {
      this.setTitlesFor(this.source, titles);
   }

   public void setPosition(int position) {
      this.selectedPosition = position;
   }

   public void setCurrentIndex(int index) {
      this.currentIndex = index;
   }

   public void setSelections(SparseBooleanArray selections) {
      this.setSelectionsFor(this.source, selections);
   }

   public void setSelectionsFor(PhotoGroup group, SparseBooleanArray selections) {
      // selections must not be null.
      this.selections.put(group, selections.clone());
   }

   public void loadPhoto(Context context, Handler handler, int position, boolean original) {
      this.loadPhotoFor(context, handler, this.source, position, original);
   }

   /**
    * original picks the original-size folder name, otherwise the thumbnail folder; both lie under
    * the app files directory. The work runs asynchronously and this method returns at once, so
    * results arrive only through handler.
    */
   public void loadPhotoFor(Context context, Handler handler, PhotoGroup group, int position, boolean original) {
      File directory = InstaxUtil.getAppFilesDir(context);
      String folderName;
      if(original) {
         folderName = context.getResources().getString(StringResources.originalFolder);
      } else {
         folderName = context.getResources().getString(StringResources.thumbnailFolder);
      }

      if(group == PhotoGroup.GROUP_DROPBOX) {
         this.downloadFromDropbox(handler, position, directory, folderName, original);
      } else {
         (new PhotoAlbumManager.ThumbnailTask(handler, group, position, directory, folderName, original)).execute(new Void[0]);
      }

   }

   public void addGroup(PhotoFolder folder) {
      this.addGroupFor(this.source, folder);
   }

   /**
    * Creates the group's list on first use, so folders accumulate across calls until setItemsFor,
    * removeSource or clearGroups replaces or drops them.
    */
   public void addGroupFor(PhotoGroup group, PhotoFolder folder) {
      if(this.groups.get(group) == null) {
         this.groups.put(group, new ArrayList());
      }

      ((List)this.groups.get(group)).add(folder);
   }

   /**
    * Drops the folder lists of every group; titles, selections and indexes are kept.
    */
   public void clearGroups() {
      this.groups.clear();
   }

   public void removeCurrentSource() {
      this.removeSource(this.source);
   }

   public void removeSource(PhotoGroup group) {
      if(this.groups.get(group) != null) {
         this.groups.remove(group);
      }
   }

   public synchronized PhotoFolder findGroup(String path) {
      return this.findGroupFor(this.source, path);
   }

   /**
    * Linear search comparing each folder.path with equals; returns the first match, or null when
    * the group has no list or no folder matches.
    */
   public synchronized PhotoFolder findGroupFor(PhotoGroup group, String path) {
      PhotoFolder folder;
      if(this.groups.get(group) == null) {
         folder = null;
      } else {
         Iterator iterator = ((List)this.groups.get(group)).iterator();

         do {
            if(!iterator.hasNext()) {
               return null;
            }

            folder = (PhotoFolder)iterator.next();
         } while(!folder.path.equals(path));
      }

      return folder;
   }

   public PhotoGroup getSource() {
      return this.source;
   }

   public String getPhotoName(int position) {
      return this.getPhotoNameFor(this.source, position);
   }

   /**
    * Uses the same position walk as getPhotoFor, but returns the photo's path rather than its name
    * field.
    */
   public String getPhotoNameFor(PhotoGroup group, int position) {
      int remaining = position;
      int folderIndex = 0;
      Iterator iterator = ((List)this.groups.get(group)).iterator();

      while(iterator.hasNext()) {
         PhotoFolder folder = (PhotoFolder)iterator.next();
         if(remaining < folder.photos.size()) {
            break;
         }

         ++folderIndex;
         remaining -= folder.photos.size();
      }

      return ((Photo)((PhotoFolder)((List)this.groups.get(group)).get(folderIndex)).photos.get(remaining)).path;
   }

   public ArrayList getItems() {
      return this.getItemsFor(this.source);
   }

   /**
    * Splits the folder at index of the current source into one PhotoFolder per distinct formatted
    * dateModified, in order of first appearance, and each new folder's position holds its photo
    * count. Example: photos dated A, B, A (as formatted) give buckets A with count 2 and B with
    * count 1, then the folders A = [photo 1, photo 3] and B = [photo 2].
    */
   public ArrayList getDateGroups(Context context, int index) {
      ArrayList buckets = new ArrayList();
      // Dates are compared by their formatted text, so two times that format alike land in the
      // same bucket.
      DateFormat dateFormat = (SimpleDateFormat)InstaxUtil.getDateFormat(context);

      // count photos per formatted modification date
      nextPhoto:
      for(Photo photo : (ArrayList<Photo>)((PhotoFolder)this.getItemsFor(this.source).get(index)).photos) {
         Date modified = photo.dateModified;
         String dateText = dateFormat.format(modified);
         // The first photo opens the first bucket; later photos search the buckets, and the
         // labelled continue moves on to the next photo once one matches.
         if(buckets.size() == 0) {
            buckets.add(new PhotoAlbumManager.DateBucket(1, modified));
            continue;
         }

         for(PhotoAlbumManager.DateBucket bucket : (ArrayList<PhotoAlbumManager.DateBucket>)buckets) {
            if(dateFormat.format(bucket.date).compareTo(dateText) == 0) {
               ++bucket.count;
               continue nextPhoto;
            }
         }

         // No bucket matched, so this date text starts a new bucket at the end.
         buckets.add(new PhotoAlbumManager.DateBucket(1, modified));
      }

      ArrayList folders = new ArrayList();

      try {
         for(int bucketIndex = 0; bucketIndex < buckets.size(); ++bucketIndex) {
            int count = ((PhotoAlbumManager.DateBucket)buckets.get(bucketIndex)).count;
            Date date = ((PhotoAlbumManager.DateBucket)buckets.get(bucketIndex)).date;
            String dateText = dateFormat.format(date);
            PhotoFolder folder = new PhotoFolder();
            folder.position = count;
            folder.date = date;
            folder.dateText = dateText;
            folders.add(folder);
            // Rescans every photo of the folder for each bucket, so the work grows with buckets
            // times photos.
            Iterator iterator = ((PhotoFolder)this.getItemsFor(this.source).get(index)).photos.iterator();
            // insertAt rises with each add, so photos keep their original order within a bucket.
            int insertAt = 0;

            while(iterator.hasNext()) {
               Photo photo = (Photo)iterator.next();
               if(dateFormat.format(photo.dateModified).compareTo(dateText) == 0) {
                  ((PhotoFolder)folders.get(bucketIndex)).photos.add(insertAt, photo);
                  ++insertAt;
               }
            }
         }
      } catch (Exception e) {
         // Any exception stops the rest of the build, and the folders made so far are returned.
         InstaxUtil.logDebug(this.tag, e.getMessage());
      }

      return folders;
   }

   /**
    * Returns a new ArrayList holding the same PhotoFolder objects: adding or removing entries in
    * the result leaves the stored list alone, while changes to a folder are shared. Returns null
    * when the group has no list.
    */
   public ArrayList getItemsFor(PhotoGroup group) {
      Object items = null;
      if(this.groups.get(group) != null) {
         items = new ArrayList((Collection)this.groups.get(group));
      }

      return (ArrayList)items;
   }

   public Photo getPhoto(int position) {
      return this.getPhotoFor(this.source, position);
   }

   /**
    * Walks the folders, subtracting each folder's photo count until the remainder fits. Example:
    * folder sizes 3 and 5 with position 4: 4 >= 3 gives folderIndex 1 and remaining 1, and 1 < 5
    * stops, giving the second photo of the second folder. A position at or past the total leaves
    * folderIndex equal to the folder count, so get throws IndexOutOfBoundsException; a group with
    * no list throws NullPointerException.
    */
   public Photo getPhotoFor(PhotoGroup group, int position) {
      int folderIndex = 0;
      int remaining = position;
      Iterator iterator = ((List)this.groups.get(group)).iterator();

      while(iterator.hasNext()) {
         PhotoFolder folder = (PhotoFolder)iterator.next();
         if(remaining < folder.photos.size()) {
            break;
         }

         ++folderIndex;
         remaining -= folder.photos.size();
      }

      return (Photo)((PhotoFolder)((List)this.groups.get(group)).get(folderIndex)).photos.get(remaining);
   }

   public String[] getTitles() {
      return this.getTitlesFor(this.source);
   }

   public String[] getTitlesFor(PhotoGroup group) {
      return (String[])this.titles.get(group);
   }

   public int getCurrentIndex() {
      return this.currentIndex;
   }

   public SparseBooleanArray getSelections() {
      return this.getSelectionsFor(this.source);
   }

   public SparseBooleanArray getSelectionsFor(PhotoGroup group) {
      return (SparseBooleanArray)this.selections.get(group);
   }

   public int getSelectedCount() {
      return this.getSelectedCountFor(this.source);
   }

   /**
    * Adds up every folder's photo count, so it returns the total number of photos in the group
    * rather than the number of set selections; returns 0 when the group has no list.
    */
   public int getSelectedCountFor(PhotoGroup group) {
      int total;
      if(this.groups.get(group) == null) {
         total = 0;
      } else {
         total = 0;

         PhotoFolder folder;
         for(Iterator iterator = ((List)this.groups.get(group)).iterator(); iterator.hasNext(); total += folder.photos.size()) {
            folder = (PhotoFolder)iterator.next();
         }
      }

      return total;
   }

   public boolean hasPosition() {
      boolean hasPosition;
      if(this.selectedPosition != -1) {
         hasPosition = true;
      } else {
         hasPosition = false;
      }

      return hasPosition;
   }

   /**
    * Clears the source and every index but keeps groups, titles and selections, so a group's data
    * can be read again after setSource.
    */
   public void reset() {
      this.source = null;
      this.currentIndex = -1;
      this.previousIndex = -1;
      this.savedIndex = -1;
      this.selectedPosition = -1;
   }

   /**
    * Running count of photos for one formatted date, with the first photo's date kept as the
    * sample to format.
    */
   private class DateBucket {

      public int count;

      public Date date;

      public DateBucket(int count, Date date) {
         this.count = count;
         this.date = date;
      }
   }

   /**
    * Downloads the photo at a flat position to a file under directory/fileName, reusing a file
    * that already exists, and reports to handler from onPostExecute, which AsyncTask runs on the
    * main thread.
    */
   private class ThumbnailTask extends AsyncTask {

      private final String tag = ThumbnailTask.class.getName();

      boolean cancelled = false;

      boolean failed = false;

      Handler handler;

      PhotoGroup source;

      int position;

      File directory;

      /**
       * Name of the subfolder under directory, not of the image file.
       */
      String fileName;

      boolean original;

      Photo photo;

      public ThumbnailTask(Handler handler, PhotoGroup source, int position, File directory, String fileName, boolean original) {
         this.handler = handler;
         this.source = source;
         this.position = position;
         this.directory = directory;
         this.fileName = fileName;
         this.original = original;
         // The photo is cloned on the calling thread at construction, so the background work uses
         // a snapshot of its fields even if the stored lists change later; the clone is shallow.
         this.photo = (Photo)PhotoAlbumManager.this.getPhotoFor(source, position).clone();
      }

      protected String downloadThumbnail(Void... params) {
         try {
            String targetName;
            // GROUP_GOOGLEPHOTO items are named from the photo's fileName with a .jpg suffix;
            // other groups derive the name from the url.
            if(this.source == PhotoGroup.GROUP_GOOGLEPHOTO) {
               targetName = InstaxUtil.getGroupPrefix(this.source) + String.format("%s.jpg", new Object[]{this.photo.fileName});
            } else {
               targetName = InstaxUtil.buildFileName(this.source, (String)null, this.photo.url);
            }

            File folder = new File(this.directory.getPath() + File.separator + this.fileName);
            // mkdir creates only the last level, so directory must already exist. A failed mkdir
            // is not reported here and only surfaces when the FileOutputStream cannot be opened.
            if(!folder.exists() && folder.mkdir()) {
               InstaxUtil.logDebug(this.tag, "保存先ディレクトリの作成 : " + this.directory.getPath());
            }

            File target = new File(folder.getPath() + File.separator + targetName);
            // An existing target file is taken as already downloaded, and its path is returned
            // without a network request.
            if(!target.exists()) {
               HttpURLConnection connection = (HttpURLConnection)(new URL(this.photo.url)).openConnection();
               FileOutputStream output = null;
               DataInputStream input = null;
               boolean complete = false;
               try {
                  connection.connect();
                  output = new FileOutputStream(folder.getPath() + File.separator + targetName);
                  // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                  byte[] buffer = new byte[4096];
                  input = new DataInputStream(connection.getInputStream());

                  while(true) {
                     int read = input.read(buffer);
                     if(read == -1) {
                        break;
                     }

                     output.write(buffer, 0, read);
                  }
                  complete = true;
               } finally {
                  if(input != null) {
                     try {
                        input.close();
                     } catch (IOException ignored) {
                     }
                  }
                  if(output != null) {
                     try {
                        output.close();
                     } catch (IOException ignored) {
                     }
                     // A failed copy deletes the partial file, so the existence check above does
                     // not later take it as complete.
                     if(!complete) {
                        target.delete();
                     }
                  }
                  connection.disconnect();
               }
            }

            return target.getPath();
         } catch (Exception e) {
            // Any failure, including a network or file error, is logged and becomes a null result,
            // which handleResult reports as 526.
            InstaxUtil.logMessage(this.tag, "DllImageData", e, true);
            return null;
         }
      }

      /**
       * A non-empty path goes out as 502 or 501 with arg1 set to the position and obj set to the
       * path String, whereas the Dropbox route puts a File in obj; a null or empty path sends 526.
       */
      protected void handleResult(String path) {
         super.onPostExecute(path);
         if(!this.cancelled) {
            if(path != null && !InstaxUtil.isEmpty(path)) {
               Message message = Message.obtain();
               if(this.original) {
                  message.what = 502;
               } else {
                  message.what = 501;
               }

               message.arg1 = this.position;
               message.obj = path;
               this.handler.sendMessage(message);
            } else {
               Message message = Message.obtain();
               message.what = 526;
               this.handler.sendMessage(message);
            }
         }

      }

      @Override
      protected Object doInBackground(Object[] params) {
         return this.downloadThumbnail((Void[])params);
      }

      @Override
      protected void onPostExecute(Object result) {
         this.handleResult((String)result);
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
      }
   }
}
