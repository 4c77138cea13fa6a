package co.brarodex.copaprose

import android.os.Looper
import android.support.v4.content.FileProvider
import io.pellatro.mapwizeformapbox.AccountManager
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Modifier

/**
 * Robolectric keeps one sandbox, statics included, for all the tests of a configuration, and
 * creates the Application anew for each test. After each test this forgets the map library's
 * AccountManager, which Brarodex.onCreate starts and which refuses a second start, and gives the
 * app's kept AppSession and Constants the state of new ones. Before that, the requests the test
 * left running are let finish and what they post to the main looper is dropped, so none of it runs
 * while the next test sets up. Registered in META-INF/services; Robolectric calls reset after
 * every test.
 */
class AppStateReset : ShadowProvider {

    override fun reset(classTracker: ClassTracker) {
        settle()
        if (classTracker.isClassLoaded(AccountManager::class.java.name)) {
            ReflectionHelpers.setStaticField(AccountManager::class.java, "instance", null)
        }
        for (name in listOf("co.brarodex.copaprose.Services.AppSession", "co.brarodex.copaprose.Services.Constants")) {
            if (classTracker.isClassLoaded(name)) renew(Class.forName(name, true, javaClass.classLoader))
        }
        // FileProvider keeps the folders it serves, which lie in each test's own temporary folder.
        if (classTracker.isClassLoaded(FileProvider::class.java.name)) {
            ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        }
    }

    /** Waits (at most 2 s) for the app's worker threads and OkHttp's calls, then clears the loopers. */
    private fun settle() {
        val deadline = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < deadline && Thread.getAllStackTraces().any { (thread, stack) ->
                    thread != Thread.currentThread() &&
                            (thread.name.startsWith("OkHttp http") || stack.any { it.className.startsWith("co.brarodex.copaprose.") })
                }) {
            Thread.sleep(20)
        }
        ShadowPausedLooper.resetLoopers()
    }

    private fun renew(type: Class<*>) {
        val kept = ReflectionHelpers.getStaticField<Any>(type, "instance")
        val fresh = type.getDeclaredConstructor().newInstance()
        for (field in type.declaredFields.filter { !Modifier.isStatic(it.modifiers) }) {
            field.isAccessible = true
            field.set(kept, field.get(fresh))
        }
    }

    override fun getProvidedPackageNames(): Array<String> = arrayOf()

    override fun getShadows(): Collection<Map.Entry<String, String>> = listOf()
}
