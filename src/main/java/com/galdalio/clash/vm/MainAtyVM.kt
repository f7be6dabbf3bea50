/*
 * Sends the main screen's backend requests, each tagged with an HttpReqType and passed to doAsync
 * from PublicViewMode, and also runs a direct subscription fetch and a repeating heartbeat. Login
 * values are read from MMKV on every call, so each request carries whatever phone number and token
 * are stored at that moment. getNodeOther skips doAsync: it downloads a subscription, parses its
 * YAML node list and reports through an AsyncCallBackListener on the calling thread. The only
 * state kept here is heartBeatJob, which links startHeartBeat to stopHeartBeat.
 */
package com.galdalio.clash.vm

import com.cncat.vpn.common.log.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.act.ExpensesRecordActivity
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import okhttp3.MediaType.Companion.toMediaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.math.BigDecimal

class MainAtyVM : PublicViewMode(){

    fun appStartupStatus() {
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        // With a default given, a missing key yields "" rather than null, so the request still
        // goes out with an empty token or phone number.
        val token = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_PH_TOKEN, "")!!
        val userName = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, "")!!
        val params = mutableMapOf("phToken" to token, "phoneNumber" to userName)
        // Only the key names are logged, not the token or phone values.
        Log.d("appCheck==>${params.keys}")
        doAsync(HttpReqType.AppStartupStatus) {
            api.appStartupStatus(params)
        }
    }

    fun appStopStatus(connectId: Int) {
        val api = NetService.instances.createHttpsEncodeStr(HttpApi::class.java)
        val token = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_PH_TOKEN, "")!!
        val userName = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, "")!!
        val params = mutableMapOf("phToken" to token, "phoneNumber" to userName)
        val map= hashMapOf("id" to connectId)
        val jsonStr = Gson().toJson(map)
        // Sends the JSON object {"id": connectId}.
        val body = jsonStr.toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.AppStopStatus) {
            api.appStopStatus(params,body)
        }
    }

    fun getExpensesRecord(page: ExpensesRecordActivity.PageInfo) {
        val api = NetService.instances.createHttps(HttpApi::class.java)
        val phoneNumber = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, "")!!
        val phToken = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_PH_TOKEN, "")!!
        // This read has no default, so it needs a stored user id; if none is stored, it throws
        // NullPointerException before any request is queued.
        val userId = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_USER_ID)!!
        // Paging is sent as strings with a fixed size of 5; for example, page.page = 2 becomes
        // pageno "2".
        val params = hashMapOf("phoneNumber" to phoneNumber,"userId" to userId, "phToken" to phToken, "pageno" to  page.page.toString(), "pageSize" to "5")
        doAsync(HttpReqType.EXPENSES_RECORD) {
            api.phOrderList(params)
        }
    }

    /**
     * execute() blocks the calling thread, so callers must run this off the main thread. The
     * listener gets suc with the nodes, faild with a non-success response, or err with any thrown
     * exception.
     */
    fun getNodeOther(url:String,listener: AsyncCallBackListener){
        Log.d("get_Node_Other start")
        // A new client is built for each fetch, so nothing is pooled between calls.
        val client = OkHttpClient()
        try {
            val request = Request.Builder().url(url).header("User-Agent", "ClashforWindows/0.19.23").build()
            val response = client.newCall(request).execute()
            response.use {
                // A failed request or one without the subscription-userinfo header goes to faild.
                val userInfo = response.headers["subscription-userinfo"]
                var upload:Long
                var download:Long
                var total:Long
                var expire:Long
                if(response.isSuccessful && userInfo!=null){
                    upload=0
                    download=0
                    total=0
                    expire=0
                    // header is a list of "key=value" pairs separated by ';'
                    val list = userInfo.split(";")
                    for (info in list){
                        // A pair without '=' throws IndexOutOfBounds here, which the catch
                        // below hands to err.
                        val pair = info.split("=")
                        // Keys are matched with contains rather than equality, so a key such as "
                        // download" still matches. The value is not trimmed, so " 5" makes
                        // BigDecimal throw.
                        if(pair[0].contains("upload") && pair[1].isNotEmpty()){
                            // longValueExact throws on fractions or values beyond Long, so
                            // "1.5" aborts the whole parse with err.
                            upload=BigDecimal(pair[1]).longValueExact()
                        }else if(pair[0].contains("download") && pair[1].isNotEmpty()){
                            download=BigDecimal(pair[1]).longValueExact()
                        }else if(pair[0].contains("total") && pair[1].isNotEmpty()){
                            total=BigDecimal(pair[1]).longValueExact()
                        }else if(pair[0].contains("expire") && pair[1].isNotEmpty()){
                            // expire is read as seconds and stored in milliseconds; for example,
                            // "1.5" becomes 1500.
                            expire=(pair[1].toDouble()*1000).toLong()
                        }
                    }
                    // These four counters only reach the log; listener.suc receives just the node
                    // list.
                    Log.d("upload==>$upload, download==>$download, total==>$total, expire==>$expire")
                    val body=response.body
                    // If the body is null or the YAML has no proxies key, no listener callback
                    // fires at all.
                    if(body!=null){
                        val content = body.string()
                        // SafeConstructor builds only plain maps, lists and scalars. A
                        // top-level value that is not a map fails the cast and lands in the
                        // catch, which calls err.
                        val yaml = Yaml(SafeConstructor(LoaderOptions()))
                        val data: HashMap<*, *> = yaml.load<Any>(content) as HashMap<*, *>
                        val proxies = data["proxies"]
                        if(proxies!=null){
                            // A proxies value that is not a YAML sequence fails this cast and goes
                            // to err.
                            val arrayList = proxies as ArrayList<*>
                            val dataList=ArrayList<ClashNodebBean>()
                            val gson = Gson()
                            for (json in arrayList){
                                // Each proxy map is turned into JSON and back so that Gson can map
                                // its keys onto ClashNodebBean fields; keys with no matching field
                                // are dropped.
                                val item = gson.fromJson(gson.toJson(json), ClashNodebBean::class.java)!!
                                dataList.add(item)
                            }
                            listener.suc(dataList)
                        }
                    }
                }else{
                    // The response is closed when use exits, so faild must read anything it needs
                    // before it returns.
                    listener.faild(response)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("e==>${e.localizedMessage}")
            // A null message is passed as "", so err always gets a non-null string.
            listener.err(e.localizedMessage ?: "", e)
        }
    }

    fun getSelectNodeInfo(){
        val api = NetService.instances.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.SelectNode) {
            api.selectNodeInfo("1011")
        }
    }

    fun getLogoutDel() {
        doAsync(HttpReqType.LogOutDel) {
            NetService.instances.createHttps(HttpApi::class.java).logoutDel(userParams())
        }
    }

    fun getUploadParameters() {
        doAsync(HttpReqType.UploadParameters) {
            NetService.instances.createHttps(HttpApi::class.java).getUploadParameters(userParams())
        }
    }

    fun vipSign() {
        doAsync(HttpReqType.VIPSIGN) {
            NetService.instances.createHttps(HttpApi::class.java).vipSign(userParams())
        }
    }

    fun getAirNodes() {
        doAsync(HttpReqType.GET_AIRNODES) {
            NetService.instances.createHttps(HttpApi::class.java).getAirNodes(userParams())
        }
    }

    /**
     * Success carries a GetSMSCodeRsp with code 1000; any other code arrives as a Failure whose msg
     * is the backend's message.
     */
    fun changePwd(oldPwd: String, newPwd: String) {
        doAsync(HttpReqType.CHANGE_PWD) {
            NetService.instances.createHttps(HttpApi::class.java)
                .changePwd(userParams(), jsonBody(mapOf("oldPassword" to oldPwd, "newPassword" to newPwd)))
                .requireOk()
        }
    }

    /**
     * Holds the running heartbeat loop, or null when none is running; cancelling it ends the loop.
     */
    private var heartBeatJob: Job? = null

    /**
     * Sends a heartbeat at once and then every 60 s until stopHeartBeat or the view model is
     * cleared; each beat posts HEART_BEAT statuses. A second start replaces the running loop.
     */
    fun startHeartBeat() {
        heartBeatJob?.cancel()
        heartBeatJob = viewModelScope.launch(Dispatchers.IO) {
            // isActive ends the loop after a cancel, and delay also stops at once when cancelled,
            // so stopHeartBeat works even during the 60 s wait.
            while (isActive) {
                doAsync(HttpReqType.HEART_BEAT) {
                    NetService.instances.createHttpsEncodeStr(HttpApi::class.java).heartBeat(userParams())
                }
                // The wait starts only after doAsync returns, so beats are about 60 s apart plus
                // the time each call to doAsync takes.
                delay(60_000L)
            }
        }
    }

    fun stopHeartBeat() {
        heartBeatJob?.cancel()
        // Clearing the field means a later stop, or the cancel at the start of startHeartBeat,
        // does nothing.
        heartBeatJob = null
    }

}
