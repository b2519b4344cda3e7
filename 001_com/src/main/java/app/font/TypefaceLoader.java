/*
 * TypefaceLoader fetches and caches typefaces for font requests, keyed by request id and style.
 * requestFontSync loads on the caller's thread or waits on the default executor with a timeout.
 * requestFontAsync runs the load on an executor and merges concurrent requests for the same key,
 * so one load answers them all. Both check typefaceCache first, loadTypeface stores each
 * successful typeface there, and every outcome reaches the caller as a LoadResult passed to a
 * CallbackDispatcher.
 */
package app.font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.e_2;
import androidx.collection.g_2;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import app.graphics.TypefaceFactory;
import app.util.ValueConsumer;

abstract class TypefaceLoader {
   static final e_2 typefaceCache;
   private static final ExecutorService defaultExecutor;
   /**
    * Guards pendingReplies only; typefaceCache is read and written outside it.
    */
   static final Object lock;
   // pending reply consumers per cache key
   static final g_2 pendingReplies;

   static {
      typefaceCache = new e_2(16);
      defaultExecutor = FontExecutors.createThreadPool("fonts-androidx", 10, 10000);
      lock = new Object();
      pendingReplies = new g_2();
   }

   /**
    * Example: request id "abc" with style 1 gives the key "abc-1".
    */
   private static String createCacheKey(TemplateFilterTarget request, int style) {
      StringBuilder builder = new StringBuilder();
      builder.append(request.getId());
      builder.append("-");
      builder.append(style);
      return builder.toString();
   }

   /**
    * Status 1 gives -2 and any other nonzero status gives -3. With status 0, null or empty entries
    * give 1; otherwise the first entry with a nonzero code decides, a negative code giving -3 and
    * a positive one itself. Example: entry codes 0, 2, -5 give 2, and all zero give 0.
    */
   private static int getResultCode(FontRequests.FontFamilyResult result) {
      int statusCode = result.getStatusCode();
      int code = 1;
      if(statusCode != 0) {
         if(result.getStatusCode() != 1) {
            return -3;
         }
         return -2;
      }

      FontRequests.FontInfo[] entries = result.getEntries();
      if(entries != null && entries.length != 0) {
         code = 0;
         for(FontRequests.FontInfo entry : entries) {
            int entryCode = entry.getResultCode();
            if(entryCode != 0) {
               if(entryCode < 0) {
                  return -3;
               }
               return entryCode;
            }
         }
      }

      return code;
   }

   /**
    * A cache hit skips the fetch. NameNotFoundException from fetchFonts becomes -1, a nonzero
    * result code is returned as the failure, and a typeface that cannot be built gives -3; only a
    * built typeface is cached.
    */
   static TypefaceLoader.LoadResult loadTypeface(String cacheKey, Context context, TemplateFilterTarget request, int style) {
      e_2 cache = typefaceCache;
      Typeface cached = (Typeface)cache.get(cacheKey);
      if(cached != null) {
         return new TypefaceLoader.LoadResult(cached);
      } else {
         FontRequests.FontFamilyResult result;
         try {
            result = TemplateTypes.fetchFonts(context, request, null);
         } catch (PackageManager.NameNotFoundException e) {
            return new TypefaceLoader.LoadResult(-1);
         }

         int resultCode = getResultCode(result);
         if(resultCode != 0) {
            return new TypefaceLoader.LoadResult(resultCode);
         } else {
            Typeface typeface = TypefaceFactory.createFromFontInfo(context, null, result.getEntries(), style);
            if(typeface != null) {
               cache.put(cacheKey, typeface);
               return new TypefaceLoader.LoadResult(typeface);
            } else {
               return new TypefaceLoader.LoadResult(-3);
            }
         }
      }
   }

