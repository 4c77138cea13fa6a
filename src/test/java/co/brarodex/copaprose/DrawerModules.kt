package co.brarodex.copaprose

import android.support.v4.app.Fragment
import co.brarodex.copaprose.Activities.MainActivity

/** Module switching for the job tests: a tap on a drawer item of the main screen. */
object DrawerModules {

    /** Taps drawer item [item] once the server's menu shows it; the module's fragment, shown. */
    @JvmStatic
    fun <T : Fragment> open(main: MainActivity, item: Int, type: Class<T>): T {
        AppFlow.waitUntil("the menu item") { main.navView!!.menu.findItem(item).isVisible }
        main.navView!!.menu.performIdentifierAction(item, 0)
        AppFlow.waitUntil("${type.simpleName} to show") {
            type.isInstance(main.currentFragment) && main.currentFragment!!.view?.isShown == true
        }
        return type.cast(main.currentFragment)!!
    }
}
