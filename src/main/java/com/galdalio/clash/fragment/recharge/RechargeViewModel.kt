/*
 * Sends the requests of the recharge and payment flow. Most methods read the stored username and
 * token, and in pay also the user id, from the default MMKV store. Each builds an HTTPS HttpApi
 * client and passes the call to doAsync with an HttpReqType tag naming the request, so the results
 * can be told apart. No state is kept between calls, and each request reads MMKV again.
 */
package com.galdalio.clash.fragment.recharge

import android.util.Log
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.conf.PayType
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.Trade
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class RechargeViewModel : PublicViewMode() {

    /**
     * Unlike the other methods, takes the credentials as arguments and reads nothing from MMKV.
     */
    fun getPhRechargeInfo(userName: String, phToken: String, userId: String){

        Logger.d("获取充值续费信息")
        val api = NetService.instances.createHttps(
            HttpApi::class.java
        )
        doAsync(HttpReqType.GET_RECHARGE_INFO) {
            api.phRechargeInfo(
                hashMapOf(
                    "phoneNumber" to userName,
                    "userId" to userId,
                    "phToken" to phToken
                )
            )


        }

    }


    fun pay(payType: String,grade: Grade,point:String) {
        Logger.d("支付")

            // A missing username or token becomes an empty string, but userId has no default, so a
            // missing key makes !! throw NullPointerException before any request is built.
            val userName = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, "")!!
            val phToken = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_PH_TOKEN, "")!!
            val userId = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_USER_ID)!!
        var pointCard = point
                // Alipay and WeChat Pay always send "0" as the point card, whatever point was
                // passed; other types send point unchanged.
                if(payType==PayType.PAY_TYPE_ALI||payType==PayType.PAY_TYPE_WX){
                    pointCard="0"
                }
            val api = NetService.instances.createHttps(
                HttpApi::class.java
            )
            doAsync(HttpReqType.PAY) {
                // totalFee is grade.amount turned into a string (amount 30 gives "30"), and
                // rechargeDays is grade.days converted the same way; the map is built only when
                // doAsync runs the lambda.
                api.phPay(
                    hashMapOf(
                        "phoneNumber" to userName,
                        "userId" to userId,
                        "phToken" to phToken,
                        "totalFee" to ""+grade.amount,
                        "rechargeDays" to grade.days.toString(),
                        "payType" to payType,
                        "pointCard" to pointCard,
                        "terminalType" to "2"
                    )
                )
            }


    }


    /**
     * Sends the same request as getPayClientSecret and differs only in the StripeWeChat tag, so
     * the two results are told apart by tag rather than by endpoint.
     */
    fun getWeChatPayClientSecret(productID: Int) {
        val api = NetService.instances.createHttps(
            HttpApi::class.java
        )
        val phToken = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_PH_TOKEN, "")!!
        //获取用户名
        val userName = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, "")!!
        val parameters = hashMapOf("phoneNumber" to userName, "phToken" to phToken)
        val customerParams = hashMapOf(
            "id" to productID
        )
        val gson = Gson()
        // Gson writes the id as a JSON number, so productID 7 gives the body {"id":7}.
        val json = gson.toJson(customerParams)

        // The credentials travel as parameters while the product id travels in this JSON body.
        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.StripeWeChat) {
            api.getPayClientSecret( parameters,requestBody)
        }

    }

    fun getPayClientSecret(productID: Int) {
        val api = NetService.instances.createHttps(
            HttpApi::class.java
        )
        val phToken = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_PH_TOKEN, "")!!
        //获取用户名
        val userName = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, "")!!
        val parameters = hashMapOf("phoneNumber" to userName, "phToken" to phToken)
        val customerParams = hashMapOf(
            "id" to productID
        )
        val gson = Gson()
        val json = gson.toJson(customerParams)

        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.StripeType) {
            api.getPayClientSecret( parameters,requestBody)
        }

    }

    /**
     * Takes totalFee and outTradeNo from the Trade and sends payModel and payType as decimal
     * strings (payType 2 becomes "2"); the request is tagged unionPay.
     */
    fun orderPayment(params: Trade, payModel:Int,payType:Int,payParam:String) {
        Log.i("RechargeViewModel", "params:$params")
        Log.i("payType", "payType:$payType")
            //获取用户名
            val userName = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_REMEMBER_USERNAME, "")!!
            val api = NetService.instances.createHttps(
                HttpApi::class.java
            )
            doAsync(HttpReqType.unionPay) {
                api.orderPayment(
                    hashMapOf(
                        "phoneNumber" to userName,
                        "totalFee" to params.totalFee,
                        "outTradeNo" to params.outTradeNo,
                        "payModel" to payModel.toString(),
                        "payType" to payType.toString(),
                        "payParam" to payParam
                    )
                )
            }

    }




}
