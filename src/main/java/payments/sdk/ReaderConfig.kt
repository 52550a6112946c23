/*
 * Pairs a reader installer with extra Koin modules, which SdkInitializer.initialize appends to its
 * startup module list through addModules.
 */
package payments.sdk

import org.koin.core.module.Module
import app.modules2.KoinPlugin as ReaderModuleInstaller

class ReaderConfig(
    private val modules: List<Module>,
    val readerModuleInstaller: ReaderModuleInstaller,
) {
    /**
     * For an installer with no extra modules, so addModules adds nothing.
     */
    constructor(readerModuleInstaller: ReaderModuleInstaller) : this(emptyList(), readerModuleInstaller)

    fun addModules(moduleList: MutableList<Module>) {
        modules.forEach {
            moduleList.add(it)
        }
    }
}
