/*
 * Koin plugin that appends the QPOS reader module, built with the given optional PinTextStore,
 * whenever the module list is assembled; finishing does nothing.
 */
package app.hardware

import app.modules2.KoinPlugin
import app.reader.pos.PinTextStore
import org.koin.core.module.Module
import payment.card.PaymentCard

class InstallerAdapter(
    private val installer: PinTextStore?
) :
    KoinPlugin {

    private val helper = PaymentCard()

    override fun onModulesChanged(moduleList: MutableList<Module>) {
        moduleList += AppModule.createModule(installer)
    }

    override fun onFinished() {
    }

}
