package com.cymelin.alghayte;

/**
 * Receives the result of a metadata fetch for one AudioItem.
 */
final class Audio624362LoadListener implements MetadataFetchTask.LoadListener {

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
        public final void onError(String result, int errorCode) {
               // Only codes -3 and -1 keep the returned text in lastHtml. Any other failure code
               // leaves it unchanged.
               switch(errorCode) {
                      case -3:
                             audio.lastHtml = result;
                             break;
                      case -1:
                             audio.lastHtml = result;
                             break;
                      default:
                             break;
                      
               }
        }
        
 }
