/*
 * Base for text watchers that leaves onTextChanged abstract, so subclasses implement only that one
 * method.
 */
package com.helpshift.support.view;

import android.text.Editable;
import android.text.TextWatcher;

/** A TextWatcher whose users override only onTextChanged; the other two callbacks do nothing. */
abstract class TextWatcherAdapter implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // not needed by the reply box or the picker search
    }

    @Override
    public void afterTextChanged(Editable s) {
        // not needed by the reply box or the picker search
    }
}
