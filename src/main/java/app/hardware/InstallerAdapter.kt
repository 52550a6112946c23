package app.hardware

import app.inject.KoinPlugin
import app.pos.PinTextStore
import org.koin.core.module.Module
import payment.card.PaymentCard

class InstallerAdapter(
    private val installer: PinTextStore?
) :
    KoinPlugin {

    private val helper = PaymentCard()

    /**
     * Appends the hardware module; it replaces no module already in the list.
     */
    override fun registerModule(moduleList: MutableList<Module>) {
        moduleList += AppModule.createModule(installer)
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    override fun clear() {
    }

}
