/*
 * Shows song titles in a RecyclerView, each row a TextView inflated from song_item, and sends row
 * taps to clickListener with the row's adapter position at tap time.
 */
package app.player.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rordhasproduction.mplayer.R;

import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Must be set before any row is tapped, since the click lambda calls it directly.
     */
    public ItemClickListener clickListener;
    private final List<Song> songs;
    private final LayoutInflater inflater;

    public SongAdapter(List<Song> songs, Context context)
    {
        this.songs = songs;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // ViewHolder is abstract, so an empty anonymous subclass is used; binding reads its
        // itemView.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.song_item, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        ((TextView) holder.itemView).setText(songs.get(position).title);
        holder.itemView.setOnClickListener(view -> clickListener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount()
    {
        return songs.size();
    }
}
