package co.brarodex.copaprose

import android.support.v4.content.FileProvider
import io.pellatro.mapwizeformapbox.AccountManager
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Modifier

/**
 * Robolectric keeps one sandbox, statics included, for all the tests of a configuration, and
 * creates the Application anew for each test. After each test this forgets the map library's
 * AccountManager, which Brarodex.onCreate starts and which refuses a second start, and gives the
 * app's kept AppSession and Constants the state of new ones. Registered in META-INF/services;
 * Robolectric calls reset after every test.
 */
class AppStateReset : ShadowProvider {

    override fun reset(classTracker: ClassTracker) {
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
