/*
 * Card insertion conditions; SDKReadConfig defaults to NotInserted.
 */
package pos.reader

enum class CardInsertionStatus {
    Inserted, NotInserted, Any
}
