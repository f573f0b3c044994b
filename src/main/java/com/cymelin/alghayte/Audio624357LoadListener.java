/*
 * Hands the result of a metadata fetch for one audio item to Audio624357: a loaded result goes to
 * showTrackInfo with the stored item, and some failures record the URL in lastBadUrl.
 */
package com.cymelin.alghayte;

final class Audio624357LoadListener implements MetadataFetchTask.LoadListener {
   final Audio624357 activity;
   final AudioItem item;

   Audio624357LoadListener(Audio624357 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only error codes -3 and -1 keep the URL in lastBadUrl. Other codes are ignored.
      if(code == -3 || code == -1) {
         this.activity.lastBadUrl = url;
      }

   }
}
