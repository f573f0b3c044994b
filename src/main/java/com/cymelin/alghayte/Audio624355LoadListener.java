/*
 * Forwards MetadataFetchTask callbacks to Audio624355. A load goes to showTrackInfo, and the error
 * path writes lastBadUrl itself without calling any activity method.
 */
package com.cymelin.alghayte;

/**
 * Holds the item the load was started for, so the result is matched to that item rather than to
 * whatever is current when it arrives.
 */
final class Audio624355LoadListener implements MetadataFetchTask.LoadListener {
  final Audio624355 audio;
  final AudioItem item;

  Audio624355LoadListener(Audio624355 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result) {
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int code) {
      // Only error codes -3 and -1 keep the URL; all other codes are ignored.
      if (code != -3) {
         if (code != -1) {
             return;
          }
      }
     // A later error with one of these codes overwrites the field, so only the most recent URL is
     // kept.
     this.audio.lastBadUrl = url;
   }
}
