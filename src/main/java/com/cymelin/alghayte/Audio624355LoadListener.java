package com.cymelin.alghayte;

/**
 * Holds the item the load was started for, so the result is matched to that item rather than to
 * whatever is current when it arrives.
 */
final class Audio624355LoadListener implements MetadataFetchTask.LoadListener {
  final Audio624355 audio;
  final AudioItem item;

  Audio624355LoadListener(Audio624355 paramAudioPlayer, AudioItem paramAudioItem) {
    this.audio = paramAudioPlayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(LoadResult paramLoadResult) {
    this.audio.showTrackInfo(this.item, paramLoadResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
      // Only error codes -3 and -1 keep the string; all other codes are ignored.
      if (paramInt != -3) {
         if (paramInt != -1) {
             return;
          }
      }
     this.audio.lastBadHtml = paramString;
   }
}
