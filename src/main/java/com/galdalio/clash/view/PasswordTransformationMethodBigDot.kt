package com.galdalio.clash.view

import android.text.method.PasswordTransformationMethod
import android.view.View

/**
 * Masks every character of a password field with a large dot '●'.
 */
class PasswordTransformationMethodBigDot : PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View): CharSequence {
        return BigDotSequence(source)
    }

    private class BigDotSequence(private val source: CharSequence) : CharSequence {
        override val length: Int
            get() = source.length

        override fun get(index: Int): Char = '●'

        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            BigDotSequence(source.subSequence(startIndex, endIndex))

        override fun toString(): String = "●".repeat(length)
    }
}
