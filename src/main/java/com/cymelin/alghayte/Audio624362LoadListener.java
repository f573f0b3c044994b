/*
 * Passes the outcome of a metadata fetch for one AudioItem back to its Audio624362 screen. A
 * loaded result goes to showTrackInfo together with the item. A failure can only record the
 * failing URL in the screen's lastBadUrl field.
 */
package com.cymelin.alghayte;

/**
 * Receives the result of a metadata fetch for one AudioItem.
 */
final class Audio624362LoadListener implements MetadataFetchTask.LoadListener {

        /**
         * Both references are set once by the constructor and are only read by the two callbacks.
         */
        final Audio624362 audio;
        final AudioItem item;
        
        Audio624362LoadListener(Audio624362 audio_, AudioItem item_) {
               this.audio  = audio_;
               this.item   = item_;
        }

        @Override
        public final void onLoaded(LoadResult result) {
               audio.showTrackInfo(item, result);
        }
        
        @Override
        public final void onError(String url, int code) {
               // Only codes -3 and -1 keep the URL in lastBadUrl. Any other failure code
               // leaves it unchanged.
               switch(code) {
                      case -3:
                             audio.lastBadUrl = url;
                             break;
                      case -1:
                             audio.lastBadUrl = url;
                             break;
                      default:
                             break;
                      
               }
        }
        
 }
