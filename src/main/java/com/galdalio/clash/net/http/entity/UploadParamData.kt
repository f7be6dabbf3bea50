package com.galdalio.clash.net.http.entity

/**
 * Answer to the upload-parameters call; code 1000 is success.
 */
data class UploadParamData(
    var code: Int = 0,
    var msg: String? = null,
    var data: ParamData? = null
)
