/*
 * Because the class is sealed, a when can cover every state with three branches. Success.rsp may
 * still be null after the cast, so check it.
 */
package com.galdalio.clash.net.http

/**
 * State of one request, told apart by reqType: Loading when it starts, then Success with the
 * parsed response or Failure with the error message.
 */
sealed class HttpStatus {
    class Loading(val reqType: HttpReqType) : HttpStatus()

    class Success(val reqType: HttpReqType, val rsp: Any?) : HttpStatus()

    class Failure(val reqType: HttpReqType, val msg: String?) : HttpStatus()
}
