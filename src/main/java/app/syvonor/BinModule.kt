package app.syvonor

import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module
import pin.PinDecider

object BinModule {

    /**
     * Every resolution of PinDecider creates a new BinAmountChecker that shares this one table
     * instance.
     */
    fun createModule(binTable: BinTable): Module = module {
        // Registers BinAmountChecker as a factory for PinDecider, qualified by its own type
        factory<PinDecider>(TypeQualifier(BinAmountChecker::class)) { BinAmountChecker(binTable) }
    }
}
