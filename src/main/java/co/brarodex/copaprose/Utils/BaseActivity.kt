/*
 * Declares an empty Activity subclass with no behaviour of its own.
 */
package co.brarodex.copaprose.Utils

import android.app.Activity

class BaseActivity: Activity() {
}
