/*
 * Callback for a tap on a filter item, passing the view and its position.
 */
package co.calnodor.scanner.view.interfaces;

import android.view.View;

public interface FilterOnClickListener {
    void onFilterItemClicked(View view, int position);
}
