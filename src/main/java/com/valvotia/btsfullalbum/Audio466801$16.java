package com.valvotia.btsfullalbum;

/**
 * Passes a track lookup result on to the activity and remembers URLs
 * that reported status -3 or -1.
 */
final class Audio466801$16
    implements ResultCallbacks.ResultListener
{
    final AudioItem item;
    final Audio466801 outer;

    @Override
    public final void onResult(ResultItem result)
    {
        outer.showTrackInfo(item, result);
    }

    /**
     * Only -3 and -1 are recorded; any other code leaves lastBadUrl unchanged.
     */
    @Override
    public final void onStatus(String url, int result)
    {
        switch(result)
        {
        case -3: // fall through
        case -1:
            outer.lastBadUrl = url;
        }
    }

    Audio466801$16(Audio466801 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
