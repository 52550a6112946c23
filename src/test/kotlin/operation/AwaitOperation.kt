package operation

import android.os.Looper
import androidx.lifecycle.LiveData
import org.robolectric.Shadows.shadowOf

/** Lets the main looper run until the operation is no longer loading (5 s at most); its last value. */
fun <E, T> LiveData<Operation<E, T>>.await(): Operation<E, T> {
    var last: Operation<E, T>? = null
    observeForever { last = it }
    val deadline = System.currentTimeMillis() + 5000
    // A LiveData with no value yet counts as still pending, like Loading.
    while (last == null || last is Operation.Loading) {
        check(System.currentTimeMillis() < deadline) { "no result" }
        // The sleep gives work off the main thread time to post; idle() then runs what was posted
        // to the main looper.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return last!!
}

/** The operation's success value; fails the test on anything else. */
fun <E, T> LiveData<Operation<E, T>>.value(): T = when (val result = await()) {
    is Operation.Success -> result.getValue()
    else -> error("not a success: $result")
}
