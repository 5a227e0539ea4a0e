/*
 * Supplies four pager pages: list, map, number entry and info fragments for positions 0 to 3,
 * together with matching title strings. Any other position falls back to the list fragment and a
 * null title. getItem builds a new fragment on every call; FragmentPagerAdapter calls it only when
 * its manager holds no fragment for that position. An exception or error thrown while a fragment
 * is built is caught and replaced with a new ListPageFragment, and a failed title lookup returns
 * null.
 */
package pl.renbelio.bobrka_muzeum.Adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.io.IOException

import pl.renbelio.bobrka_muzeum.R
import pl.renbelio.bobrka_muzeum.fragment.InfoPageFragment
import pl.renbelio.bobrka_muzeum.fragment.ListPageFragment
import pl.renbelio.bobrka_muzeum.fragment.MapPageFragment
import pl.renbelio.bobrka_muzeum.fragment.PutNumberPageFragment

class ViewPagerAdapter(private val context: Context, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {

        try {
            return when (position) {
                0 -> ListPageFragment()
                1 -> MapPageFragment()
                2 -> PutNumberPageFragment()
                3 -> InfoPageFragment()
                else -> ListPageFragment()
            }
        }catch (e: IOException){
            return ListPageFragment()
        }catch (er: Error){
            return ListPageFragment()
        }catch (ex: Exception){
            return ListPageFragment()
        }

    }
    override fun getCount(): Int {
        // Has to match the positions handled in getItem and getPageTitle, or the extra pages show
        // the fallback list fragment with no title.
        return NUMBER_OF_FRAGMENTS
    }

    override fun getPageTitle(position: Int): CharSequence? {

        try{
            return when (position) {
                0 -> context.getString(R.string.nav_list_button)
                1 -> context.getString(R.string.nav_map_button)
                2 -> context.getString(R.string.nav_key_button)
                3 -> context.getString(R.string.nav_info_button)
                else -> null
            }
        }catch (er: Error){
        }catch (ex: Exception){
        }

        // Reached only when a string lookup threw.
        return  null
    }

    companion object {
        private const val NUMBER_OF_FRAGMENTS = 4
    }
}
