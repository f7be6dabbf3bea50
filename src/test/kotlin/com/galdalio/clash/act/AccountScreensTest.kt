/*
 * Exercises the account screens against a local BackendServer. Each test checks the requests the
 * server received, the users it holds, the MMKV keys written, the toasts shown and the activities
 * each screen starts. Tests that need a logged-in account call signedUp, which installs the server
 * and launches through to MainActivity; the others install the server and open one screen
 * directly. started empties Robolectric's queue of started intents, so a test drains what came
 * before an action and then reads only what that action started. Waits on the server use
 * AppHost.settle with a condition, and each test stops its server at the end.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.galdalio.clash.AppHost
import com.galdalio.clash.R
import com.galdalio.clash.webview.CustomerServiceWebView
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendServer

/** Login, register, forgot password, change password, bind phone; then the screens' field checks. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * Getters, so each use reads the application and default MMKV of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val mmkv get() = MMKV.defaultMMKV()

    /**
     * setup runs the lifecycle through to resumed; a null intent lets Robolectric supply a default
     * one.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * The assertion fails the test at once if the view has no click listener to run.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    private fun str(id: Int) = app.getString(id)
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Drains the started intents, oldest first. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
    private fun startedNames() = started().map { it.component?.className }

    /**
     * Counts exact path matches in the server's request log. Tests compare a count taken before an
     * action with one taken after, or compare it with zero.
     */
    private fun count(backend: BackendServer, path: String) = backend.requests.count { it == path }

    /** A signed-up device, logged in at MainActivity (the account keys KEY2/IV2 are set on the way). */
    private fun signedUp(): Pair<BackendServer, Activity> {
        val backend = AppHost.install()
        val main = AppHost.launch(MainActivity::class.java)
        assertTrue(main is MainActivity)
        // The intents started on the way to MainActivity are drained, so each test starts with an
        // empty queue.
        started()
        return backend to main
    }

    @Test
    fun loginScreen() {
        val (backend, _) = signedUp()
        // The account is found through the remembered username that the launch left in MMKV.
        val user = backend.users[mmkv.decodeString("remember_username")!!]!!
        // These keys are cleared so that the later checks pass only if the login writes them
        // again.
        listOf("token", "ph_token", "user_id", "remember_password").forEach { mmkv.removeValueForKey(it) }
        val login = open(LoginActivity::class.java)
        started()

        // Links.
        listOf(R.id.tv_forget_pwd, R.id.tv_kefu, R.id.tvPrivacyPolicy, R.id.tvServiceTerms).forEach { login.click(it) }
        val links = started()
        assertEquals(listOf(ForGetPwdActivity::class.java.name, CustomerServiceWebView::class.java.name,
            ProtocolActivity::class.java.name, ProtocolActivity::class.java.name), links.map { it.component?.className })
        assertEquals(listOf("privacy_agreement", "user_agreement"), links.drop(2).map { it.getStringExtra("agreement") })

        // Agreement unchecked: a warning and no login request.
        login.type(R.id.et_username, user.account)
        login.type(R.id.et_password, user.password)
        login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = false
        // Count taken before the click; an equal count afterwards means no login request was sent.
        val logins = count(backend, "/api/user/login")
        login.click(R.id.tv_login)
        AppHost.settle(300)
        assertEquals(str(R.string.ReadAgreement), toast())
        assertEquals(logins, count(backend, "/api/user/login"))

        // Wrong password: the server's message, the screen stays.
        login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        login.findViewById<CheckBox>(R.id.cb_remember_password).isChecked = true
        login.type(R.id.et_password, "wrong-password")
        login.click(R.id.tv_login)
        // Waits for the server's rejection toast, which begins with the error code in parentheses.
        AppHost.settle(15_000) { toast()?.startsWith("(1001)") == true }
        assertEquals("(1001)账号或密码错误", toast())
        assertFalse(login.isFinishing)
        // A rejected login must start no activity.
        assertTrue(started().isEmpty())

        // Right password: tokens stored, password remembered, MainActivity.
        login.type(R.id.et_password, user.password)
        login.click(R.id.tv_login)
        // A successful login finishes the screen, so isFinishing is the wait condition.
        AppHost.settle(15_000) { login.isFinishing }
        assertEquals(listOf(MainActivity::class.java.name), startedNames())
        // token holds the account's vpnToken and ph_token its phToken. remember_password is
        // written because the remember box was checked.
        assertEquals(user.vpnToken, mmkv.decodeString("token"))
        assertEquals(user.phToken, mmkv.decodeString("ph_token"))
        assertEquals(user.userId, mmkv.decodeString("user_id"))
        assertEquals(user.password, mmkv.decodeString("remember_password"))

        // Register link.
        open(LoginActivity::class.java).click(R.id.tv_register)
        assertEquals(listOf(RegisterActivity::class.java.name), startedNames())

        // Host unreachable: the host fallback runs through every mirror (all off this machine) and ends in LoginException.
        mmkv.encode("current_host", "http://127.0.0.1:1/")
        val again = open(LoginActivity::class.java)
        again.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        again.click(R.id.tv_login)
        // Waits up to 60 s because every mirror must fail before the LoginException toast appears.
        AppHost.settle(60_000) { toast() == str(R.string.LoginException) }
        assertEquals(str(R.string.LoginException), toast())
        assertFalse(again.isFinishing)
        backend.stop()
    }

    @Test
    fun registerWithSmsCode() {
        val backend = AppHost.install()
        val phone = "13800138000"
        val register = open(RegisterActivity::class.java)
        register.type(R.id.et_username, phone)
        register.click(R.id.tv_sms_code)
        // The server records the code it sent for each number in smsCodes, and the test reads the
        // code from there.
        AppHost.settle(10_000) { backend.smsCodes[phone] != null }
        register.type(R.id.et_password, "pass1234")
        register.type(R.id.et_password_check, "pass1234")
        register.type(R.id.et_sms_code, backend.smsCodes[phone]!!)
        register.click(R.id.tv_register)
        AppHost.settle(10_000) { register.isFinishing }
        assertEquals(listOf(LoginActivity::class.java.name), startedNames())
        // The new user keeps the typed password, exactly one register request was made, and the
        // phone becomes the remembered username.
        assertEquals("pass1234", backend.users[phone]!!.password)
        assertEquals(1, count(backend, "/api/user/register"))
        assertEquals(phone, mmkv.decodeString("remember_username"))
        backend.stop()
    }

    @Test
    fun forgotPassword() {
        val backend = AppHost.install()
        val phone = "13800138001"
        // The account is placed straight into the server's users map; only its phone and password
        // matter to this test.
        backend.users[phone] = BackendServer.User(phone, "old-pass", "7", true)
        // The controller is kept so the screen can be destroyed after it finishes.
        val controller = Robolectric.buildActivity(ForGetPwdActivity::class.java).setup()
        val screen = controller.get()
        screen.type(R.id.et_username, phone)
        screen.click(R.id.send_sms_tv)
        AppHost.settle(10_000) { backend.smsCodes[phone] != null }
        screen.type(R.id.et_sms_code, backend.smsCodes[phone]!!)
        screen.type(R.id.et_password, "new-pass1")
        screen.type(R.id.et_password_check, "new-pass1")
        screen.click(R.id.tv_change_password)
        AppHost.settle(10_000) { screen.isFinishing }
        assertTrue(screen.isFinishing)
        assertEquals("new-pass1", backend.users[phone]!!.password)
        controller.destroy()
        backend.stop()
    }

    @Test
    fun changePasswordFromBillingCenter() {
        val (backend, _) = signedUp()
        val user = backend.users[mmkv.decodeString("remember_username")!!]!!
        val center = open(JiFeiCenterActivity::class.java)
        // The billing center hides its title bar, while the ChangePwdActivity opened from it shows
        // one.
        assertEquals(View.GONE, center.titleBar.visibility)
        center.click(R.id.shadowChangePsw)
        // single fails unless the click started exactly one activity.
        val intent = started().single()
        assertEquals(ChangePwdActivity::class.java.name, intent.component?.className)
        val screen = open(ChangePwdActivity::class.java, intent)
        assertEquals(View.VISIBLE, screen.titleBar.visibility)
        screen.type(R.id.et_original_password, user.password)
        screen.type(R.id.et_new_password, "changed-1")
        screen.type(R.id.et_new_passwordAgin, "changed-1")
        screen.click(R.id.tv_change_password)
        AppHost.settle(10_000) { screen.isFinishing }
        assertTrue(screen.isFinishing)
        // user is the object the server holds, so its password shows the change without another
        // lookup.
        assertEquals("changed-1", user.password)
        backend.stop()
    }

    @Test
    fun bindPhoneFromSettings() {
        val (backend, main) = signedUp()
        val user = backend.users[mmkv.decodeString("remember_username")!!]!!
        main.click(R.id.navigation_setting)
        AppHost.settle(1000)
        main.click(R.id.shadowBinding)
        // The binding row opens a dialog, and the dialog's ll_band_phone item is what starts
        // BandPhoneActivity.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_band_phone).performClick())
        // The predicate picks the bind intent and ignores any other intents in the drained list.
        val intent = started().single { it.component?.className == BandPhoneActivity::class.java.name }
        val phone = "13900139000"
        val bind = open(BandPhoneActivity::class.java, intent)
        bind.type(R.id.et_phone_number, phone)
        bind.click(R.id.tv_sms_code)
        AppHost.settle(10_000) { backend.smsCodes[phone] != null }
        bind.type(R.id.et_sms_code, backend.smsCodes[phone]!!)
        bind.click(R.id.btn_band)
        AppHost.settle(10_000) { bind.isFinishing }
        // Identity check: the existing account is now stored under the new phone rather than a new
        // account being created.
        assertTrue(backend.users[phone] === user)
        val next = started().single()
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The bind result leads to LoginActivity with the new phone in bind_account, and that
        // phone is also saved as the remembered username.
        assertEquals(phone, next.getStringExtra("bind_account"))
        assertEquals(phone, mmkv.decodeString("remember_username"))
        backend.stop()
    }

    /** Each screen stops a harmless mistake itself and sends nothing. */
    @Test
    fun fieldChecksStopBeforeTheBackend() {
        // The server runs only so the requests can be counted; every screen below must stop before
        // sending anything.
        val backend = AppHost.install()

        val login = open(LoginActivity::class.java)
        val error = login.findViewById<TextView>(R.id.tv_username_error)
        login.type(R.id.et_username, "  ")
        login.click(R.id.tv_login)
        // For the login screen, the refusal appears in the error label rather than in a toast.
        assertEquals(str(R.string.please_input_username), error.text.toString())
        login.type(R.id.et_username, "ab") // CommonUtils.checkUsername: no email, phone or 4-32 account name
        login.click(R.id.tv_login)
        assertEquals(str(R.string.username_input_error), error.text.toString())

        val register = open(RegisterActivity::class.java)
        register.type(R.id.et_username, "12345") // Utils.isEmail / isPhoneNumber both false
        register.click(R.id.tv_sms_code)
        assertEquals(str(R.string.phoneOrEmail), toast())
        register.type(R.id.et_username, "13800138000")
        register.type(R.id.et_password, "pass1234")
        register.type(R.id.et_password_check, "pass1234")
        register.click(R.id.tv_register)
        // The phone and both passwords are acceptable, so the empty code is the only reason left
        // for the refusal.
        assertEquals("验证码不能为空", toast())

        val forgot = open(ForGetPwdActivity::class.java)
        forgot.type(R.id.et_username, "13800138000")
        forgot.type(R.id.et_password, "pass1234")
        forgot.type(R.id.et_password_check, "pass1234")
        forgot.click(R.id.tv_change_password)
        // The expected text joins two strings: PleaseEnter followed by sms_code.
        assertEquals(str(R.string.PleaseEnter) + str(R.string.sms_code), toast())

        val change = open(ChangePwdActivity::class.java)
        change.type(R.id.et_original_password, "old-pass")
        change.type(R.id.et_new_password, "new-pass1")
        change.type(R.id.et_new_passwordAgin, "new-pass2")
        change.click(R.id.tv_change_password)
        // Only the two new passwords differ, and the screen refuses before sending a request.
        assertEquals(str(R.string.please_input_password_double_err), toast())

        val bind = open(BandPhoneActivity::class.java)
        bind.type(R.id.et_phone_number, "13900139000")
        bind.type(R.id.et_sms_code, "123")
        bind.click(R.id.btn_band)
        // The code 123 is refused on the screen with the correctCode message.
        assertEquals(str(R.string.correctCode), toast())

        // A short settle gives any request that did slip out time to reach the server before the
        // counts are read.
        AppHost.settle(500)
        listOf("/api/user/login", "/api/sms/send", "/api/user/register", "/api/user/forgetPwd",
            "/api/user/changePwd", "/api/user/bindPhone").forEach { assertEquals(it, 0, count(backend, it)) }
        // None of the refused screens may finish.
        assertFalse(listOf(login, register, forgot, change, bind).any { it.isFinishing })
        backend.stop()
    }
}
