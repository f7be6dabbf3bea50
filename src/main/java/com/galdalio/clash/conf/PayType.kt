/*
 * Lists payment-type codes as string constants, exposed to Java as static fields through
 * @JvmField.
 */
package com.galdalio.clash.conf

class PayType {
    companion object {
        @JvmField
        val PAY_TYPE_ALI = "1"

        @JvmField
        val PAY_TYPE_WX = "2"

        @JvmField
        val PAY_TYPE_POINT = "3"

        @JvmField
        val PAY_TYPE_ALI_POINT = "4"

        @JvmField
        val PAY_TYPE_WX_POINT = "5"

        @JvmField
        val PAY_GIFT = "6"

        @JvmField
        val PAY_TYPE_Stripe = "7"

        @JvmField
        val PAY_TYPE_BiLai_ZFB = "8"

        @JvmField
        val PAY_TYPE_BiLai_WX = "9"

        /**
         * The codes run 1 to 9 and then 11; no constant uses 10.
         */
        @JvmField
        val PAY_TYPE_BiLai_WEB = "11"

    }


}
