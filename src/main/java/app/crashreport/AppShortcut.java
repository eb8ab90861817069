/*
 * Immutable holder pairing an Intent with a label, position and subtitle; toString returns only
 * the label, so anything rendering it through toString shows just that text.
 */
package app.crashreport;

import android.content.Intent;

public class AppShortcut {
    public final Intent intent;
    public final String label;
    public final int position;
    public final String subtitle;

    public AppShortcut(final Intent intent, final String label, 
            final int position, final String subtitle) {
        this.intent = intent;
        this.label = label;
        this.position = position;
        this.subtitle = subtitle;
    }
    
    @Override
    public String toString() {
        return this.label;
    }
}
