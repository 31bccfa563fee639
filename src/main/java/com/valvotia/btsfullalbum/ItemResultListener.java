/*
 * Hands one audio item's metadata lookup result to the outer activity for display, recording the
 * item's uri as the last failed source when the result is null.
 */
package com.valvotia.btsfullalbum;

final class ItemResultListener implements TaskCallbackListener {
	final Audio466774 outer;

	private final AudioItem item;

	ItemResultListener(
			final Audio466774 theOuter,
			final AudioItem theAudioItem) {
		outer = theOuter;
		item = theAudioItem;
	}

	public final void onFailure(final String theUrlOrDestFilename, final int theCommand) {
		// Only commands -3 and -1 record the failed source; others are ignored.
		if (theCommand == -3 ||
				theCommand == -1) {
			// Remember the source that failed.
			outer.lastFailedUrl = theUrlOrDestFilename;
		}
	}

	@Override
	public final void onTaskComplete(final Object theMetadata) {
		// DownloadHelper reports a failed lookup as null.
		if (theMetadata == null) {
			onFailure(item.uri, -1);
		}
		outer.showTrackInfo(item, (TrackMetadata) theMetadata);
	}

}
