/*
 * Base view model that publishes each request's progress on statusData as Loading, Success or
 * Failure, tagged with its HttpReqType; screens observe that one LiveData and pick out their own
 * request types.
 */
package com.galdalio.clash.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cncat.vpn.common.log.Log
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class BaseViewMode : ViewModel() {

    val statusData: MutableLiveData<HttpStatus> = MutableLiveData()

    /**
     * Posts Loading, runs block on the IO dispatcher, then posts Success with its result or Failure
     * with the exception message. The states are set on the main thread one by one, so two requests
     * running at once never swallow each other's result.
     */
    fun doAsync(reqType: HttpReqType, block: suspend () -> Any?) {
        // viewModelScope runs on the main dispatcher, which is why value can be set directly here;
        // only block moves to IO.
        viewModelScope.launch {
            statusData.value = HttpStatus.Loading(reqType)
            try {
                val result = withContext(Dispatchers.IO) { block() }
                statusData.value = HttpStatus.Success(reqType, result)
            } catch (e: CancellationException) {
                // Cancellation, for example when the model is cleared, is passed on instead of
                // being posted as a Failure.
                throw e
            } catch (e: Exception) {
                Log.d("doAsync $reqType failed: ${e.message}", e)
                // e.message may be null, which is why screens append msg ?: "".
                statusData.value = HttpStatus.Failure(reqType, e.message)
            }
        }
    }

    /**
     * Runs block off the main thread and posts no status; block reports through its own callbacks.
     */
    fun doAsyncNoNeedReturn(reqType: HttpReqType, block: suspend () -> Unit) {
        // Starts on IO directly and posts nothing, so errors show only in the log.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.d("doAsyncNoNeedReturn $reqType failed: ${e.message}", e)
            }
        }
    }
}
