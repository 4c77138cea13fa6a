/*
 * Shows the map data attributions in a simple dialog.
 */
package io.pellatro.mapwizeformapbox.map;

import android.app.AlertDialog;
import android.content.Context;

import io.pellatro.mapwizeformapbox.R;

/**
 * The map data attributions, shown from the logo.
 */
final class Attribution {

    private Attribution() {
    }

    /**
     * The OK button has no listener, so it only closes the dialog.
     */
    static void show(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.pellatro_attribution_title)
                .setMessage(R.string.pellatro_attribution_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
