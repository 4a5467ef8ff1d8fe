/*
 * Only forwards its context to mk.download.utils.PopupDialog and adds no behaviour of its own.
 */
package com.pelroria.ui;

import android.content.Context;

/**
 * The app's popup dialog under the name the Lua bridge uses: it is mk.download.utils.PopupDialog,
 * whose Builder it inherits.
 */
public class PopupDialog extends mk.download.utils.PopupDialog {

    public PopupDialog(Context context) {
        super(context);
    }
}
