package cvm

import app.mapping.mapAmount
import app.mapping.mapDataItem
import app.modules2.KoinPlugin
import app.syvonor.BinTable
import app.syvonor.SyvoNorFactory
import org.koin.core.module.Module
import payments.sdk.PluginConfig
import sdk.payment.CvmKey
import sdk.payment.Money

/**
 * Collects the CVM limits per card BIN that init hands the SDK.
 */
class Builder {
    internal val binTable = BinTable()

    /**
     * A contactless read above the limit of the card's BIN asks for the PIN.
     */
    fun setBinCvmMap(binCvmMap: Map<CvmKey, Money>) = apply {
        // When two CvmKeys map to the same data item, mapKeys keeps the later entry. Each call
        // replaces the table's entries.
        binTable.setEntries(binCvmMap.mapKeys { it.key.mapDataItem() }.mapValues { it.value.mapAmount() })
    }
}

object CvmModule {
    /**
     * The BIN table as an SDK plugin, so the readers (QPOS, smart POS) get their PinDecider from it.
     */
    fun create(builder: Builder): PluginConfig {
        // The lookup is built from this builder's BinTable instance.
        val lookup = SyvoNorFactory.createLookup(builder.binTable)
        return PluginConfig(object : KoinPlugin {
            override fun onModulesChanged(modules: MutableList<Module>) {
                // Adds the lookup's definitions to the SDK's modules.
                lookup.addModules(modules)
            }

            // Nothing to release when setup finishes.
            override fun onFinished() {
            }
        })
    }
}
