/*
 * Hosts the Home and Settings pages and ties them to the session. On create it restores the stored
 * subscription URL, then asks for a fresh one with getAirNodes. A good answer is saved to MMKV and
 * to subUrl and subscribed on the IO dispatcher. CHECK_LOGIN answers, started by goCheckLogin, are
 * written to MMKV and pushed to the pages. cleanUserInfo undoes the session and returns to login.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.cncat.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.fragment.recharge.RechargeActivity
import com.galdalio.clash.fragment.setting.SettingFragment
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.SubscriptionRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.MainVPAdapter
import com.galdalio.clash.vm.MainAtyVM
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Main screen: Home and Settings pages in a ViewPager2, switched by the bottom bar. On start it
 * fetches the subscription URL and subscribes the profile to it.
 */
class MainActivity : BaseActivity() {

    /**
     * Companion fields belong to the process, not to one activity instance, so they survive its
     * recreation; cleanUserInfo resets only subUrl.
     */
    companion object {
        // uuid of the subscribed profile, set by setSub / HomeFragment.startClash
        var newUuid: String? = null
        var subed = false
        var subUrl: String? = null

        /**
         * VIP while the stored expiry (epoch ms) lies in the future.
         */
        fun isVip(): Boolean {
            // A missing key reads as 0, which is never in the future, so without a stored expiry
            // the user is not VIP; CHECK_LOGIN also stores 0 when the answer lacks one.
            return MMKV.defaultMMKV().decodeLong("vpn_valid_period") > System.currentTimeMillis()
        }
    }

