// Stands in for org.jetbrains.anko.AlertBuilder of Anko commons (org.jetbrains.anko:anko-commons),
// which Maven Central does not serve. Only the members the app calls are declared.
// It is a Java interface so that Kotlin callers can write both `isCancelable = false` and
// `setCancelable(false)`, the two forms the app uses.
package org.jetbrains.anko;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface AlertBuilder<D extends DialogInterface> {
    boolean isCancelable();

    void setCancelable(boolean cancelable);

    void positiveButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked);

    void negativeButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked);

    D show();
}
