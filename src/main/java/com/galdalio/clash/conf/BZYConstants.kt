/*
 * Gathers the string keys used for MMKV storage, extras and settings in one companion object, so
 * every reader and writer of a stored value uses the same spelling.
 */
package com.galdalio.clash.conf

class BZYConstants {

    companion object {
        const val EXTRA_KEY_AGREEMENT="agreement"
        const val NODE_SELECTED_NAME_KEY="node_select_name_key"
        /**
         * The stored key is the string value, not the constant name: "NODE_SELECTED_Delay" stores
         * under "node_select_Delay". A constant can be renamed freely, but changing its string
         * leaves existing saved data unread.
         */
        const val NODE_SELECTED_Delay="node_select_Delay"
        const val PROFILE_SUB_URL:String="PROFILE_SUB_URL"

        const val NODE_All_ITEM_NAME_KEY="NODE_All_ITEM_NAME_KEY"
        //界面语言
        const val languageInfo="languageInfo"
        //是否首次安装
        const val INITIALIZATION="is_initialization"
        //界面模式
        const val applicationMode="ApplicationMode"
        //app设置相关信息
        const val APPSETTINGINFO="appSettingInfo"

        //本地存储
        const val is_splash_first="is_splash_first"

        //APP 配置文件关键字
        const val APP_SETTING_PACKAGE_INFO="APP_SETTING_PACKAGE_INFO"
        //防截屏
        const val ScreenFlag="screenshotFlag"
        const val MMKV_KEY_PH_TOKEN = "ph_token"
        const val MMKV_KEY_USER_ID = "user_id"
        const val MMKV_KEY_TOKEN = "token"
        const val MMKV_KEY_VPN_VALID_PERIOD = "vpn_valid_period"
        const val MMKV_KEY_VPN_EXPIRED = "expired"
        const val MMKV_KEY_VPN_LogSwitch = "logSwitch"
        const val MMKV_KEY_VPN_UserCommand = "userCommand"
        const val MMKV_KEY_Switch_Finsh_Set = "MMKV_KEY_Switch_Finsh_Set"
        /**
         * PublicViewMode writes the full decrypted host list here as a string set, while
         * MMKV_KEY_FIRST_HOST receives only that list's first entry.
         */
        const val MMKV_KEY_ROUTER_HOST = "router_host"
        const val MMKV_KEY_FIRST_HOST = "first_host"
        const val MMKV_KEY_KEFU_HOST = "kefu_host"
        const val MMKV_KEY_CURRENT_HOST = "current_host"
        const val MMKV_KEY_OLD_CURRENT_HOST = "old_current_host"
        const val MMKV_KEY_IS_REGISTER = "is_register"
        const val MMKV_KEY_NOTE_NODE_ID = "conn_node_id"
        const val MMKV_KEY_REMEMBER_IS_CHECKED = "remember_is_checked"
        const val MMKV_KEY_REMEMBER_USERNAME = "remember_username"
        const val MMKV_KEY_REMEMBER_PASSWORD = "remember_password"
        const val MMKV_KEY_CURRENT_NODE = "current_node"
        const val MMKV_KEY_SELECT_NODE_NAME = "select_node_name"
        const val MMKV_KEY_GLOBAL_MODEL = "global_model"
        const val MMKV_KEY_USER_AGREEMENT_IS_CHECKED = "user_agreement_is_checked"
        const val MMKV_KEY_IS_PERFECT = "isPerfect"
        //CLASH Start

        const val MMKV_KEY_NOTE_DEFAULT_PSW="note_default_psw"//默认密码
        const val MMKV_KEY_NOTICE_READ = "have_read"
        const val MMKV_KEY_NOTICE_DOWNLOAD_READ = "have_download_read"
        /**
         * Unlike its neighbours, this holds a stored value rather than a lookup key, and it sits
         * beside MMKV_KEY_NOTE_DEFAULT_PSW, which names where a password is kept.
         */
        const val defaultPassword = "123456"//默认密码
        //CLASH End
        const val EXTRA_KEY_IS_RUNING="vpn_is_runing"
        const val EXTRA_Bind_Account="bind_account"
        const val EXTRA_USER_AGREEMENT="user_agreement"
        const val EXTRA_PRIVACY_AGREEMENT="privacy_agreement"
    }
}
