/*
 * Shows a list of PointArray track items as rows inflated from item_track, and colours each row
 * from the item's playing, enabled and lock flags. The caller fills items and notifies the
 * adapter. Each bound ViewHolder stores the item's position value, and tapping a row passes that
 * value to trackListener.onTrackSelected. getItemViewType returns the adapter position, so every
 * row is its own view type and a holder is recycled only for the same position. When HAVE_QUEST is
 * set, locked items get a lock background and their container is made unclickable.
 */
package pl.renbelio.bobrka_muzeum.Adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.bobrka_muzeum.Constants.HAVE_QUEST
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.models.PointArray

class RecyclerTrackAdapter(trackListener: TrackListener) :
    RecyclerView.Adapter<RecyclerTrackAdapter.ViewHolder>() {

    /**
     * Backing list read by getItemCount and onBindViewHolder; after replacing or changing it,
     * RecyclerView must be notified before rows update.
     */
    var items = ArrayList<PointArray>()
    internal var trackListener = trackListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context.applicationContext)
        val view = inflater.inflate(
            R.layout.item_track,
            parent,
            false
        )
        return ViewHolder(view, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        // Using the position as the view type means RecyclerView keeps a separate recycled pool
        // for each row.
        return position
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]


        // numeric index shown without a trailing ".0"
        holder.trackId.text = item.index.toString().replace(".0", "")
        // Names of two characters or fewer show as an empty description, for example "A" becomes
        // "".
        holder.trackDescription.text =
            if (item.name.toString().length > 2) item.name.toString() else ""


        // When HAVE_QUEST is false, isClickable is not set here, so the container keeps whatever
        // value its view already had.
        if(HAVE_QUEST) {
            if (item.isLock == 1) {
                holder.container.background =
                    holder.getContext().resources.getDrawable(R.drawable.tracklist_bg_lock)
                holder.container.isClickable = false
            }else{
                holder.container.background =
                    holder.getContext().resources.getDrawable(R.drawable.tracklist_bg_normal)
                holder.container.isClickable = true
            }
        }else{
            holder.container.background =
                holder.getContext().resources.getDrawable(R.drawable.tracklist_bg_normal)
        }

        // The number badge is highlighted only when the item is both playing and enabled.
        holder.trackId.background = holder.getContext().resources.getDrawable(
            when (item.isPlaying && item.isEnabled) {
                true -> R.drawable.circle_bg_selected
                else -> R.drawable.circle_bg_disabled
            }
        )

        // Enabled items get white text while playing and black otherwise; disabled items end up
        // light grey in every branch.
        holder.trackId.setTextColor(when {
            item.isEnabled -> when (item.isPlaying) {
                true -> Color.WHITE
                else -> Color.BLACK
            }
            else -> when (item.isPlaying) {
                true -> when (item.isEnabled) {
                    true -> Color.WHITE
                    else -> Color.parseColor("#FFBEBEBE")
                }
                else -> Color.parseColor("#FFBEBEBE")
            }
        })

        // Enabled descriptions are dark grey and disabled ones light grey.
        holder.trackDescription.setTextColor(
            when {
                item.isEnabled -> Color.parseColor("#FF414141")
                else -> when (item.isEnabled) {
                    true -> Color.WHITE
                    else -> Color.parseColor("#FFBEBEBE")
                }
            }
        )

        // Resource 0 clears the image, so the play indicator appears only on a row that is playing
        // and enabled.
        holder.imageView.setImageResource(
            when (item.isPlaying && item.isEnabled) {
                true -> R.drawable.mc_play_indicator
                else -> 0
            }
        )

        // position must be non-null or the !! throws NullPointerException; the click handler
        // reports this stored value.
        holder.id = item.position!!

    }

    inner class ViewHolder : RecyclerView.ViewHolder {
        /**
         * Stays -1 until the holder is first bound.
         */
        var id = -1
        var container: View = itemView.findViewById(R.id.track_container)
        var trackId: TextView = itemView.findViewById(R.id.track_id)
        var trackDescription: TextView = itemView.findViewById(R.id.track_description)
        var imageView: ImageView = itemView.findViewById(R.id.imageView)
        var divider: View = itemView.findViewById(R.id.divider)

        constructor(v: View, p: Int) : super(v) {
            // The listener reads id when the click happens, so it reports the item most recently
            // bound to this holder.
            v.setOnClickListener {
                trackListener.onTrackSelected(id)
            }
        }

        /**
         * Returns the application context, which onBindViewHolder uses for drawable lookups.
         */
        fun getContext(): Context {
            return itemView.context.applicationContext
        }

        fun getString(string: Int, vararg args: Any): String {
            return getContext().getString(string, *args)
        }
    }

    /**
     * Implemented by the list's owner and given the bound item's position value on each row tap.
     */
    interface TrackListener {
        fun onTrackSelected(position: Int)

    }
}
