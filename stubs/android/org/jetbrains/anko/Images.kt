// Stand-in for Anko's ImageView.image (Anko is not served by the registries): the drawable an
// ImageView shows.
package org.jetbrains.anko

import android.graphics.drawable.Drawable
import android.widget.ImageView

var ImageView.image: Drawable?
    get() = drawable
    set(value) = setImageDrawable(value)
