/*
 * Holds one payment option; payType and payOrder stay mutable after construction.
 */
package com.galdalio.clash.entity

data class RechargeModelEntity(val payModel:Int,val payChannel:String,val payParam:String,var payType:Int,var payOrder:Int)
