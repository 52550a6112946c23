/*
 * Lists the two account types a transaction may optionally carry.
 */
package sdk.payment

enum class AccountType {
    CA,
    CC
}
