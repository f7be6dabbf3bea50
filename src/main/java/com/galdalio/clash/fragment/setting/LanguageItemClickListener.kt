/*
 * Handles a tap in the language list sheet. When the tapped entry is not already marked chosen and
 * its id is 1, 2 or 3, it marks the entry, sets the matching locale, hands the language key and
 * locale to the owning SettingFragment, and shows a toast. The sheet is dismissed in every case.
 */
package com.galdalio.clash.fragment.setting

import android.content.res.Configuration
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galdalio.clash.entity.LanguageInfoEntity
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.LanguageAdapter
import java.util.Locale

/**
 * All three lateinit fields must be assigned before the first tap, or reading them throws;
 * SettingFragment.showLanguageSheet sets them before attaching this listener.
 */
class LanguageItemClickListener :LanguageAdapter.onItemClickListener {

    lateinit var fragment: SettingFragment
    lateinit var bottomSheet : BottomSheetDialog
    lateinit var configuration: Configuration

        override fun onItemClick(languageInfoList: List<LanguageInfoEntity>, position: Int) {
            // position must be a valid index into languageInfoList.
            val itemData = languageInfoList[position]
            // An entry that is already chosen, or an id outside 1 to 3, changes nothing and only
            // closes the sheet.
            if(!itemData.isChoose){
                when(itemData.id){
                    1 -> {
                        itemData.isChoose = true
                        configuration.locale = Locale.CHINA
                        fragment.updateActivity("Chinese-CN",Locale.CHINA)
                        RxToast.success("切换为简体中文！")
                    }

                    2 -> {
                        itemData.isChoose = true
                        configuration.locale = Locale("zh", "HK")
                        fragment.updateActivity("Chinese-HK",Locale("zh", "HK"))
                        RxToast.success("切換爲中文繁體！")
                    }

                    3 -> {
                        itemData.isChoose = true
                        configuration.locale = Locale.ENGLISH
                        fragment.updateActivity("English",Locale.ENGLISH)
                        RxToast.success("Switch to English！")
                    }

                }
            }
            bottomSheet.dismiss()
        }
    }
