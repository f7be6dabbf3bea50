/*
 * Shows a screen with a back arrow and two cards. One card opens the password reset screen and the
 * other opens the change password screen. Both are started on top of this activity, which stays
 * open beneath them.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.lihang.ShadowLayout
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity

/**
 * 计费中心
 */
class JiFeiCenterActivity : BaseActivity(){
    private lateinit var shadowForGetPsw:ShadowLayout
    private lateinit var shadowChangePsw:ShadowLayout
    private lateinit var aiBack: AppCompatImageView

    //初始化控件
    private fun initViews(){
        // The lookups only work after setContentView in onCreate, which is why initViews runs last
        // there.
        this.shadowForGetPsw  = findViewById(R.id.shadowForGetPsw)
        this.shadowChangePsw = findViewById(R.id.shadowChangePsw)
        this.aiBack = findViewById(R.id.aiBack)
        this.aiBack.setOnClickListener {
            //执行点击事件
            onBackClick(it)
        }
        this.shadowForGetPsw.setOnClickListener {
            openForgetPassword(it)
        }
        this.shadowChangePsw.setOnClickListener {
            openChangePassword(it)
        }
    }
    //返回
    private fun onBackClick(view:View) {
        // Finishing returns to whichever screen started this one.
        this@JiFeiCenterActivity.finish()
    }
    //忘记密码
    private fun openForgetPassword(view:View) {
        startActivity(Intent(this@JiFeiCenterActivity,ForGetPwdActivity::class.java))
    }
    //修改密码
    private fun openChangePassword(view:View) {
        startActivity(Intent(this@JiFeiCenterActivity,ChangePwdActivity::class.java))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_ji_fei_center)
        titleBar.visibility = View.GONE
        initViews()
    }
}