   static Typeface requestFontAsync(final Context context, final TemplateFilterTarget request, final int style, Executor executor, final CallbackDispatcher callback) {
      final String cacheKey = createCacheKey(request, style);
      Typeface cached = (Typeface)typefaceCache.get(cacheKey);
      // A cache hit reports through callback and also returns the typeface; every other path
      // returns null and reports later.
      if(cached != null) {
         callback.onResult(new TypefaceLoader.LoadResult(cached));
         return cached;
      }

      ValueConsumer reply = new ValueConsumer() {
         @Override
         public void accept(Object value) {
            this.onReply((TypefaceLoader.LoadResult)value);
         }

         public void onReply(TypefaceLoader.LoadResult result) {
            callback.onResult(result);
         }
      };
      // The first request for a key creates its reply list and goes on to start the load; a
      // request that finds a list already there only joins it and returns, so one load serves
      // both.
      synchronized(lock) {
         ArrayList replies = (ArrayList)pendingReplies.get(cacheKey);
         if(replies != null) {
            replies.add(reply);
            return null;
         }

         ArrayList newReplies = new ArrayList();
         newReplies.add(reply);
         pendingReplies.put(cacheKey, newReplies);
      }

      Callable task = new Callable() {
         @Override
         public TypefaceLoader.LoadResult call() {
            return TypefaceLoader.loadTypeface(cacheKey, context, request, style);
         }
      };
      // A null executor falls back to the shared default pool.
      FontExecutors.execute(executor == null ? defaultExecutor : executor, task, new ValueConsumer() {
         @Override
         public void accept(Object value) {
            this.onReply((TypefaceLoader.LoadResult)value);
         }

         public void onReply(TypefaceLoader.LoadResult result) {
            ArrayList replies;
            int index;
            // The list is taken out under the lock and the replies run outside it. A request
            // arriving after the removal starts a new load, or hits the cache when this load
            // succeeded.
            synchronized(lock) {
               replies = (ArrayList)pendingReplies.get(cacheKey);
               if(replies == null) {
                  return;
               }

               pendingReplies.remove(cacheKey);
               index = 0;
            }

            for(; index < replies.size(); ++index) {
               ((ValueConsumer)replies.get(index)).accept(result);
            }
         }
      });
      return null;
   }

   static Typeface requestFontSync(final Context context, final TemplateFilterTarget request, CallbackDispatcher callback, final int style, int timeout) {
      final String cacheKey = createCacheKey(request, style);
      Typeface cached = (Typeface)typefaceCache.get(cacheKey);
      if(cached != null) {
         callback.onResult(new TypefaceLoader.LoadResult(cached));
         return cached;
      }

      // -1 means load on the calling thread with no time limit.
      if(timeout == -1) {
         TypefaceLoader.LoadResult result = loadTypeface(cacheKey, context, request, style);
         callback.onResult(result);
         return result.typeface;
      }

      Callable task = new Callable() {
         @Override
         public TypefaceLoader.LoadResult call() {
            return TypefaceLoader.loadTypeface(cacheKey, context, request, style);
         }
      };
      try {
         if(false) {
            throw (InterruptedException)null;
         }

         // Waits on the default executor up to timeout; an interrupt reports -3 and returns null.
         TypefaceLoader.LoadResult result = (TypefaceLoader.LoadResult)FontExecutors.submitAndWait(defaultExecutor, task, timeout);
         callback.onResult(result);
         return result.typeface;
      } catch (InterruptedException e) {
         callback.onResult(new TypefaceLoader.LoadResult(-3));
         return null;
      }
   }

   /**
    * Holds a typeface with code 0 on success, or a null typeface with a failure code; isSuccess
    * tests only the code.
    */
   static final class LoadResult {
      final Typeface typeface;

      final int resultCode;

      LoadResult(int resultCode) {
         this.typeface = null;
         this.resultCode = resultCode;
      }

      LoadResult(Typeface typeface) {
         this.typeface = typeface;
         this.resultCode = 0;
      }

      boolean isSuccess() {
         boolean success;
         if(this.resultCode == 0) {
            success = true;
         } else {
            success = false;
         }

         return success;
      }
   }
}
