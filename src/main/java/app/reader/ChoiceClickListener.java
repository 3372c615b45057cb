/*
 * Handles a choice in a list dialog according to kind. Kind 0 opens the tapped bookmark from a
 * JSON array, kind 1 copies one text field's text into another, and any other kind picks a
 * duration in minutes. first and second hold different types for each kind and are cast when used.
 */
package app.reader;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;

import kotlin.jvm.internal.Ref;
import top.valdera.watch.BrowserActivity;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    
    public final Object first; 
    public final Object second; 
    public ChoiceClickListener(Object first, Object second, int kind) { this.kind = kind; this.first = first; this.second = second; }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {

        case 1:
            Editable text = ((EditText) second).getText();
            ((EditText) first).setText(text);
            break;

        default:
            // which indexes these durations; for example, which 2 gives 30, which goes into the
            // shared IntRef and the label. An index above 4 throws.
            int[] options = new int[]{15, 25, 30, 45, 60};
            int minutes = options[which]; ((Ref.IntRef) first).element = minutes; ((TextView)second).setText(minutes + " \u5206\u949f"); break;

        case 0: BrowserActivity activity = (BrowserActivity) first; String url = ((JSONArray) second).optString(which); activity.loadUrl(url, true);
        }
    }
}
