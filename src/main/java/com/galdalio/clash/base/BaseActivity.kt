/*
 * Serves as the shared base for the app's screens: it fixes portrait orientation, applies
 * status-bar styling and the secure-window setting, wraps each content layout in a common title
 * bar, and creates the profile and core binders once per activity. Service and profile broadcasts
 * are received only between onStart and onStop and are turned into Event values on an unbounded
 * channel. setSub uses the profile binder to reconcile stored profiles with one subscription URL.
 * switchServer rotates through stored API hosts in MMKV. ViewModel HTTP status is routed through
 * observe to overridable callbacks.
 */
package com.galdalio.clash.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.model.FetchStatus
import com.cncat.vpn.service.ClashManager
import com.cncat.vpn.service.ProfileManager
import com.cncat.vpn.service.model.Profile
import com.cncat.vpn.service.remote.IClashManager
import com.cncat.vpn.service.remote.IProfileManager
import com.cncat.vpn.service.remote.wrap
import com.cncat.vpn.service.store.ServiceStore
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.MainActivity
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.remote.Broadcasts
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.util.StatusBarUtils
import com.galdalio.clash.util.UiStore
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

import java.util.UUID

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel

open class BaseActivity : AppCompatActivity(), CoroutineScope,
    Broadcasts.Observer {

    /**
     * Backs coroutineContext, so every coroutine launched on this activity is cancelled in
     * onDestroy.
     */
    private val scope: CoroutineScope = MainScope()
    //dialog加载框
    var baseLoading: RxDialogShapeLoading? = null
    /**
     * Lazy, so UiStore is built on first access rather than while the activity is being
     * constructed.
     */
    private val uiStoreLazy = lazy { UiStore(this) }
    val uiStore: UiStore
        get() = uiStoreLazy.value

    /**
     * Unbounded, so trySend from any callback below never drops an event for lack of capacity and
     * never suspends.
     */
    val events = Channel<Event>(Channel.UNLIMITED)

    enum class Event {
        ServiceRecreated,
        ActivityStart, ActivityStop,
        ClashStop, ClashStart,
        ProfileLoaded, ProfileChanged,
        ProfileUpdateCompleted, ProfileUpdateFailed;
    }

    var profileBinder: IProfileManager? = null
    var clashBinder: IClashManager? = null
    private val serStoreLazy = lazy { ServiceStore(this) }
    val serStore: ServiceStore
        get() = serStoreLazy.value
    lateinit var moreTv:TextView
    lateinit  var titleBar : RelativeLayout
    lateinit var backIv: ImageView
    lateinit  var title : TextView
    companion object{
        /**
         * Returns false so the touch is not consumed and the view still handles it normally after
         * the keyboard is hidden.
         */
        fun onTouchHideKeyboard(activity:BaseActivity, v: View, event: MotionEvent): Boolean {
            activity.hideSoftKeyboard(activity)
            return false
        }

        /**
         * A new Gson instance serializes the status args on every call.
         */
        fun logFetchStatus(status: FetchStatus) {
            android.util.Log.d(
                Conf.TAG,
                "new updateStatus: " + Gson().toJson(status.args) + ", pro==>" + status.progress
            )
        }

        fun logFetchStatusUpdate(status: FetchStatus) {
            android.util.Log.d(
                Conf.TAG,
                "new updateStatus: " + Gson().toJson(status.args) + ", pro==>" + status.progress
            )
        }
    }


    /**
     * The subscription is tied to the given activity, and each HttpStatus subtype goes to its own
     * callback, which does nothing unless a subclass overrides it.
     */
    open fun observe(
        activity: BaseActivity,
        viewMode: BaseViewMode
    ) {
        // Forward each status change to the matching http callback
        viewMode.statusData.observe(activity) { status ->
            when (status) {
                is HttpStatus.Loading -> activity.httpLoading(status)
                is HttpStatus.Failure -> activity.httpFailure(status)
                is HttpStatus.Success -> activity.httpSuccess(status)
            }
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        StatusBarUtils.with(this).init()
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        // A stored true clears FLAG_SECURE. A false or missing value sets it, which keeps the
        // window out of screenshots and non-secure displays.
        val flag = MMKV.defaultMMKV().decodeBool(BZYConstants.ScreenFlag, false)
        if (flag) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // Binders are built only if none exist and only when MainApplication.app is non-null, so
        // either may stay null. setSub returns early in that case.
        if (profileBinder == null) {
            profileBinder = MainApplication.app
                ?.let { ProfileManager(it).wrap() as IProfileManager }
        }
        if (clashBinder == null) {
            clashBinder = MainApplication.app
                ?.let { ClashManager(it).wrap() as IClashManager }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels all work launched through this scope. Anything still running in setSub stops at
        // its next suspension point, such as delay.
        scope.cancel()
    }

    override fun onProfileChanged() {
        this.events.trySend(Event.ProfileChanged)
    }

    override fun onProfileLoaded() {
        this.events.trySend(Event.ProfileLoaded)
    }

    override fun onProfileUpdateCompleted(uuid: UUID?) {
        this.events.trySend(Event.ProfileUpdateCompleted)
    }

    override fun onProfileUpdateFailed(
        uuid: UUID?,
        reason: String?
    ) {
        this.events.trySend(Event.ProfileUpdateFailed)
    }

    override fun onServiceRecreated() {
        this.events.trySend(Event.ServiceRecreated)
    }

    override fun onStart() {
        super.onStart()

        // Paired with removal in onStop, so broadcast-driven events only reach this activity while
        // it is started.
        Remote.broadcasts.addObserver(this)

        this.events.trySend(Event.ActivityStart)
    }

    override fun onStarted() {
        this.events.trySend(Event.ClashStart)
    }

    override fun onStop() {
        super.onStop()

        Remote.broadcasts.removeObserver(this)

        this.events.trySend(Event.ActivityStop)
    }

    override fun onStopped(cause: String?) {
        this.events.trySend(Event.ClashStop)
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext


    /**
     * Only this overload wraps the layout in the base frame. The title-bar views are assigned
     * here, and the bar's back arrow goes back on every screen, so touching them, or calling
     * updateMoreBar, before this runs throws for an uninitialized lateinit.
     */
    override fun setContentView(layoutResID: Int) {
        val baseView: View = View.inflate(this, R.layout.activity_base, null)
         titleBar = baseView.findViewById(R.id.rl_title_bar)
         backIv= baseView.findViewById(R.id.iv_back)
          title = baseView.findViewById(R.id.tv_title)
          moreTv  = baseView.findViewById(R.id.tv_more)
        backIv.setOnClickListener { onBackPressed() }
        val frameLayout = baseView.findViewById<FrameLayout>(R.id.fl_container)
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Inflating with a null parent drops the root layout params from the child XML. The
        // MATCH_PARENT params passed here replace them.
        frameLayout.addView(View.inflate(this, layoutResID, null), params)

        super.setContentView(baseView)
    }

    //设置订阅更新
    suspend fun setSub(url: String) {
        // Without a profile binder the method does nothing.
        val binder = profileBinder?:return
        // Every profile whose name differs from the configured name is deleted, so afterwards at
        // most profiles with that name remain.
        binder.queryAll().forEach { itemPro ->
            Log.d("uimain setSub itemPro.name==" + itemPro.name + ", uuid==>" + itemPro.uuid)
            if (itemPro.name != Conf.getClashConfName(MainApplication.app?.applicationContext)) {
                Log.d("setSub delete ==>" + itemPro.name)
                binder.delete(itemPro.uuid)
            }
        }
        var pro: Profile? = binder.queryActive()
        when (pro) {
            null -> {
                Log.d("setSub go create")
                // With no active profile, the first remaining profile is made active and the
                // method returns, skipping creation and the URL patch. Only when none remain does
                // it create a new URL profile.
                for (itemPro in binder.queryAll()) {
                    Log.d("setSub go create setActive ${itemPro.uuid} ${itemPro.name}")
                    binder.setActive(itemPro)
                    return
                }
                Log.d("setSub go create 222")
                val uuid: UUID = binder.create(
                    Profile.Type.Url,
                    Conf.getClashConfName(MainApplication.app?.applicationContext)
                )
                // The new profile is looked up only after this pause. If the lookup still finds
                // nothing, the method returns without activating or patching it.
                delay(500)
                val created: Profile = binder.queryByUUID(uuid) ?: return
                binder.setActive(created)
                // The interval argument is 30 * 60 * 1000 = 1,800,000.
                binder.patch(created.uuid, created.name, url, (30 * 60 * 1000).toLong())
                // Commit reports progress through the callback, which only logs each FetchStatus.
                binder.commit(created.uuid) { status: FetchStatus ->
                    logFetchStatusUpdate(
                        status
                    )
                }
                // Publishes the resulting profile id and a subscribed flag through MainActivity's
                // static fields for other code to read.
                MainActivity.newUuid = created.uuid.toString()
                MainActivity.subed = true
            }
            else -> {
                val name: String = pro.name
                Log.d("new main actname==>$name")
                Log.d("setSub pro 已存在 ==>")
                delay(500)
                // The URL is patched and committed only when the active profile already has a
                // non-empty source that differs from url. A profile with an empty source keeps it.
                if (!TextUtils.isEmpty(pro.source)) {
                    Log.d("setSub pro.source==>" + pro.source + ", url==>" + url)
                    if (pro.source != url) {
                        binder.patch(
                            pro.uuid,
                            pro.name,
                            url,
                            (30 * 60 * 1000).toLong()
                        )
                        binder.commit(pro.uuid) { status: FetchStatus ->
                            logFetchStatus(
                                status
                            )
                        }
                    }
                }
                // Requests an update for every remaining profile, not just the active one.
                binder.queryAll().forEach { m ->
                    binder.update(m.uuid)
                }
                MainActivity.newUuid = pro.uuid.toString()
                MainActivity.subed = true
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    open fun setupUI(view: View) {
        if (view !is EditText) {
            // This replaces any touch listener already set on the view. EditText is skipped so
            // touching a field can still bring up the keyboard.
            view.setOnTouchListener { v, event ->
                onTouchHideKeyboard(this, v, event)
            }
        }
        if (view is ViewGroup) {
            // Recurses through the whole hierarchy, so it should be called on the root after the
            // layout is set.
            for (i in 0 until view.childCount) {
                val innerView: View = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }

    open fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager =
            activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (activity.currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
        }
    }

    fun showLoading(str: String, context: Context) {
        val message = if (TextUtils.isEmpty(str)) "进行中..." else str
        // One dialog is created and reused. It stays bound to the context passed on the first
        // call, and later calls only change its message.
        if (baseLoading == null) {
            baseLoading = RxDialogShapeLoading(context)
        }
        baseLoading!!.setMessage(message)
        if (!baseLoading!!.isShowing) {
            baseLoading!!.show()
        }
    }

    fun hideLoading() {
        // Safe to call when no dialog was ever shown.
        if (baseLoading != null && baseLoading!!.isShowing) {
            baseLoading!!.cancel()
        }
    }


    /**
     * The lock is this activity instance, so calls are serialized only within the same activity.
     */
    @Synchronized
    fun switchServer(): Boolean {
        val mmkv = MMKV.defaultMMKV()
        var currentHost = mmkv.decodeString(BZYConstants.MMKV_KEY_CURRENT_HOST, "https://api.service.example/")
        val hostSet = mmkv.decodeStringSet(BZYConstants.MMKV_KEY_ROUTER_HOST, HashSet())
        val switchFinishSet = mmkv.decodeStringSet(
            BZYConstants.MMKV_KEY_Switch_Finsh_Set,
            HashSet()
        )
        // Returns false with no hosts stored. It also returns false once the tried set is as large
        // as the host set, meaning every host has been used.
        if(hostSet==null) return false
        if (hostSet.isEmpty()) {
            android.util.Log.d(Conf.TAG,"routerHost isEmpty")
            return false
        }
        Log.d("switchFinshSet.size==>"+switchFinishSet!!.size+" , routerHost.size==>"+hostSet.size)
        if (switchFinishSet.size >= hostSet.size) return false
        android.util.Log.d(Conf.TAG,"routerHost not empty")
        var isSwitched: Boolean = false
        //当前的已经试过
        for (h in hostSet) {
            if (h == currentHost) {
                switchFinishSet.add(h)
                mmkv.encode(BZYConstants.MMKV_KEY_Switch_Finsh_Set, switchFinishSet)
                continue
            }
            if (switchFinishSet.contains(h)) continue
            android.util.Log.e("Retry", "切换到新url:$h")
            currentHost = h
            switchFinishSet.add(h)
            mmkv.encode(BZYConstants.MMKV_KEY_Switch_Finsh_Set, switchFinishSet)
            isSwitched = true
            break
        }
        // Written even when no switch happened, so the current host is persisted in either case.
        mmkv.encode(BZYConstants.MMKV_KEY_CURRENT_HOST, currentHost)
        return isSwitched
    }



    open fun httpLoading(httpStatus: HttpStatus.Loading) {}

    open fun httpFailure(httpStatus: HttpStatus.Failure) {}

    open fun httpSuccess(httpStatus: HttpStatus.Success) {}

    /**
     * Sets only the text. The view's visibility stays as the base layout defines it.
     */
    fun updateMoreBar(moreInfo:String){
        moreTv.text = moreInfo
    }
}
