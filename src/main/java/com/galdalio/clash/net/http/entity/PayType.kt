/*
 * Holds one payment option read from JSON by Gson, with each property tied to its JSON key by
 * SerializedName.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so keys absent from the JSON leave their property null and
 * readers must null-check.
 */
data class PayType(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("templateId")
    var templateId: Int? = null,
    /**
     * 支付方式
     */
    @SerializedName("payModel")
    var payModel: Int? = null,
    /**
     * 支付渠道名称
     */
    @SerializedName("payChannel")
    var payChannel: String? = null,
    /**
     * 支付类型
     */
    @SerializedName("payType")
    var payType: Int? = null, /**
     * 订单支付参数
     */
    @SerializedName("payParam")
    var payParam: String? = null,
    @SerializedName("payOrder")
    var payOrder: Int? = null
)
