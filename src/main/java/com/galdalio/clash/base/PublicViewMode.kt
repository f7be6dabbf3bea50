/*
 * Fetches encrypted host lists and service-desk data from fixed mirror base URLs and reports each
 * outcome through the caller's callback. Every host fetch runs in doAsyncNoNeedReturn under
 * HttpReqType.GET_HOST, decrypts the body with AESUtil, splits it on "+", and writes the first
 * entry and the whole set to MMKV. All four host methods write the same two keys, so later readers
 * see whichever fetch finished last. The service-desk methods pass the response straight to an
 * AsyncBodyCallback. checkLogin goes through doAsync under HttpReqType.CHECK_LOGIN instead.
 */
package com.galdalio.clash.base

import com.tencent.mmkv.MMKV
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.listener.AsyncBodyCallback
import com.galdalio.clash.listener.AsyncCallback
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.vm.userParams

/**
 * Open, so other view models can extend it and call these fetches directly.
 */
open class PublicViewMode : BaseViewMode(){

    /**
     * The four host methods differ only in base URL and API call. Any exception, including a null
     * decrypt result hitting the !!, ends in err() and never suc().
     */
    fun getHostByGithub(callback: AsyncCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://raw.githubusercontent.com/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST) {
            try {
                val hosts = api.getHostByGithub()
                // An empty body skips every MMKV write but still reports suc(), so the stored
                // hosts keep their earlier values.
                if (hosts.isNotEmpty()) {
                    val decrypt = AESUtil.decrypt(hosts)!!
                    val split = decrypt.split("+")
                    if (split.isNotEmpty()) {
                        MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_FIRST_HOST, split.get(0))
                        // toSet() collapses duplicates: "a+b+a" stores first host "a" and router
                        // hosts {a, b}.
                        MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_ROUTER_HOST, split.toSet())
                    }
                }
                callback.suc()
            } catch (e: Exception) {
                e.printStackTrace()
                callback.err()
            }
        }
    }

    fun getHost(callback: AsyncCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://mirror-three.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST) {
            try {
                val hosts = api.getHost()
                if (hosts.isNotEmpty()) {
                    val decrypt = AESUtil.decrypt(hosts)!!
                    val split = decrypt.split("+")
                    if (split.isNotEmpty()) {
                        MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_FIRST_HOST, split.get(0))
                        MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_ROUTER_HOST, split.toSet())
                    }
                }
                callback.suc()
            } catch (e: Exception) {
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * Builds its client on the same base URL as getCustomServiceNetS3 but calls a different API
     * method.
     */
    fun getHostByAWS(callback: AsyncCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://mirror-two.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST) {
            try {
                val hosts = api.getHostByAWS()
                if (hosts.isNotEmpty()) {
                    val decrypt = AESUtil.decrypt(hosts)!!
                    val split = decrypt.split("+")
                    if (split.isNotEmpty()) {
                        MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_FIRST_HOST, split.get(0))
                        MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_ROUTER_HOST, split.toSet())
                    }
                }
                callback.suc()
            } catch (e: Exception) {
                e.printStackTrace()
                callback.err()
            }
        }
    }

    fun getHostChange(callback: AsyncCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://mirror-four.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST) {
            try {
                val hosts = api.getHostChange()
                // The encrypted payload is a "+"-separated host list; the first entry is the primary host
                if (hosts.isNotEmpty()) {
                    val decrypt = AESUtil.decrypt(hosts)!!
                    val split = decrypt.split("+")
                    val routerHost:Set<String?>
                    if (split.isNotEmpty()) {
                        MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_FIRST_HOST, split.get(0))
                        routerHost =  split.toSet()
                        MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_ROUTER_HOST,routerHost)
                    }
                }
                callback.suc()
            } catch (e: Exception) {
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * The body goes to suc() as received; unlike the host fetches, nothing is decrypted or stored
     * in MMKV.
     */
    fun getLocalHost(callback: AsyncBodyCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://service-desk.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST) {
            try {
                val kefuHost = api.getLocalKefuHost()
                callback.suc(kefuHost)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.err()
            }
        }
    }

    fun getCustomServiceNet(callback: AsyncBodyCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://mirror-one.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST) {
            try {
                val body = api.getCustomServiceNet()
                callback.suc(body)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.err()
            }
        }
    }

    fun getCustomServiceNetS3(callback: AsyncBodyCallback) {
        val api = NetService.instances.createFreeBaseUrl("https://mirror-two.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST) {
            try {
                val body = api.getCustomServiceNetS3()
                callback.suc(body)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.err()
            }
        }
    }

    // Shared by the splash, login and main screens' view models.
    fun checkLogin() {
        // Unlike the methods above, this builds its client with createHttps for HttpApi rather
        // than a fixed base URL, sends userParams(), and leaves the result to doAsync under
        // CHECK_LOGIN.
        doAsync(HttpReqType.CHECK_LOGIN) {
            NetService.instances.createHttps(HttpApi::class.java).checkLogin(userParams())
        }
    }
}
