/*
 * Binds a Playlist's episodes to recycled list rows: getItemCount and getItem read the playlist
 * field, and onBindViewHolder combines each item with the playlist's current position and the
 * cache store's status for its uri to fill a row. setPlaylist and setCacheStore swap either source
 * and redraw every row. Each RowHolder passes taps and context-menu creation to the listeners
 * given at construction, with its adapter position. onAttachedToRecyclerView and
 * onDetachedFromRecyclerView add and remove the divider decoration, which rows enable through
 * Selectable.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast list screen: one per episode of its playlist, in the screen's row layout,
 * showing the episode's title (bold for the playlist's current track), date and duration, and its
 * cache state, with an indeterminate bar while its download is queued or running. A tap opens the
 * episode, a long press the screen's context menu for it.
 * <p>
 * The row layout holds title_text, date_text, duration_text, status_text and download_progress.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the row's adapter position at the moment of the tap, which can be
     * RecyclerView.NO_POSITION while the row is being removed or the data is changing.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of the row at position.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; it must contain the five views RowHolder looks up, or the casts and
     * later calls fail.
     */
    private final int rowLayoutId;
    /**
     * Replaced by setPlaylist; while it is null the list has no rows.
     */
    private Playlist playlist;
    /**
     * Read only while binding, so a new store takes effect through the full refresh that
     * setCacheStore starts.
     */
    private AudioCacheStore cacheStore;
    /**
     * Kept so the same instance can be removed on detach; each attach makes a new one, so the
     * adapter serves one list at a time.
     */
    private SelectiveDividerItemDecoration dividers;

    /**
     * playlist and cacheStore may be null: no rows, and no cache state shown.
     */
    public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
                           final ContextMenuListener menuListener, final Playlist playlist,
                           final AudioCacheStore cacheStore, final int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * The episode of the row, null for a position outside the playlist.
     */
    public AudioItem getItem(final int position) {
        // With no playlist every position gives null.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // The row count and all contents may differ, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * The store the rows read cache states from; null while the screen has no cache service.
     */
    public void setCacheStore(final AudioCacheStore cacheStore) {
        this.cacheStore = cacheStore;
        // Every row's status label can change with the store, so all rows are rebound.
        notifyDataSetChanged();
    }

    /**
     * The list draws the theme's divider between its rows while this adapter is on it.
     */
    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        dividers = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividers);
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        // Removes the instance added on attach, so reattaching does not stack dividers.
        recyclerView.removeItemDecoration(dividers);
    }

    @Override
    public int getItemCount() {
        // Zero with no playlist, so onBindViewHolder is never asked for a row while playlist is
        // null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflated with the parent for its layout params but not attached, because RecyclerView
        // attaches rows itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        // position is below getItemCount here, so item is not null.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // The typeface is set in both cases because rows are recycled: a row that was once bold
        // would otherwise stay bold for another episode.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        // A pubDate that parses to null leaves the date view hidden through an empty text.
        Date date = DateParser.parse(item.pubDate);
        show(holder.date, date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH) : "");
        // A duration of 0 or less hides the view instead of showing a zero length.
        show(holder.duration, item.durationSeconds > 0 ? TimeFormatter.formatDuration(item.durationSeconds) : "");
        // Without a store the status is NONE and the override below is skipped.
        CacheItem.CacheStatus status = cacheStore != null ? cacheStore.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
        // A kept download whose status has moved on to READY or STOPPED still shows as downloaded.
        if (cacheStore != null && cacheStore.isCached(item.uri)
                && (status == CacheItem.CacheStatus.NONE || status == CacheItem.CacheStatus.READY
                || status == CacheItem.CacheStatus.STOPPED)) {
            status = CacheItem.CacheStatus.DOWNLOADED;
        }
        // show hides the status view when the label is empty.
        show(holder.status, status.getLabel(context));
        // The override runs first, so an episode forced to DOWNLOADED never shows the bar.
        holder.progress.setVisibility(status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty text takes no room in the row.
     */
    private static void show(final TextView view, final String text) {
        view.setText(text);
        // Visibility is set both ways because a recycled row still carries the previous episode's
        // state.
        view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Not static, so its handlers reach the adapter's listeners; the views are looked up once per
     * inflated row, and the holder registers itself on the row view.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener,
            SelectiveDividerItemDecoration.Selectable {

        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;
        final View progress;

        RowHolder(final View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            duration = (TextView) row.findViewById(R.id.duration_text);
            status = (TextView) row.findViewById(R.id.status_text);
            progress = row.findViewById(R.id.download_progress);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        /**
         * Every episode row is parted from the one above it.
         */
        @Override
        public boolean isDividerEnabled() {
            return true;
        }

        @Override
        public void onClick(final View view) {
            // Listeners are optional; with none, a tap does nothing.
            if (clickListener != null) {
                // The position is read at tap time rather than bind time, so rows inserted or
                // removed above this one do not misdirect the click.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
            if (menuListener != null) {
                // With no menu listener nothing is added to the menu.
                menuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
