/*
 * Pairs a logger with a flag for masking sensitive data.
 */
package configuration

import logging.Logger

data class PaymentsLoggerConfiguration(
    val logger: Logger,
    val maskSensitiveData: Boolean
)
