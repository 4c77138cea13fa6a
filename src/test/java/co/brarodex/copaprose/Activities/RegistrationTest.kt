/*
 * Drives registration from the event page through the form's checks, the terms popup, profile
 * completion and the welcome on the main screen. registrationForm reaches the form, and register
 * presses the button and accepts the terms. AccountScreens' type, tap, choose, popup and ok work
 * the fields and dialogs. The backend is restarted once for the class, so an account one test
 * creates stays on the server for the others, and the seeded account already exists.
 */
package co.brarodex.copaprose.Activities

import android.view.View
import android.widget.Button
import android.widget.TextView
import co.brarodex.copaprose.Activities.AccountScreens.choose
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J7 register and complete the profile, J8 the terms and the privacy notice. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    /**
     * One backend start serves every test in the class, so nothing the server stores is undone
     * between them.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() = BackendServer.restart()
    }

    private val constants = Constants.instance

    /** The registration form, opened from the event page's subscribe button. */
    private fun registrationForm(): SubscribeActivity {
        // The form is reached the way a user gets there, through the event picker and event page
        // of the first event.
        val page = AppFlow.pickEvent(0)
        val subscribe = page.findViewById<Button>(R.id.subscribeButton)
        // The subscribe button shows only after the event page loads, and a click before then
        // would start nothing.
        AppFlow.waitUntil("the subscribe button") { subscribe.isShown }
        subscribe.performClick()
        return AppFlow.next(page, SubscribeActivity::class.java)
    }

    /** Taps register and accepts the terms popup: the popup the form answers with, if any. */
    private fun register(form: SubscribeActivity): Pair<String, String>? {
        tap(form, R.id.signInButton)
        // Every press of register first shows this terms popup, whatever the fields hold. The
        // validation loop below relies on that, since it sees the popup on each pass.
        assertEquals("Registro" to "Al registrarte aceptas los términos y condiciones y el aviso de privacidad.", popup())
        ok()
        // A dialog still showing after the terms are accepted is the form's answer, such as a
        // check that failed. Null means no popup followed, so the form went on to send.
        return if (ShadowDialog.getLatestDialog().isShowing) popup() else null
    }

    @Test
    fun registeringLogsInCompletesTheProfileAndWelcomesTheUser() {
        val form = registrationForm()
        type(form, R.id.nameET, "Gabriela")
        type(form, R.id.lastnNameET, "Sánchez")
        tap(form, R.id.tvRegisterType)
        // Option index 1 of the register type list is the one labelled "Invitado", as the next
        // assertion checks.
        choose(1)
        assertEquals("Invitado", form.findViewById<TextView>(R.id.tvRegisterType).text.toString())
        type(form, R.id.emailET, "gabriela@brarodex.co")
        type(form, R.id.passwordET, "registro25")
        // The confirmation differs from the password on purpose, so the first attempt fails with
        // the mismatch popup.
        type(form, R.id.confirmPasswordET, "registro52")
        assertEquals("Contraseña" to "Las contraseñas no coinciden", register(form))
        ok()

        type(form, R.id.confirmPasswordET, "registro25")
        // With matching passwords no popup follows, and the form moves on to the profile screen.
        assertNull(register(form))
        val profile = AppFlow.next(form, CompleteRegistrarion::class.java)

        type(profile, R.id.phone_tv, "5511223344")
        type(profile, R.id.rfc_tv, "Sánchez Consultores")
        type(profile, R.id.allergies_tv, "Ninguna")
        tap(profile, R.id.btnsendproductmail)
        // The diet is the one field left empty, so sending the profile stops on this popup.
        assertEquals("Nombre" to "Introduce tu dieta", popup())
        ok()
        tap(profile, R.id.type_diet_tv)
        choose(1)
        tap(profile, R.id.btnsendproductmail)

        val main = AppFlow.next(profile, MainActivity::class.java)
        // The main screen is told it was reached from registration through the previous-activity
        // extra.
        assertEquals(constants.SECCION_REGISTER, main.intent.getStringExtra(constants.EXTRA_PREVIOUS_ACTIVITY))
        // The welcome joins the first and last name typed in the form, after a newline.
        AppFlow.waitUntil("the welcome") {
            main.findViewById<TextView>(R.id.messageNotification)?.text.toString() == "Bienvenido\nGabriela Sánchez"
        }
        // The server keeps the new account as a guest.
        val ticket = waitForService { AppSession.instance.service.getTicketInfo(main, it) }
        // The ticket data is a JSON string, and "guest" is how the server stores the "Invitado"
        // type picked earlier.
        assertEquals("guest", JSONObject(ticket.data as String).getString("user_type"))
    }

    @Test
    fun theFormIsCheckedFieldByFieldBeforeAnythingIsSent() {
        val form = registrationForm()
        // Each triple holds a field, the value then entered in it, and the popup expected before
        // entering it. The first pass, with all fields empty, asks for the name. The second email
        // value fails only the format check, and "registr", with 7 characters, fails the
        // 8-character minimum that "registro" meets.
        val steps = listOf(
                Triple(R.id.nameET, "Gabriela", "Nombre" to "Introduce tu nombre"),
                Triple(R.id.lastnNameET, "Sánchez", "Correo electrónico" to "Introduce tu apellido"),
                Triple(R.id.tvRegisterType, "Asistente", "Correo electrónico" to "Por favor ingresa un tipo de registro"),
                Triple(R.id.emailET, "gabriela@brarodex", "Correo electrónico" to "Introduce tu correo electrónico"),
                Triple(R.id.emailET, "gabriela@brarodex.co", "Correo electrónico" to "Verifica que tu correo esté bien escrito"),
                Triple(R.id.passwordET, "registr", "Contraseña" to "Introduce tu contraseña"),
                Triple(R.id.passwordET, "registro", "Contraseña" to "La contraseña debe contener al menos 8 caracteres"),
                Triple(R.id.confirmPasswordET, "registra", "Contraseña" to "Confirma tu contraseña"))
        // Each popup asks for what is missing; then that field is filled in and the form sent again.
        for ((field, value, message) in steps) {
            assertEquals(message, register(form))
            ok()
            // Text is set directly, without typing, because only the next check of the form
            // matters here.
            form.findViewById<TextView>(field).text = value
        }
        // The confirmation "registra" still differs from "registro", so the last pass ends on the
        // mismatch popup.
        assertEquals("Contraseña" to "Las contraseñas no coinciden", register(form))
        // The progress bar is still invisible, which fits every pass having stopped before a
        // request.
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.progressbarRegister).visibility)
    }

    @Test
    fun anEmailAlreadyTakenShowsTheServersMessageAndKeepsTheForm() {
        val form = registrationForm()
        type(form, R.id.nameET, "Ana")
        type(form, R.id.lastnNameET, "López")
        tap(form, R.id.tvRegisterType)
        choose(0)
        // This address belongs to the seeded account that AppFlow logs in with, so the server
        // refuses it.
        type(form, R.id.emailET, "ana@brarodex.co")
        type(form, R.id.passwordET, "registro25")
        type(form, R.id.confirmPasswordET, "registro25")
        // No popup follows, so the form itself accepted the fields and sent them.
        assertNull(register(form))

        // The register button is enabled again once the server answers, which is how the test
        // knows the request ended.
        AppFlow.waitUntil("the server's answer") { form.findViewById<Button>(R.id.signInButton).isEnabled }
        assertEquals("Ese correo ya está registrado", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(form).nextStartedActivity)
        // No session token was stored, so the refused registration left the user logged out.
        assertTrue(AppSession.instance.getSessionToken(form).isEmpty())
    }

    @Test
    fun theTermsAndThePrivacyNoticeOpenTheirTexts() {
        val form = registrationForm()
        // The terms and privacy buttons both open TermsActivity, and each fills the header and
        // text for its own document.
        tap(form, R.id.termsButton)
        val terms = AppFlow.next(form, TermsActivity::class.java)
        assertEquals("Términos y condiciones", terms.findViewById<TextView>(R.id.termsHeaderTitle).text.toString())
        assertTrue(terms.findViewById<TextView>(R.id.textView_tycos).text.startsWith("Al usar esta aplicación aceptas"))

        // The form is still the activity that starts the next screen, so the privacy check does
        // not need the terms screen closed.
        tap(form, R.id.privacyButton)
        val privacy = AppFlow.next(form, TermsActivity::class.java)
        assertEquals("Aviso de privacidad", privacy.findViewById<TextView>(R.id.termsHeaderTitle).text.toString())
        assertTrue(privacy.findViewById<TextView>(R.id.textView_tycos).text
                .startsWith("Términos y condiciones\n\nAl registrarte aceptas que tus datos se usen sólo para la organización del Congreso Brarodex."))
    }
}