    lateinit var mainAtyVM: MainAtyVM
    private lateinit var viewPager: ViewPager2
    private lateinit var homeTab: TextView
    private lateinit var settingTab: TextView
    private val homeFragment = HomeFragment()
    private val settingFragment = SettingFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uimain)
        titleBar.visibility = View.GONE

        // The saved URL is used until the network answers, and stays in use if GET_AIRNODES fails
        // or returns an empty URL.
        val storedSubUrl = MMKV.defaultMMKV().decodeString(BZYConstants.PROFILE_SUB_URL)
        if (!storedSubUrl.isNullOrEmpty()) {
            subUrl = storedSubUrl
        }

        viewPager = findViewById(R.id.fragmentContainer)
        viewPager.adapter = MainVPAdapter(
            listOf(homeFragment, settingFragment),
            supportFragmentManager,
            lifecycle
        )
        // Both pages stay alive, so either tab's expiry text can be refreshed at any time.
        viewPager.offscreenPageLimit = 1
        // Swiping is off, so only the bottom bar changes pages.
        viewPager.isUserInputEnabled = false

        homeTab = findViewById(R.id.navigation_home)
        settingTab = findViewById(R.id.navigation_setting)
        homeTab.setOnClickListener { selectPage(0) }
        settingTab.setOnClickListener { selectPage(1) }
        selectPage(0)

        mainAtyVM = ViewModelProvider(this)[MainAtyVM::class.java]
        observe(this, mainAtyVM)
        mainAtyVM.getAirNodes()
    }

    /**
     * Position 0 is Home and 1 is Settings; the colours mark the chosen tab, and any other
     * position would leave both tabs unselected.
     */
    private fun selectPage(position: Int) {
        viewPager.setCurrentItem(position, false)
        homeTab.isSelected = position == 0
        settingTab.isSelected = position == 1
        homeTab.setTextColor(if (position == 0) Color.parseColor("#2FDFBD") else Color.parseColor("#333333"))
        settingTab.setTextColor(if (position == 1) Color.parseColor("#2FDFBD") else Color.parseColor("#333333"))
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_AIRNODES -> {
                // This branch expects a SubscriptionRsp and compares its code as the string
                // "1000", unlike answers whose code is an Int.
                val dataRsp = httpStatus.rsp as SubscriptionRsp
                if (dataRsp.code == "1000") {
                    val url = dataRsp.data
                    // An empty URL changes nothing, so the previous subUrl and the stored value
                    // remain.
                    if (url.isNotEmpty()) {
                        subUrl = url
                        MMKV.defaultMMKV().encode(BZYConstants.PROFILE_SUB_URL, url)
                        // The URL is saved before subscribing, so the next start restores it even
                        // if setSub fails; the subscribing itself runs off the main thread.
                        launch(Dispatchers.IO) {
                            setSub(url)
                        }
                    }
                } else {
                    RxToast.error(resources.getString(R.string.NodeAcquisitionFailed) + dataRsp.msg)
                }
            }

            HttpReqType.CHECK_LOGIN -> {
                // An answer of another type is dropped with no message, while a non-zero code
                // shows the query-failed toast.
                val rsp = httpStatus.rsp as? CheckLoginRsp ?: return
                if (rsp.code != 0) {
                    RxToast.error(resources.getString(R.string.QueryFailed))
                    return
                }
                rsp.data?.let { MainApplication.setUserInfo(it) }
                val mmkv = MMKV.defaultMMKV()
                // When data is missing, the defaults are expired true, expiry 0 (so isVip turns
                // false), isPerfect true and an empty userCommand.
                mmkv.encode("expired", rsp.data?.expired ?: true)
                mmkv.encode("vpn_valid_period", rsp.data?.vpnExpireTime ?: 0L)
                mmkv.encode(BZYConstants.MMKV_KEY_IS_PERFECT, rsp.data?.isPerfect ?: true)
                mmkv.encode(BZYConstants.MMKV_KEY_VPN_UserCommand, rsp.data?.userCommand ?: "")
                // A page is refreshed only if its view exists, and only after the MMKV writes
                // above.
                if (homeFragment.view != null) {
                    homeFragment.setExpireDate()
                }
                if (settingFragment.view != null) {
                    settingFragment.setExpireDate()
                }
            }

            else -> {}
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.GET_AIRNODES -> {
                // Only logged; the URL restored in onCreate stays in use.
                Log.d("GET_AIRNODES failure " + httpStatus.msg)
            }

            HttpReqType.CHECK_LOGIN -> {
                RxToast.error(resources.getString(R.string.QueryFailed))
            }

            else -> {}
        }
    }

    /**
     * Sign out: clears the session, stops the VPN and the heartbeat, deletes the profiles and goes
     * back to the login screen.
     */
    fun cleanUserInfo() {
        // Order: clear the stored session keys, stop the VPN service if it runs, stop the
        // heartbeat, delete every profile in the background, forget subUrl, then open the login
        // screen in a cleared task.
        val mmkv = MMKV.defaultMMKV()
        mmkv.removeValueForKey(BZYConstants.MMKV_KEY_PH_TOKEN)
        mmkv.removeValueForKey(BZYConstants.MMKV_KEY_TOKEN)
        mmkv.removeValueForKey(BZYConstants.MMKV_KEY_CURRENT_NODE)
        mmkv.removeValueForKey(BZYConstants.NODE_SELECTED_NAME_KEY)
        mmkv.removeValueForKey(BZYConstants.MMKV_KEY_VPN_UserCommand)
        mmkv.removeValueForKey(BZYConstants.NODE_All_ITEM_NAME_KEY)
        mmkv.removeValueForKey(BZYConstants.PROFILE_SUB_URL)
        Log.d("cleanUserInfo clashRunning==>${HomeFragment.clashRunning}")
        if (HomeFragment.clashRunning) {
            stopClashService(this)
        }
        mainAtyVM.stopHeartBeat()
        // profileBinder is read once, before the coroutine starts, and GlobalScope keeps the
        // deletion going after finish() below ends this activity.
        val binder = profileBinder
        GlobalScope.launch(Dispatchers.IO) {
            binder?.run {
                queryAll().forEach { profile -> delete(profile.uuid) }
            }
        }
        subUrl = null
        val intent = Intent(CommonUtils.getApp(), LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops the old back stack, so Back from the login screen cannot
        // return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    fun goBackupRechargeWeb() {
        startActivity(Intent(this, RechargeActivity::class.java))
    }

    fun goCheckLogin() {
        mainAtyVM.checkLogin()
    }

    fun startUploadTimer() {
        mainAtyVM.startHeartBeat()
    }

    fun stopUploadTimer() {
        mainAtyVM.stopHeartBeat()
    }
}
