package pl.renbelio.bobrka_muzeum.utils

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The pager of MainActivity's four pages, declared in activity_main.
 */
class MyViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
