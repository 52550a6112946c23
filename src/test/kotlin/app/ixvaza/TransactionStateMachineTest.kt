/*
 * Feeds a TransactionStateMachine updates for two transaction ids and records every state it
 * passes to its listener.
 */
package app.ixvaza

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import sdk.payment.TransactionResult
import sdk.payment.TransactionState

/** The plugin's view of its transaction: only the started transaction's states count. */
class TransactionStateMachineTest {
    private val told = mutableListOf<TransactionState?>()
    private val machine = TransactionStateMachine({ told += it }, {})
    private val error = TransactionState.ErrorState(TransactionResult.TransactionRejected, null)

    @Test
    fun keepsTheStartedTransactionsStatesAndTellsItsEnd() {
        // Updates that come before start, and later ones for an id other than the started one, are
        // ignored.
        machine.update("sale-1", error)
        machine.start("sale-2")
        machine.update("sale-1", error)
        assertNull(machine.state)
        machine.update("sale-2", error)
        assertSame(error, machine.state)
        machine.reset()
        // The second reset tells the listener nothing: told holds one null, from the first reset.
        machine.reset()
        assertNull(machine.state)
        assertEquals(listOf(error, null), told)
    }
}
