package com.valvotia.btsfullalbum;

final class Audio466785_StreamInfoCallback implements TaskCallbackListener
{
	final Audio466785 owner;
	final AudioItem item;
	Audio466785_StreamInfoCallback(final Audio466785 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTaskComplete(Object resultItem)
	{
		if (resultItem == null)
		{
			onError(item.uri, -1);
		}
		owner.showTrackInfo(item, (TrackMetadata) resultItem);
	}
	public final void onError(String url, int statusCode)
	{
		// Mark the URL as being a "bad URL".
		switch (statusCode)
		{
			// Only these two status codes record the URL as the last bad one. Any other code
			// leaves lastFailedUrl unchanged.
			case -3:
			case -1:
				owner.lastFailedUrl = url;
				break;
			default:
				// do nothing
		}
	}
}
