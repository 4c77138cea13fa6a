/*
 * Runs Robolectric tests of the login flow, the first password and password recovery against a
 * backend server restarted once for the class. The tests drive the real screens through the
 * AccountScreens helpers (type, tap, popup, ok, dialog). Because the server answers
 * asynchronously, the tests wait for a visible change before asserting: the password field
 * appearing, the button being enabled again or the activity finishing. The seeded users cover each
 * branch: Ana has a password, Carla has none, Bruno can recover, and Elena belongs to the other
 * event. AppSession and Constants are shared singletons, and the session state checked after each
 * flow is what the app itself read or wrote.
 */
package co.brarodex.copaprose.Activities

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.brarodex.copaprose.Activities.AccountScreens.dialog
import co.brarodex.copaprose.Activities.AccountScreens.ok
import co.brarodex.copaprose.Activities.AccountScreens.popup
import co.brarodex.copaprose.Activities.AccountScreens.tap
import co.brarodex.copaprose.Activities.AccountScreens.type
import co.brarodex.copaprose.AppFlow
import co.brarodex.copaprose.BackendServer
import co.brarodex.copaprose.R
import co.brarodex.copaprose.Services.AppSession
import co.brarodex.copaprose.Services.Constants
import co.brarodex.copaprose.Services.waitForService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J4 log in, J5 set a first password, J6 recover a password. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    companion object {
        /**
         * One server is shared by every test here, so the tests' seeded users must not depend on
         * one another's changes.
         */
        @BeforeClass
        @JvmStatic
        fun startBackend() = BackendServer.restart()
    }

    private val constants = Constants.instance
    private val session = AppSession.instance

    @Test
    fun logInChecksTheEmailThenThePasswordAndOpensTheMainScreen() {
        // Opens the login screen for the event at index 0.
        val login = AppFlow.loginScreen(0)
        // The login background uses the first event's color.
        assertEquals(Color.parseColor("#1565C0"), (login.findViewById<View>(R.id.back_login).background as ColorDrawable).color)
        assertEquals("v.1.0-cv.1", login.findViewById<TextView>(R.id.betaTextView).text.toString())
        val password = login.findViewById<EditText>(R.id.passwordTextField)
        // The password field stays hidden until the server has confirmed the email.
        assertFalse(password.isShown)

        tap(login, R.id.loginButton)
        // Tapping with an empty email shows a popup and sends nothing; ok() closes the popup so
        // the next tap can open a new one.
        assertEquals("Correo electrónico" to "Introduce tu correo electrónico", popup())
        ok()

        type(login, R.id.emailTextField, "ana@brarodex.co")
        tap(login, R.id.loginButton)
        // The second tap checks the email with the server, so the field appears only after it
        // answers.
        AppFlow.waitUntil("the password field") { password.isShown }
        type(login, R.id.passwordTextField, "congreso2025")
        tap(login, R.id.loginButton)

        val main = AppFlow.next(login, MainActivity::class.java)
        // The main screen is told it was opened from the login section.
        assertEquals(constants.SECCION_LOGIN, main.intent.getStringExtra(constants.EXTRA_PREVIOUS_ACTIVITY))
        assertTrue(login.isFinishing)
        assertTrue(session.getSession(main))
        assertEquals("López", session.userModel!!.lastName)
        // The event's stands and speakers load after the screen opens, so the test waits for the
        // seeded counts of 4 and 3.
        AppFlow.waitUntil("the event's data") { session.stands?.size == 4 && session.speakers?.size == 3 }
    }

    @Test
    fun anUnknownEmailAndAWrongPasswordAreShownAndTheFormStays() {
        val login = AppFlow.loginScreen(0)

        // Elena belongs to the other event.
        type(login, R.id.emailTextField, "elena@brarodex.co")
        tap(login, R.id.loginButton)
        // The button is treated as enabled again only once the server's answer has been handled.
        AppFlow.waitUntil("the answer") { login.findViewById<Button>(R.id.loginButton).isEnabled }
        assertEquals("Usuario no encontrado" to "Tu correo no está registrado en Brarodex. Regístrate para entrar.", popup())
        // The email was not found, so the form never reaches the password step.
        assertFalse(login.findViewById<View>(R.id.passwordTextField).isShown)
        ok()

        type(login, R.id.emailTextField, "ana@brarodex.co")
        tap(login, R.id.loginButton)
        AppFlow.waitUntil("the password field") { login.findViewById<View>(R.id.passwordTextField).isShown }
        // Wrong by one digit from Ana's real password.
        type(login, R.id.passwordTextField, "congreso2024")
        tap(login, R.id.loginButton)
        AppFlow.waitUntil("the answer") { login.findViewById<Button>(R.id.loginButton).isEnabled }

        assertEquals("Iniciar sesión" to "Correo o contraseña incorrectos", popup())
        // No screen was started and no session was stored.
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(session.getSession(login))
    }

    @Test
    fun anEmailWithoutPasswordSetsAFirstOneAndLogsIn() {
        val login = AppFlow.loginScreen(0)
        type(login, R.id.emailTextField, "carla@brarodex.co")
        tap(login, R.id.loginButton)
        // For an email without a password, a set-password dialog appears instead of the password
        // field.
        AppFlow.waitUntil("the new password dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.et_set_password) != null }
        val setPassword = dialog()

        setPassword.findViewById<EditText>(R.id.et_set_password).setText("carla123")
        // The two fields differ, which must be refused before anything is sent.
        setPassword.findViewById<EditText>(R.id.et_set_password_confirm).setText("carla124")
        setPassword.findViewById<Button>(R.id.btn_add).performClick()
        assertEquals("Contraseña" to "Las contraseñas no coinciden", popup())
        ok()

        setPassword.findViewById<EditText>(R.id.et_set_password_confirm).setText("carla123")
        setPassword.findViewById<Button>(R.id.btn_add).performClick()

        // A valid first password logs in straight away, without going back to the login form.
        val main = AppFlow.next(login, MainActivity::class.java)
        assertEquals(constants.SECCION_LOGIN, main.intent.getStringExtra(constants.EXTRA_PREVIOUS_ACTIVITY))
        assertEquals("Carla", session.userModel!!.name)
    }

    @Test
    fun aFirstPasswordNeedsEightCharactersInBothFieldsBeforeItIsSent() {
        val login = AppFlow.loginScreen(0)
        type(login, R.id.emailTextField, "carla@brarodex.co")
        tap(login, R.id.loginButton)
        AppFlow.waitUntil("the new password dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.et_set_password) != null }
        val setPassword = dialog()

        // Each order puts seven characters in one field and eight in the other, so the length is
        // checked on both fields and not on the first alone.
        for ((first, second) in listOf("carla12" to "carla123", "carla123" to "carla12")) {
            setPassword.findViewById<EditText>(R.id.et_set_password).setText(first)
            setPassword.findViewById<EditText>(R.id.et_set_password_confirm).setText(second)
            setPassword.findViewById<Button>(R.id.btn_add).performClick()
            assertEquals("Contraseña" to "La contraseña debe contener al menos 8 caracteres", popup())
            ok()
        }

        // Nothing reached the server: Carla still has no password.
        val check = waitForService { session.service.emailHasPassword("carla@brarodex.co", login, it) }
        assertEquals(2, JSONObject(check.data as String).getInt("status"))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun recoverPasswordSendsTheEmailTypedAtTheLogin() {
        val login = AppFlow.loginScreen(0)
        type(login, R.id.emailTextField, "bruno@brarodex.co")
        tap(login, R.id.btn_recover_password)
        val recover = AppFlow.next(login, RecoverPasswordActivity::class.java)
        // The recovery screen is prefilled with the email typed at login.
        assertEquals("bruno@brarodex.co", recover.findViewById<EditText>(R.id.et_email).text.toString())

        type(recover, R.id.et_email, "")
        tap(recover, R.id.btn_send)
        // An empty email is refused on the device with a toast, and the screen stays.
        assertEquals("Introduce tu correo electrónico", ShadowToast.getTextOfLatestToast())
        assertFalse(recover.isFinishing)

        // Elena belongs to the other event: the server's answer is shown and the form stays.
        type(recover, R.id.et_email, "elena@brarodex.co")
        tap(recover, R.id.btn_send)
        // The button is enabled again once the server's refusal has been handled.
        AppFlow.waitUntil("the answer") { recover.findViewById<Button>(R.id.btn_send).isEnabled }
        assertEquals("No hay una cuenta con ese correo", ShadowToast.getTextOfLatestToast())
        assertFalse(recover.isFinishing)

        type(recover, R.id.et_email, "bruno@brarodex.co")
        tap(recover, R.id.btn_send)
        // A successful request closes the recovery screen.
        AppFlow.waitUntil("the request to be sent") { recover.isFinishing }
        assertEquals("Te enviamos un correo con las instrucciones para recuperar tu contraseña", ShadowToast.getTextOfLatestToast())
    }
}
