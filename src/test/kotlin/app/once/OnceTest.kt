/*
 * Checks versions issued by SequenceSource and the once-only wrappers built on them. A version
 * stays current until its own source issues a newer one. OnceValue and OnceFunction run their
 * block at most once, and throw StaleVersionException once they are used, marked consumed or
 * superseded.
 */
package app.once

import app.state3.SequenceSource
import app.state3.State
import app.state3.StateHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class OnceTest {

    /**
     * Passes only when block throws StaleVersionException; the AssertionError from fail and any
     * other exception pass through and fail the test.
     */
    private fun assertStale(block: () -> Unit) {
        try {
            block()
            fail("expected StaleVersionException")
        } catch (expected: StaleVersionException) {
        }
    }

    @Test
    fun versionIsCurrentUntilItsSourceIssuesANewerOne() {
        val source = SequenceSource()
        val first = source.next()
        val other = SequenceSource().next()
        assertTrue(first.isCurrent())

        val second = source.next()
        assertFalse(first.isCurrent())
        assertFalse(first.isActive())
        assertTrue(second.isCurrent())
        // A version from another source is unaffected by this source's next.
        assertTrue(other.isCurrent())

        val holder = object : StateHolder<String> {
            override val state: State = first
        }
        // When the holder's state is no longer active, selectIfActive returns the default without
        // calling the block.
        assertEquals("dead", holder.selectIfActive("dead") { fail("ran on a stale state"); "ran" })
        val live = object : StateHolder<String> {
            override val state: State = second
        }
        assertEquals("ran", live.selectIfActive("dead") { "ran" })
    }

    @Test
    fun onceRunsOnlyOnceAndOnlyWhileItsVersionIsCurrent() {
        val source = SequenceSource()
        var runs = 0
        val value = OnceValue(source.next()) { ++runs }
        assertEquals(1, value.value)
        assertStale { value.value }

        val function = OnceFunction(source.next()) { input: String -> "got $input" }
        val stale = OnceValue(source.next()) { ++runs }
        // This next supersedes the versions of both function and stale before either is used, so
        // both throw and runs stays at 1.
        source.next()
        assertStale { stale.value }
        assertStale { function.applyInput("late") }
        assertEquals(1, runs)

        val marked = OnceFunction(source.next()) { input: String -> input }
        marked.markConsumed()
        assertStale { marked.applyInput("x") }
        // A new, unconsumed function on the current version applies normally.
        assertEquals("ok", OnceFunction(source.next()) { input: String -> input }.applyInput("ok"))
    }
}
