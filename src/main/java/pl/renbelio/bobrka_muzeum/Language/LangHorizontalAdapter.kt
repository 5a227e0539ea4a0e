/*
 * Binds a list of Track items into rows of R.layout.item_path, each showing the track name and a
 * flag image chosen from the track's flag code. A tapped row's position is reported to a
 * LangListener. Because getItemViewType returns the position, every row is its own view type, and
 * the position handed to onCreateViewHolder is captured in the holder's click listener.
 */
package pl.renbelio.bobrka_muzeum.Language

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.image
import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.models.Track

class LangHorizontalAdapter(private var langListener: LangListener,
                            private var items: MutableList<Track>,
                            private var context: Context) : RecyclerView.Adapter<LangHorizontalAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context.applicationContext).inflate(R.layout.item_path, parent, false)
        return ViewHolder(v, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.title.text = item.name

        // flag!! throws if a track has no flag code.
        holder.image.image = context.resources.getDrawable(getLanguageFlag(item.flag!!))
    }

    override fun getItemCount() = items.size

    private fun getLanguageFlag(lang: String): Int {
        // The Polish flag is the default: a code not listed below, e.g. "xx", matches no branch of
        // the when and returns icon_flag_pl.
        var flag = R.drawable.icon_flag_pl
        when (lang) {
            "ad" -> flag = R.drawable.icon_flag_ad
            "cz" -> flag = R.drawable.icon_flag_cz
            "de" -> flag = R.drawable.icon_flag_de
            "en" -> flag = R.drawable.icon_flag_en
            "fr" -> flag = R.drawable.icon_flag_fr
            "he" -> flag = R.drawable.icon_flag_he
            "hi" -> flag = R.drawable.icon_flag_hi
            "it" -> flag = R.drawable.icon_flag_it
            "pl" -> flag = R.drawable.icon_flag_pl
            "ru" -> flag = R.drawable.icon_flag_ru
            "si" -> flag = R.drawable.icon_flag_si
            "sk" -> flag = R.drawable.icon_flag_sk
            "ua" -> flag = R.drawable.icon_flag_ua
        }
        return flag
    }

    /**
     * Giving each position a distinct type stops RecyclerView from reusing a holder at another
     * position, which keeps the position captured in the click listener correct.
     */
    override fun getItemViewType(position: Int) = position

    inner class ViewHolder(itemView: View, position: Int) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView
        var title: TextView

        init {
            image = itemView.findViewById(R.id.img_item_menu)
            title = itemView.findViewById(R.id.tv_item)

            // Reports the position fixed when the holder was created, not the holder's current
            // adapter position.
            itemView.setOnClickListener {
                langListener.onLangSelected(position)
            }
            title.setTextColor(context.resources.getColor(R.color.colorBlack))

        }

        fun getString(string: Int, vararg args: Any): String =
                itemView.context.applicationContext.getString(string, *args)
    }

    interface LangListener {
        fun onLangSelected(index: Int)
    }
}
