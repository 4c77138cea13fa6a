/*
 * Abstract base fragment that makes each subclass set up the app bar itself.
 */
package co.brarodex.copaprose.Fragments

import android.support.v4.app.Fragment

abstract class BrarodexFragment: Fragment() {
    abstract fun configureAppbar()
}
