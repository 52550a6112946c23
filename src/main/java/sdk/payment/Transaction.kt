/*
 * Models transactions as a sealed hierarchy whose base class holds the fields every kind shares:
 * merchant, establishment, ticket, terminal, reference number, card data, auth token, time zone
 * and fallback flag. Each subclass forwards its arguments to the base constructor by name and adds
 * its own fields, without further validation. Reversal and void carry the reference number of the
 * transaction they act on, and installment adds a count, description and optional amount.
 */
package sdk.payment

import card.AdditionalCardData
import java.math.BigDecimal
import java.util.TimeZone

/**
 * Sealed, so direct subclasses live in this package and module, and a when over a Transaction can
 * be exhaustive. The base allows customerReference, accountType and applicationKey to be null.
 */
sealed class Transaction(
    val merchant: Merchant,
    val establishment: Establishment,
    val ticketNumber: String,
    val terminalId: String,
    val refNumber: String,
    val additionalCardData: AdditionalCardData,
    val authToken: SDKAuthenticationToken,
    val timeZone: TimeZone,
    val isFallback: Boolean,
    val customerReference: String?,
    val accountType: AccountType?,
    val applicationKey: String?,
) {
    /**
     * Points at the transaction it reverses through parentRefNumber. applicationKey is required
     * here, while customerReference and accountType default to null.
     */
    class ReversalTransaction(
        merchant: Merchant,
        establishment: Establishment,
        ticketNumber: String,
        terminalId: String,
        isFallback: Boolean,
        refNumber: String,
        additionalCardData: AdditionalCardData,
        timeZone: TimeZone,
        val parentRefNumber: String,
        authToken: SDKAuthenticationToken,
        customerReference: String? = null,
        accountType: AccountType? = null,
        applicationKey: String,
    ) : Transaction(
        merchant = merchant,
        establishment = establishment,
        ticketNumber = ticketNumber,
        terminalId = terminalId,
        refNumber = refNumber,
        additionalCardData = additionalCardData,
        authToken = authToken,
        timeZone = timeZone,
        isFallback = isFallback,
        customerReference = customerReference,
        accountType = accountType,
        applicationKey = applicationKey
    )

    /**
     * installments defaults to 1 and is stored as given, zero or negative included. amount,
     * description and customerReference default to null, and applicationKey must be passed.
     */
    class InstallmentTransaction(
        merchant: Merchant,
        establishment: Establishment,
        ticketNumber: String,
        terminalId: String,
        isFallback: Boolean,
        refNumber: String,
        additionalCardData: AdditionalCardData,
        timeZone: TimeZone,
        authToken: SDKAuthenticationToken,
        val installments: Int = 1,
        val description: String? = null,
        customerReference: String? = null,
        val amount: BigDecimal? = null,
        accountType: AccountType? = null,
        applicationKey: String,
    ) : Transaction(
        merchant = merchant,
        establishment = establishment,
        ticketNumber = ticketNumber,
        terminalId = terminalId,
        refNumber = refNumber,
        additionalCardData = additionalCardData,
        authToken = authToken,
        timeZone = timeZone,
        isFallback = isFallback,
        customerReference = customerReference,
        accountType = accountType,
        applicationKey = applicationKey
    )

    /**
     * Takes parentRefNumber before authToken and timeZone, unlike ReversalTransaction, so
     * positional arguments do not carry over between them; named arguments avoid swaps.
     */
    class VoidTransaction(
        merchant: Merchant,
        establishment: Establishment,
        ticketNumber: String,
        terminalId: String,
        isFallback: Boolean,
        refNumber: String,
        additionalCardData: AdditionalCardData,
        val parentRefNumber: String,
        authToken: SDKAuthenticationToken,
        timeZone: TimeZone,
        customerReference: String? = null,
        accountType: AccountType? = null,
        applicationKey: String,
    ) : Transaction(
        merchant = merchant,
        establishment = establishment,
        ticketNumber = ticketNumber,
        terminalId = terminalId,
        refNumber = refNumber,
        additionalCardData = additionalCardData,
        authToken = authToken,
        timeZone = timeZone,
        isFallback = isFallback,
        customerReference = customerReference,
        accountType = accountType,
        applicationKey = applicationKey
    )
}
