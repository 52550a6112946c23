/*
 * Tests the LiveData operators on Operation values (Loading, Success, Error). Each test drives a
 * MutableLiveData source, collects every emission of the derived LiveData through a forever
 * observer, and compares the emissions as short strings. The post helpers are checked by running
 * Robolectric's main looper, because posted values only arrive when that looper runs.
 */
package operation

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveDataOperationsTest {

    /**
     * The observer is never removed, so each recorded LiveData stays active for the whole test. A
     * source created with a value delivers that value at once, which is why the initial Loading
     * appears first in the expected lists.
     */
    private fun <T> LiveData<T>.record(): List<T> = mutableListOf<T>().also { seen -> observeForever { seen += it } }

    /**
     * Turns each emission into a comparable string. Success is read through getValue(), and an
     * unset value (null) becomes "null".
     */
    private fun describe(op: Operation<*, *>?): String = when (op) {
        is Operation.Loading -> "loading"
        is Operation.Success -> "success ${op.getValue()}"
        is Operation.Error -> "error ${op.error}"
        null -> "null"
    }

    @Test
    fun flatMapSuccessRunsTheNextStepOnlyAfterSuccessAndPassesErrorsOn() {
        val connect = MutableLiveData<Operation<String, Unit>>(Operation.Loading())
        var actions = 0
        // The counter shows whether the next step ran. It must stay at 0 until a Success arrives.
        val chained = connect.flatMapSuccess { actions++; OperationFactory.success<String, Int>(7) }
        val seen = chained.record()

        // An Error goes downstream unchanged and skips the lambda, so actions is still 0 on the
        // next line.
        connect.value = Operation.Error("connection")
        assertEquals(0, actions)
        connect.value = Operation.Success(Unit)
        assertEquals(1, actions)
        // Expected: the initial Loading, the Error passed on, and then the 7 produced by the next
        // step after the Success.
        assertEquals(listOf("loading", "error connection", "success 7"), seen.map(::describe))

        // flatMapOperation hands errors to the next step as well.
        val all = MutableLiveData<Operation<String, Unit>>(Operation.Error("connection"))
        // flatMapOperation calls the lambda with the whole operation, including an Error. The text
        // it builds therefore shows the Error's toString, "Operation Error: connection".
        val mapped = all.flatMapOperation { OperationFactory.success<String, String>("ran after $it") }.record()
        assertEquals(listOf("success ran after Operation Error: connection"), mapped.map(::describe))
    }

    @Test
    fun mapsTouchOnlyTheirSideAndKeepLoading() {
        val source = MutableLiveData<Operation<Int, String>>(Operation.Loading())
        // All four derived LiveData observe the same source, so each one sees the same three
        // values: Loading, Error(4), Success("abc").
        val errors = source.mapError { "code $it" }.record()
        val successes = source.mapSuccess { it.length }.record()
        // recoverErrorWith turns an Error into the Operation that the lambda returns, here
        // Success("fallback 4"). Success passes through unchanged.
        val recovered = source.recoverErrorWith<Int, Nothing, String> { Operation.Success("fallback $it") }.record()
        val peeked = mutableListOf<String>()
        // The peek callback runs beside the stream. The assertion below shows that it is not
        // called for the initial Loading.
        source.peekOperation { peeked += describe(it) }.record()

        source.value = Operation.Error(4)
        source.value = Operation.Success("abc")

        // mapError rewrites only the error, mapSuccess only the success value; Loading passes
        // through both unchanged.
        assertEquals(listOf("loading", "error code 4", "success abc"), errors.map(::describe))
        assertEquals(listOf("loading", "error 4", "success 3"), successes.map(::describe))
        assertEquals(listOf("loading", "success fallback 4", "success abc"), recovered.map(::describe))
        assertEquals(listOf("error 4", "success abc"), peeked)
    }

    @Test
    fun collectorsIgnoreLoadingAndUntilCompleteDetachesOnCompletion() {
        // No initial value, so nothing is recorded until the first assignment.
        val source = MutableLiveData<Operation<String, Int>>()
        val signals = source.completedSignal().record()
        val errors = source.errorValues().record()
        val values = source.successValues().record()
        // Its returned LiveData is ignored; the call is made so that it observes the source.
        source.untilComplete()

        source.value = Operation.Loading()
        // Loading is not a completion, so the observer from untilComplete is still attached.
        assertTrue(source.hasObservers())
        source.value = Operation.Error("e")
        source.value = Operation.Success(1)

        // The completed signal fires for Error and for Success but not for Loading, which gives 2.
        assertEquals(2, signals.size)
        assertEquals(listOf("e"), errors)
        assertEquals(listOf(1), values)

        // untilComplete returns the source itself; this is why the cast to MutableLiveData below
        // succeeds.
        val alone = MutableLiveData<Operation<String, Int>>(Operation.Loading()).untilComplete()
        assertTrue(alone.hasObservers())
        (alone as MutableLiveData).value = Operation.Success(2)
        // Once a Success arrives, the observer that untilComplete added is removed, leaving no
        // observers.
        assertFalse(alone.hasObservers())
    }

    @Test
    fun postHelpersDeliverOnTheMainLooper() {
        val target = MutableLiveData<Operation<String, Unit>>()
        // postLoading posts to the main thread, so the value is still null until the looper is
        // idled.
        target.postLoading()
        assertEquals(null, target.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("loading", describe(target.value))

        target.postError("failed")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("error failed", describe(target.value))

        target.postEmptySuccess()
        shadowOf(Looper.getMainLooper()).idle()
        // An empty success carries Unit, whose toString is "kotlin.Unit".
        assertEquals("success kotlin.Unit", describe(target.value))
    }
}
