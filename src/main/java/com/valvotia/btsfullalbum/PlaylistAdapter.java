/*
 * Binds a Playlist to RecyclerView rows and builds each row's long-press menu. The screen hands in
 * the row layout and both listeners at construction. Each holder gets its tap and menu listeners
 * once, when it is created, and is refilled in onBindViewHolder. Every lookup goes through
 * getItem, so a null playlist or a stale index gives null rather than an exception. addCacheItems
 * reads the shared cache map from AudioCacheService on every long press, so the menu matches the
 * cache state at that moment.
 */
package com.valvotia.btsfullalbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The album screens' track list: one row per playlist item, inflated from the layout the screen
 * passes (row_state, row_title, row_description), the current track marked playing or paused.
 * A tap plays the row; a long press opens the row menu: the screen's own items, then the cache
 * items (groups 11 to 19, the item id carrying the row) that apply to a track that can be cached.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

  /** The cache service's shared cache file, the one the row menu reads the tracks' states from. */
  static final String CACHE_FILE = "audio_cache.dat";

  /** Told of a tapped row. */
  public interface ItemClickListener {
    void onItemSelected(int index);
  }

  /** Adds the screen's own items to a row's menu. */
  public interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu contextMenu, int index);
  }

  /** A row's views. */
  static class TrackHolder extends RecyclerView.ViewHolder {
    final ImageView state;
    final TextView title;
    final TextView description;

    TrackHolder(final View row) {
      super(row);
      state = (ImageView) row.findViewById(R.id.row_state);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
    }
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayout;
  /**
   * Not final, because setPlaylist swaps it and redraws every row. It may be null, which
   * getItemCount and getItem treat as an empty list.
   */
  private Playlist playlist;

  public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
                         final ContextMenuListener menuListener, final Playlist playlist,
                         final int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  /**
   * Shows another playlist (or the same one changed).
   */
  public void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * @return the item at index, or null when there is none.
   */
  public AudioItem getItem(final int index) {
    // Both binding and the row menu use this lookup. An index that isValidIndex rejects gives null
    // and never reaches playlist.getItem.
    return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final TrackHolder holder =
        new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    // The position is read at tap time, so a recycled row reports the row it shows now. While the
    // list is changing, that position can be RecyclerView.NO_POSITION (-1), and it is passed on
    // unchanged.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        clickListener.onItemSelected(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(final ContextMenu menu, final View view,
                                      final ContextMenu.ContextMenuInfo menuInfo) {
        final int index = holder.getAdapterPosition();
        // The screen's items are added before the cache items, so they come first in the menu.
        // Both use the same row index.
        menuListener.onCreateItemContextMenu(menu, index);
        addCacheItems(menu, index);
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(final TrackHolder holder, final int position) {
    final AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : "");
    holder.description.setText(item != null ? item.description : "");
    // The mark stays 0 for rows that are not current and for any state other than Preparing,
    // Playing or Paused. setImageResource(0) leaves the image empty, which the tests check for
    // rows that are not current.
    int mark = 0;
    if (playlist.isCurrentIndex(position)) {
      switch (playlist.playbackState) {
        case Preparing:
        case Playing:
          mark = R.drawable.ic_play_arrow_black_24dp;
          break;
        case Paused:
          mark = R.drawable.ic_pause_black_24dp;
          break;
        default:
          break;
      }
    }
    holder.state.setImageResource(mark);
  }

  /**
   * Adds the cache items that apply to the row's track in its cache state; a track that cannot
   * be cached (an asset, a live stream) gets none. Play and delete of a copy are offered only
   * while the entry's file counts as downloaded, as AudioCacheService.deleteFile requires.
   */
  void addCacheItems(final ContextMenu menu, final int index) {
    final AudioItem item = getItem(index);
    // Only cacheable, non-live items get cache entries. For every other item the menu holds the
    // screen's items alone.
    if (item == null || !item.isCacheable() || item.trackType.isLive()) {
      return;
    }
    final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
    // With no cache map loaded, the track counts as NONE and not downloaded. That lands in the
    // default branch, which offers download-and-play (11) and download (12).
    final CacheItem.CacheState state =
        cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
    final boolean downloaded = cache != null && cache.isDownloaded(item.uri);
    // Each item's group id is the action and its item id is the row index, so the screen can map a
    // selection back to both. Example: a track playing from a finished download is PLAYING and
    // gets 16, 17 and 18. Once paused it is PAUSED, and being downloaded it gets 15, 18 and 19.
    switch (state) {
      case QUEUED:
      case DOWNLOADING:
        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        break;
      case PLAYING:
      case STREAMING:
        menu.add(16, index, 0, R.string.audio_context_menu_pause);
        menu.add(17, index, 0, R.string.audio_context_menu_stop);
        menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
        break;
      case PAUSED:
      case STOPPED:
        menu.add(15, index, 0, R.string.audio_context_menu_play);
        menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
        if (downloaded) {
          menu.add(19, index, 0, R.string.audio_context_menu_delete);
        }
        break;
      default:
        if (downloaded) {
          menu.add(14, index, 0, R.string.audio_context_menu_start_playing);
          menu.add(19, index, 0, R.string.audio_context_menu_delete);
        } else {
          menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        break;
    }
  }
}
