/*
 * Each entry rides along in HttpStatus's Loading, Success and Failure. Since rsp is Any?,
 * observers compare this tag to pick the cast to apply.
 */
package com.galdalio.clash.net.http

/**
 * Tags each request so observers can tell the results of one view model apart.
 */
enum class HttpReqType {
    GET_HOST,
    GETSMSCODE,
    BaseREGISTER,
    REGISTER,
    LOGIN,
    CHECK_LOGIN,
    App_VERION_CHECK,
    GETAPPVERION,
    GET_AIRNODES,
    VIPSIGN,
    UploadParameters,
    LogOutDel,
    AppStartupStatus,
    AppStopStatus,
    SelectNode,
    EXPENSES_RECORD,
    GET_RECHARGE_INFO,
    PAY,
    StripeWeChat,
    StripeType,
    unionPay,
    PwdSMSCode,
    ChangeForget,
    HEART_BEAT,
    CHANGE_PWD,
    BAND_PHONE
}
