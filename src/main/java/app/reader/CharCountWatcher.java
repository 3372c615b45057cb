/*
 * Keeps the activity's aiDraft in step with an edited text field and shows the draft's length
 * against a 2000 mark in a counter view. Only onTextChanged does any work; the other two callbacks
 * are empty.
 */
package app.reader;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import top.valdera.watch.WatchActivity;

public final class CharCountWatcher implements TextWatcher {
    public final WatchActivity activity;
    public final TextView counter;

    public CharCountWatcher(WatchActivity activity, TextView counter) {
        this.activity = activity;
        this.counter = counter;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        String newDraft = String.valueOf(charSequence);
        WatchActivity activity = this.activity;
        activity.aiDraft = newDraft;
        int length = activity.aiDraft.length();
        TextView count = this.counter;
        // A 120-character draft shows "120 / 2000".
        count.setText(length + " / 2000");
    }
}
