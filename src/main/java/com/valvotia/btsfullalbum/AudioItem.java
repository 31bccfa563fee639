/*
 * Describes one track: where it lives (asset path or web address), its display texts, and its
 * TrackType. TrackType drives isLocalAsset, isCacheable and isPlayable and, for live streams, the
 * derived status page in location. Parcel writing and reading follow one fixed field order, so
 * screens can pass items in Bundles and intents.
 */
package com.valvotia.btsfullalbum;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset file, a remote file or a live stream. Parcelable, so
 * screens can put it in Bundles and intents.
 */
public class AudioItem implements Parcelable {

	/**
	 * What kind of track an item is. The names, lower case, are the values of the albums'
	 * track_types arrays.
	 */
	public enum TrackType {
		/** A file among the app's assets, relative to the playlist's folder. */
		ASSET,
		/** A file on a web server. */
		REMOTE,
		/** A live stream on a web server. */
		LIVE;

		/**
		 * @return true for a live stream.
		 */
		public boolean isLive() {
			return this == LIVE;
		}
	}

	/** The asset path (relative to the playlist folder) or the http(s) address. */
	public String uri;
	/**
	 * Title and description come from the constructor; album, artist and year start as empty
	 * strings and are filled in later.
	 */
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	/** For a live stream, the address of its status page; otherwise empty. */
	public String location;
	public TrackType trackType;

	/**
	 * @param uri the asset path or web address.
	 * @param title the title.
	 * @param description the description.
	 * @param trackType the kind of track.
	 */
	public AudioItem(final String uri, final String title, final String description,
			final TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		album = "";
		artist = "";
		year = "";
		// Only LIVE gets a status page; the other types get an empty location.
		location = trackType == TrackType.LIVE ? statusPage(uri) : "";
	}

	/**
	 * @param uri a live stream's address.
	 * @return the address of its SHOUTcast status page, 7.html beside the stream.
	 */
	static String statusPage(final String uri) {
		final Uri stream = Uri.parse(uri);
		// The scheme and the encoded authority, port included, are kept and the stream's path is
		// dropped, so a stream on port 8000 under any path maps to 7.html at the root of that same
		// host and port.
		return stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
	}

	/**
	 * @return an item with empty strings, which is the same as no real track.
	 */
	public static AudioItem empty() {
		// ASSET type means the location is empty and both isCacheable and isPlayable are false.
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	/**
	 * Two items are the same track when both are null, or both have the same uri and title.
	 * @param first an item or null.
	 * @param second an item or null.
	 * @return true if the same track.
	 */
	public static boolean isSame(final AudioItem first, final AudioItem second) {
		if (first == null || second == null) {
			// Both null gives true; exactly one null gives false.
			return first == second;
		}
		return equal(first.uri, second.uri) && equal(first.title, second.title);
	}

	private static boolean equal(final String a, final String b) {
		// Null-tolerant string comparison: two null fields count as equal, and null never equals a
		// non-null string.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * @return true for a file among the app's assets.
	 */
	public boolean isLocalAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * @return true when the item is on the web (a remote file or a live stream), so
	 * AudioCacheService can download it. Callers exclude live streams themselves.
	 */
	public boolean isCacheable() {
		// LIVE counts too, which is why callers must exclude live streams themselves before
		// caching.
		return trackType == TrackType.REMOTE || trackType == TrackType.LIVE;
	}

	/**
	 * @return true when the item has a web address a listener can open, which the share text
	 * then carries; asset tracks have none.
	 */
	public boolean isPlayable() {
		// A REMOTE item with an empty uri is not playable; neither is any ASSET item, whatever its
		// uri.
		return isCacheable() && uri != null && uri.length() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The order here must match the reads in createFromParcel exactly; trackType must be
		// non-null, or name() throws.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(location);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Passing null as the type yields an empty location in the constructor, and the
			// parcel's own location value then replaces it.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.location = in.readString();
			// valueOf throws IllegalArgumentException on a name that no TrackType has.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
