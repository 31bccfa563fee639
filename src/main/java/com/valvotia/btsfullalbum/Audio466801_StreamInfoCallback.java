/*
 * Forwards Audio466801's stream lookup result for one item to showTrackInfo. On a null result,
 * onStatus with code -1 first stores the item's uri as lastFailedUrl.
 */
package com.valvotia.btsfullalbum;

/**
 * Passes a track lookup result on to the activity and remembers URLs
 * that reported status -3 or -1.
 */
final class Audio466801_StreamInfoCallback
    implements TaskCallbackListener
{
    final AudioItem item;
    final Audio466801 outer;

    /**
     * A null result is a failed lookup (code -1).
     */
    @Override
    public final void onTaskComplete(Object result)
    {
        if(result == null)
        {
            onStatus(item.uri, -1);
        }
        // Runs for a null result too, after the failure is stored, so showTrackInfo receives null;
        // a result of another type than TrackMetadata throws ClassCastException.
        outer.showTrackInfo(item, (TrackMetadata) result);
    }

    /**
     * Only -3 and -1 are recorded; any other code leaves lastFailedUrl unchanged.
     */
    public final void onStatus(String url, int code)
    {
        switch(code)
        {
        case -3: // fall through
        case -1:
            outer.lastFailedUrl = url;
        }
    }

    Audio466801_StreamInfoCallback(Audio466801 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
