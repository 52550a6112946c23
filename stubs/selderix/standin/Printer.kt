// Stand-in for the terminal's printer (the device service's IPrinter). addImage takes an image with
// its format (offset, width, height); startPrint prints the images added since the last print and
// answers onFinish. A fault: standin.Presented.card["printer"] names it (the script's card line,
// e.g. printer=paperended), and every print then fails with its code (onError): paperended 240,
// paperending 244, paperjam 238, overheat 243, harderr 242, lowvol 225, bufoverflow 245,
// motorerr 251, penofound 252, nobm 246, busy 247, bmblack 248, workon 230, lifthead 224,
// cutpositionerr 226, lowtemp 227; a number is taken as the code itself.
package selderix.standin

import android.os.Bundle
import com.selderix.smartpos.deviceservice.aidl.IPrinter
import com.selderix.smartpos.deviceservice.aidl.PrinterListener
import standin.Presented

internal class Printer : IPrinter.Stub() {
    /** The images of the next print. */
    private val images = mutableListOf<ByteArray>()

    override fun addImage(format: Bundle?, image: ByteArray?) {
        synchronized(images) { image?.let { images += it } }
    }

    override fun startPrint(listener: PrinterListener) = post {
        synchronized(images) { images.clear() }
        val fault = Presented.card["printer"]
        if (fault.isNullOrEmpty()) listener.onFinish() else listener.onError(FAULTS[fault] ?: fault.toIntOrNull() ?: 0)
    }

    companion object {
        private val FAULTS = mapOf(
            "paperended" to 240, "paperending" to 244, "paperjam" to 238, "overheat" to 243, "harderr" to 242,
            "lowvol" to 225, "bufoverflow" to 245, "motorerr" to 251, "penofound" to 252, "nobm" to 246,
            "busy" to 247, "bmblack" to 248, "workon" to 230, "lifthead" to 224, "cutpositionerr" to 226,
            "lowtemp" to 227,
        )
    }
}
