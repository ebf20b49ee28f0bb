// Stands in for the alert dialog helpers of Anko commons (org.jetbrains.anko:anko-commons), which
// Maven Central does not serve: Context.alert, okButton and cancelButton. The builder hands on to
// android.app.AlertDialog.Builder.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

internal class AndroidAlertBuilder(ctx: Context) : AlertBuilder<DialogInterface> {
    val builder = AlertDialog.Builder(ctx)
    private var cancelable = true

    /**
     * Reading isCancelable returns the last value set here, true until setCancelable is called,
     * unlike Anko's own alert builder, whose isCancelable has no getter and throws when read.
     */
    override fun isCancelable(): Boolean = cancelable

    override fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
        builder.setCancelable(cancelable)
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): DialogInterface = builder.show()
}

fun Context.alert(
        message: CharSequence,
        title: CharSequence? = null,
        init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    return AndroidAlertBuilder(this).apply {
        if (title != null) builder.setTitle(title)
        builder.setMessage(message)
        if (init != null) init()
    }
}

fun Context.alert(
        messageResource: Int,
        titleResource: Int? = null,
        init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    return AndroidAlertBuilder(this).apply {
        if (titleResource != null) builder.setTitle(titleResource)
        builder.setMessage(messageResource)
        if (init != null) init()
    }
}

fun AlertBuilder<*>.okButton(handler: (dialog: DialogInterface) -> Unit) =
        positiveButton(android.R.string.ok, handler)

fun AlertBuilder<*>.cancelButton(handler: (dialog: DialogInterface) -> Unit) =
        negativeButton(android.R.string.cancel, handler)
