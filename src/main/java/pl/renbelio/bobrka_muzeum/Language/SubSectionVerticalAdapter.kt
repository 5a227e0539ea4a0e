/*
 * Shows each Track's subsection_name as a row of R.layout.item_sub_section and passes the tapped
 * row's position to a SectionListener. As in the language list, getItemViewType returns the
 * position, so every holder is created for exactly one position and its click listener reports
 * that value.
 */
package pl.renbelio.bobrka_muzeum.Language

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.models.Track

class SubSectionVerticalAdapter(private var sectionListener: SectionListener,
                                  private var items: MutableList<Track>,
                                  private var context: Context) : RecyclerView.Adapter<SubSectionVerticalAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context.applicationContext).inflate(R.layout.item_sub_section, parent, false)
        return ViewHolder(v, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.title.text = item.subsection_name
    }

    override fun getItemCount() = items.size

    /**
     * One view type per position means holders are never shared between positions, so the position
     * captured in the click listener stays right.
     */
    override fun getItemViewType(position: Int) = position

    inner class ViewHolder(itemView: View, position: Int) : RecyclerView.ViewHolder(itemView) {
        var title: TextView

        init {
            title = itemView.findViewById(R.id.item_sub_section_name)

            itemView.setOnClickListener {
                sectionListener.onSectionSelected(position)
            }
        }

        fun getString(string: Int, vararg args: Any): String =
                itemView.context.applicationContext.getString(string, *args)
    }

    interface SectionListener {
        fun onSectionSelected(index: Int)
    }
}
