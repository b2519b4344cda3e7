/*
 * FontRequests is the entry point for fetching a typeface: getFont wraps the callback in a
 * CallbackDispatcher and hands the request to TypefaceLoader. The nested FontFamilyResult and
 * FontInfo are immutable holders for a fetch status and for the per-font details the loader reads.
 */
package app.font;

import app.util.Checks;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;

public abstract class FontRequests {
   /**
    * With blocking true, the call waits up to timeout and returns the typeface or null; a timeout
    * of -1 loads on the calling thread instead. Otherwise it returns a cached typeface at once, or
    * null with the result arriving later through callback. In both modes callback is also called,
    * through handler.
    */
   public static Typeface getFont(Context context, TemplateFilterTarget request, int style, boolean blocking, int timeout, Handler handler, FontRequests.FontCallback callback) {
      CallbackDispatcher dispatcher = new CallbackDispatcher(callback, handler);
      Typeface typeface;
      if(blocking) {
         typeface = TypefaceLoader.requestFontSync(context, request, dispatcher, style, timeout);
      } else {
         typeface = TypefaceLoader.requestFontAsync(context, request, style, null, dispatcher);
      }

      return typeface;
   }

   public abstract static class FontCallback {
      public abstract void onFontFetchFailed(int reason);

      public abstract void onFontFetched(Typeface typeface);
   }

   /**
    * statusCode 0 means entries hold the fonts; TypefaceLoader.getResultCode maps status 1 to -2
    * and any other nonzero status to -3.
    */
   public static class FontFamilyResult {
      private final int statusCode;

      private final FontRequests.FontInfo[] entries;

      public FontFamilyResult(int statusCode, FontRequests.FontInfo[] entries) {
         this.statusCode = statusCode;
         this.entries = entries;
      }

      static FontRequests.FontFamilyResult create(int statusCode, FontRequests.FontInfo[] entries) {
         return new FontRequests.FontFamilyResult(statusCode, entries);
      }

      public FontRequests.FontInfo[] getEntries() {
         return this.entries;
      }

      public int getStatusCode() {
         return this.statusCode;
      }
   }

   public static class FontInfo {
      private final Uri uri;

      private final int ttcIndex;

      private final int weight;

      private final boolean italic;

      private final int resultCode;

      public FontInfo(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
         this.uri = (Uri)Checks.checkNotNull(uri);
         this.ttcIndex = ttcIndex;
         this.weight = weight;
         this.italic = italic;
         this.resultCode = resultCode;
      }

      static FontRequests.FontInfo create(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
         return new FontRequests.FontInfo(uri, ttcIndex, weight, italic, resultCode);
      }

      public int getResultCode() {
         return this.resultCode;
      }

      public int getTtcIndex() {
         return this.ttcIndex;
      }

      public Uri getUri() {
         return this.uri;
      }

      public int getWeight() {
         return this.weight;
      }

      public boolean isItalic() {
         return this.italic;
      }
   }
}
