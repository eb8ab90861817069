/*
 * A list preference for the main floating-button action whose labels and stored codes come from
 * the mainfab_actions and mainfab_codes arrays. On devices without a back camera, the entry whose
 * code is "camera" is removed from both arrays before they are set.
 */
package miterel.thesaurus;

import android.content.Context;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class SelectFABAction extends ListPreference {
    public SelectFABAction(Context context) {
        this(context, null);
    }

    public SelectFABAction(Context context, AttributeSet attrs) {

        super(context, attrs);
        String[] codes;
        String[] actions;
        Resources res = context.getResources();
        codes = res.getStringArray(R.array.mainfab_codes);
        actions = res.getStringArray(R.array.mainfab_actions);
        int camPos = -1;
        // The search only runs when there is no back camera; otherwise camPos stays -1 and the
        // full arrays are used.
        if (!ThesaurusBase.hasBackCamera()) {
            for (int i = 0; i < codes.length; i++) {
                if (codes[i].equals("camera")) {
                    camPos = i;
                    break;
                }
            }
        }
        // Only the first "camera" entry is removed. Later entries shift down one place in both
        // arrays so labels and codes stay paired; codes [a, camera, b] become [a, b]. actions must
        // be at least as long as codes.
        if (camPos != -1) {
            int i;
            String[] newCodes = new String[codes.length - 1];
            String[] newActions = new String[codes.length - 1];
            for (i = 0; i < camPos; i++) {
                newCodes[i] = codes[i];
                newActions[i] = actions[i];
            }
            for (i = camPos; i < codes.length - 1; i++) {
                newCodes[i] = codes[i + 1];
                newActions[i] = actions[i + 1];
            }
            this.setEntries(newActions);
            this.setEntryValues(newCodes);
        } else {
            this.setEntries(actions);
            this.setEntryValues(codes);
        }
    }
}
