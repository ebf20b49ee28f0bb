// Stands in for the view properties textColor, backgroundColor and backgroundDrawable of the Anko
// SDK (org.jetbrains.anko), which Maven Central does not serve. As in Anko, textColor and
// backgroundColor can only be set: reading them is a compile error.
package org.jetbrains.anko

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView

var TextView.textColor: Int
    @Deprecated("textColor has no getter", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("textColor has no getter")
    set(value) = setTextColor(value)

var View.backgroundColor: Int
    @Deprecated("backgroundColor has no getter", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("backgroundColor has no getter")
    set(value) = setBackgroundColor(value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }
