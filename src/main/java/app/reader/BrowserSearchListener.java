/*
 * Editor-action listener that submits the browser's address on any editor action, ignoring the
 * action id and key event.
 */
package app.reader;

import android.view.KeyEvent;
import android.widget.TextView;

import top.valdera.watch.BrowserActivity;

public final class BrowserSearchListener implements TextView.OnEditorActionListener {

    public final BrowserActivity browser;


    public BrowserSearchListener(BrowserActivity browserActivity) {
        this.browser = browserActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        int initialValue = BrowserActivity.initialValue;
        this.browser.submitAddress();
        // Returning true marks the action as handled for every action id.
        return true;
    }
}
