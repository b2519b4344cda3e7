/*
 * CallbackDispatcher turns a TypefaceLoader.LoadResult into a FontCallback call posted to a
 * Handler, so the callback runs on the handler's thread whichever thread produced the result.
 */
package app.font;

import android.graphics.Typeface;
import android.os.Handler;

class CallbackDispatcher {
   private final FontRequests.FontCallback callback;

   private final Handler handler;

   CallbackDispatcher(FontRequests.FontCallback callback, Handler handler) {
      this.callback = callback;
      this.handler = handler;
   }

   private void dispatchFailure(int reason) {
      Handler handler = this.handler;
      final FontRequests.FontCallback callback = this.callback;
      handler.post(new Runnable() {
         @Override
         public void run() {
            callback.onFontFetchFailed(reason);
         }
      });
   }

   private void dispatchSuccess(Typeface typeface) {
      Handler handler = this.handler;
      final FontRequests.FontCallback callback = this.callback;
      handler.post(new Runnable() {
         @Override
         public void run() {
            callback.onFontFetched(typeface);
         }
      });
   }

   /**
    * Success means resultCode 0, and the typeface is passed on; any other code goes to
    * onFontFetchFailed unchanged.
    */
   void onResult(TypefaceLoader.LoadResult result) {
      if(result.isSuccess()) {
         this.dispatchSuccess(result.typeface);
      } else {
         this.dispatchFailure(result.resultCode);
      }
   }
}
