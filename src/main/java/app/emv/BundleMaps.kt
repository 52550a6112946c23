/*
 * Converts a string-keyed Kotlin map to an Android Bundle and back, so extras can be passed to
 * device-service calls that take a Bundle.
 */
package app.emv

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Branch order matters: String is caught before CharSequence and Bundle before Parcelable, and
 * Serializable comes last because boxed numbers and every array type are also Serializable. Long,
 * Double and BooleanArray therefore go through putSerializable, and any other value throws.
 */
fun Map<String, Any>.toBundle() = Bundle().also { bundle ->
    forEach { (key, value) ->
        when (value) {
            is Boolean -> bundle.putBoolean(key, value)
            is Byte -> bundle.putByte(key, value)
            is Char -> bundle.putChar(key, value)
            is Short -> bundle.putShort(key, value)
            is Int -> bundle.putInt(key, value)
            is Float -> bundle.putFloat(key, value)

            is String -> bundle.putString(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)

            is Bundle -> bundle.putBundle(key, value)
            is Parcelable -> bundle.putParcelable(key, value)

            is ByteArray -> bundle.putByteArray(key, value)
            is ShortArray -> bundle.putShortArray(key, value)
            is CharArray -> bundle.putCharArray(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is FloatArray -> bundle.putFloatArray(key, value)

            is Serializable -> bundle.putSerializable(key, value)

            else -> throw RuntimeException("Type not supported")
        }
    }
}

fun Bundle.toMap(): Map<String, Any> =
    keySet().fold(mutableMapOf<String, Any>()) { map, key ->
        get(key)?.run { map[key] = this }
        map
    }
