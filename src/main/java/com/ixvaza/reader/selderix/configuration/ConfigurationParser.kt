package com.ixvaza.reader.selderix.configuration

import settings.ReaderConfig
import java.io.InputStream

/**
 * Reads the smart POS reader configuration file.
 */
interface ConfigurationParser {
    fun parse(stream: InputStream): Result

    sealed class Result {
        class Ok(val value: ReaderConfig) : Result()

        /**
         * reason may be null when the failure carried no message.
         */
        class Bad(val reason: String?) : Result()
    }
}
