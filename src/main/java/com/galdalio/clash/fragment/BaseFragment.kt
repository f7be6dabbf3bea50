/*
 * Gives screens hosted in MainActivity a shared base. onCreateView inflates a common layout with a
 * title bar and a content frame, and onViewCreated finds those views and hands them to the
 * subclass's init. Binder access, logout and subscription calls all go to the host activity.
 * observe links a view model's request status to three overridable hooks.
 */
package com.galdalio.clash.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cncat.vpn.service.remote.IClashManager
import com.cncat.vpn.service.remote.IProfileManager
import com.galdalio.clash.R
import com.galdalio.clash.act.MainActivity
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpStatus

abstract class BaseFragment : Fragment() {

    /**
     * Null while the fragment is detached; when attached, the host must be MainActivity or the
     * cast throws ClassCastException.
     */
    val clashBinder: IClashManager?
        get() {
            if (activity != null) {
                return (activity as MainActivity).clashBinder
            }
            return null
        }

    val profileBinder: IProfileManager?
        get() {
            if (activity != null) {
                return (activity as MainActivity).profileBinder
            }
            return null
        }

    abstract fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreIv: TextView,
        titleTv: TextView,
        container: FrameLayout
    )

    /**
     * If the status LiveData already has an active observer, returns early so each status is not
     * dispatched twice; the new observer follows the fragment's lifecycle.
     */
    open fun observe(fragment: BaseFragment, viewMode: BaseViewMode) {
        if (viewMode.statusData.hasActiveObservers()) {
            return
        }
        // Forward each request status to the matching callback of the fragment
        viewMode.statusData.observe(fragment) { status ->
            when (status) {
                is HttpStatus.Loading -> fragment.httpLoading(status)
                is HttpStatus.Success -> fragment.httpSuccess(status)
                is HttpStatus.Failure -> fragment.httpFailure(status)
            }
        }
    }

    /**
     * No-op hooks, so subclasses override only the states they handle.
     */
    open fun httpSuccess(httpStatus: HttpStatus.Success) {

    }

    open fun httpLoading(httpStatus: HttpStatus.Loading) {

    }

    open fun httpFailure(httpStatus: HttpStatus.Failure) {

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_base, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val titleBar = view.findViewById<RelativeLayout>(R.id.rl_title_bar)
        val backIv = view.findViewById<ImageView>(R.id.iv_back)
        val moreIv = view.findViewById<TextView>(R.id.iv_more)
        val titleTv = view.findViewById<TextView>(R.id.tv_title)
        val container = view.findViewById<FrameLayout>(R.id.fl_container)
        // Called only after inflation, so every lookup above targets the shared layout; subclasses
        // place their content inside container.
        init(titleBar, backIv, moreIv, titleTv, container)
    }


    fun goLogOut() {
        if (activity != null) {
            (activity as MainActivity).cleanUserInfo()
        }
    }


    /**
     * Suspends while the activity applies url; does nothing when the fragment is detached.
     */
    suspend fun goSub(url: String) {
        if (activity != null) {
            (activity as MainActivity).setSub(url)
        }
    }
}
