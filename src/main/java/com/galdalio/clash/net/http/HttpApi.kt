/*
 * Every call is a suspend function: Retrofit either returns the parsed body or throws, with
 * HttpException for a non-2xx reply and IOException for a network failure. Success is marked
 * inside each entity, and the value differs by call (1000, 200, "1000", "200"). Some codes are
 * typed String, so compare against the entity's own type. @QueryMap puts parameters in the URL
 * even on POST. Bodies arrive as prebuilt RequestBody objects, so JSON encoding and any AES step
 * happen before the call.
 */
package com.galdalio.clash.net.http

import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.ClientSecretRsp
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.net.http.entity.SubscriptionRsp
import com.galdalio.clash.net.http.entity.Trade
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.net.http.entity.VipSignRsp
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The API of the sign-in, billing and report backend. Parameters travel as query maps, bodies as
 * JSON. The host-list calls read plain text from a mirror (createFreeBaseUrl).
 */
interface HttpApi {

    // ---- host mirrors: encrypted "+"-separated host lists / customer service address ----
    @GET("hosts/main.txt")
    suspend fun getHost(): String

    /**
     * Same plain-text form as getHost, from another file under hosts/. A missing file throws
     * HttpException rather than giving an empty string.
     */
    @GET("hosts/change.txt")
    suspend fun getHostChange(): String

    /**
     * Another host-list file, read the same way. The relative path is resolved against the
     * client's base URL, which Retrofit requires to end in a slash.
     */
    @GET("hosts/aws.txt")
    suspend fun getHostByAWS(): String

    /**
     * Also returned as raw text; nothing here decrypts or splits it, so that work and its failures
     * belong to the caller.
     */
    @GET("hosts/github.txt")
    suspend fun getHostByGithub(): String

    /**
     * The kefu/ files are fetched like the host lists: raw text, no parsing, and errors thrown
     * into the caller's coroutine.
     */
    @GET("kefu/local.txt")
    suspend fun getLocalKefuHost(): String

    /**
     * Another kefu/ file; cancelling the caller's coroutine also cancels this request.
     */
    @GET("kefu/net.txt")
    suspend fun getCustomServiceNet(): String

    /**
     * A third kefu/ file, with the same raw-text contract as getLocalKefuHost and
     * getCustomServiceNet.
     */
    @GET("kefu/s3.txt")
    suspend fun getCustomServiceNetS3(): String

    // ---- account ----
    /** params: phoneNumber (a phone number or e-mail address). */
    @POST("api/sms/send")
    suspend fun sendSmsCode(@QueryMap params: Map<String, String>): GetSMSCodeRsp

    /** body: {"data": hex of the AES-encrypted register JSON}. */
    @POST("api/user/register")
    suspend fun registerBySMSCode(@Body body: RequestBody): RegisterRsp

    /** body: {"data": hex of the AES-encrypted device register JSON}. */
    @POST("api/user/registerByEncryption")
    suspend fun registerByEncryption(@Body body: RequestBody): RegisterRsp

    /** body: {"phoneNumber", "password", "oaid"}, each AES-hex-encrypted. */
    @POST("api/user/login")
    suspend fun login(@Body body: RequestBody): LoginRsp

    /** params: phToken, phoneNumber, userId. */
    @POST("api/user/checkLogin")
    suspend fun checkLogin(@QueryMap params: Map<String, String>): CheckLoginRsp

    /** params: phToken, phoneNumber, userId; body: {"oldPassword", "newPassword"}. */
    @POST("api/user/changePwd")
    suspend fun changePwd(@QueryMap params: Map<String, String>, @Body body: RequestBody): GetSMSCodeRsp

    /** params: phoneNumber. */
    @POST("api/user/forgetPwd/sms")
    suspend fun phPwdSMSCode(@QueryMap params: Map<String, String>): GetSMSCodeRsp

    /** body: {"phoneNumber", "password", "passwordCheck", "smsCode"}. */
    @POST("api/user/forgetPwd")
    suspend fun phChangeForget(@Body body: RequestBody): GetSMSCodeRsp

    /** body: {"phoneNumber", "vpnAccount", "SMSCode", "phToken"}. */
    @POST("api/user/bindPhone")
    suspend fun bandPhone(@Body body: RequestBody): GetSMSCodeRsp

    /** params: phToken, phoneNumber, userId. Code 200 is success. */
    @POST("api/user/delete")
    suspend fun logoutDel(@QueryMap params: Map<String, String>): AppVersionCheckRsp

    /** params: versionCode, versionName, pkg, terminalType. */
    @GET("api/app/version")
    suspend fun appVersionCheck(@QueryMap params: Map<String, String>): AppVersionCheckRsp

    // ---- nodes and reports ----
    /** params: phToken, phoneNumber, userId. */
    @POST("api/node/airNodes")
    suspend fun getAirNodes(@QueryMap params: Map<String, String>): SubscriptionRsp

    @GET("api/node/select")
    suspend fun selectNodeInfo(@Query("invitationCode") invitationCode: String): ShowNode

    /** params: phToken, phoneNumber. */
    @POST("api/report/startup")
    suspend fun appStartupStatus(@QueryMap params: Map<String, String>): AppStartupStatus

    /** params: phToken, phoneNumber; body: {"id": id}. Answers the raw JSON text. */
    @POST("api/report/stop")
    suspend fun appStopStatus(@QueryMap params: Map<String, String>, @Body body: RequestBody): String

    /** params: phToken, phoneNumber, userId. Answers the raw JSON text. */
    @POST("api/report/heartbeat")
    suspend fun heartBeat(@QueryMap params: Map<String, String>): String

    /** params: phToken, phoneNumber, userId. */
    @POST("api/user/vipSign")
    suspend fun vipSign(@QueryMap params: Map<String, String>): VipSignRsp

    /** params: phToken, phoneNumber, userId. */
    @POST("api/log/uploadParameters")
    suspend fun getUploadParameters(@QueryMap params: Map<String, String>): UploadParamData

    // ---- billing ----
    /** params: phoneNumber, userId, phToken, pageno, pageSize. */
    @GET("api/order/list")
    suspend fun phOrderList(@QueryMap params: Map<String, String>): ExpensesRecordRsp

    /** params: phoneNumber, userId, phToken. */
    @GET("api/recharge/info")
    suspend fun phRechargeInfo(@QueryMap params: Map<String, String>): RechargeInfoRsp

    /** params: phoneNumber, userId, phToken, totalFee, rechargeDays, payType, pointCard, terminalType. */
    @POST("api/order/pay")
    suspend fun phPay(@QueryMap params: Map<String, String>): Trade

    /** params: phoneNumber, phToken; body: {"id": productId}. */
    @POST("api/order/clientSecret")
    suspend fun getPayClientSecret(@QueryMap params: Map<String, String>, @Body body: RequestBody): ClientSecretRsp

    /** params: phoneNumber, totalFee, outTradeNo, payModel, payType, payParam. Answers payUrl. */
    @POST("api/order/payment")
    suspend fun orderPayment(@QueryMap params: Map<String, String>): Trade
}
