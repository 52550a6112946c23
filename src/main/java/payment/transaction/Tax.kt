/*
 * Labels one Money amount and is Java-serializable as long as Money is.
 */
package payment.transaction

import java.io.Serializable
import money.Money

data class Tax(val amount: Money, val label: String): Serializable
