/*
 * Stand-in for the support library's PreferenceViewHolder, which no reachable registry serves:
 * it holds a preference's item view and finds views in it.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {

    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
