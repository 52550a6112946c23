/*
 * Adapts the app's EmvService interface onto an IEMV device service, so each card, EMV, PIN and
 * online-result call is forwarded to `fallback`. Most forwarding methods log a "Will Call" entry
 * before the device call and a "Called" entry after it through the one shared `logger`. The
 * companion's trace helpers write each call's parameters or return value into a nested child log
 * context. AID and CAPK table loading goes through updateAidList and updateRid, which turn request
 * objects into updateAID and updateRID calls. The nested Stub adapters receive device callbacks
 * and pass them on to the app's listener types, turning Bundles into maps where the listener
 * expects one.
 */
package app.emv

import emvservice.EmvService
import emvservice.EmvService.CheckCardCallback
import emvservice.EmvService.EmvListener
import emvservice.EmvService.OnlineHandler
import aid.Aid
import aid.KernelAid
import android.os.Bundle
import android.os.Parcel
import app.card.reader.AidOperationRequest
import app.card.reader.EmvTlvCommand
import app.card.reader.toTlvString
import app.logging.BufferedLogContext
import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import com.selderix.smartpos.deviceservice.aidl.CheckCardListener
import com.selderix.smartpos.deviceservice.aidl.EMVHandler
import com.selderix.smartpos.deviceservice.aidl.IEMV
import com.selderix.smartpos.deviceservice.aidl.OnlineResultHandler
import tlv.TlvMode

/**
 * Every call is answered by `fallback`; the adapter itself keeps no transaction state apart from
 * the logger.
 */
class EmvAdapter(private val fallback: IEMV, logContextFactory: LogContextFactory) : EmvService {
    /**
     * A single Info-level context serves every call and is also handed to each EmvHandlerAdapter,
     * so device callbacks log into the same buffer.
     */
    private val logger = logContextFactory.createForLevel("SmartPos-EmvAdapter", LogLevel.Info, "--------------------------------------------------")

    override fun clearCapks() {
        logger.start("Will clear capks")
        // The Boolean from updateRid is not returned, so callers of clearCapks get no success
        // result.
        updateRid(EmvTlvCommand(EmvTlvCommand.Operation.EMPTY, ""))
    }

    override fun abortEMV() {
        logger.start("Will Call abortEMV")
        // abortEMV has no parameters or result to trace, so only the two plain log lines surround
        // it.
        fallback.abortEMV()
        logger.start("Called abortEMV")
    }

    override fun addAids(aids: List<Aid>): Boolean {
        // An empty list sends nothing to the device and counts as success.
        if (aids.isEmpty()) {
            return true
        }
        aids.forEach {
            // Each AID's tags are serialised to one TLV string and sent as a separate ADD command.
            // The loop returns false at the first rejected AID, so the AIDs before it have already
            // been sent and the ones after it are never sent.
            if (!updateRid(EmvTlvCommand(EmvTlvCommand.Operation.ADD, it.tlv.tags.toTlvString()))) {
                return false
            }
        }
        return true
    }

    override fun sendOnlineResult(onlineResult: Map<String, Any>, listener: OnlineHandler) {
        logger.start("Will Call inputOnlineResult") { traceInputOnlineResult(onlineResult, listener, this) }
        // The app's OnlineHandler is wrapped so that the device's onProccessResult callback
        // reaches handler.onResult.
        val result = fallback.inputOnlineResult(onlineResult.toBundle(), OnlineResultAdapter(listener))
        logger.start("Called inputOnlineResult") { traceOnlineReturn(result, this) }
    }

    override fun addKernelAids(aids: List<KernelAid>): Boolean {
        // As in addAids, an empty list succeeds without any device call.
        if (aids.isEmpty()) {
            return true
        }
        aids.forEach { kernelAid ->
            val operation = AidOperationRequest.AidOperation.ADD
            // Tags are split by their mode. A tag whose mode is neither CONTACT nor CONTACTLESS
            // goes into neither request.
            val contactTags = kernelAid.tlv.tags.filter { it.mode == TlvMode.CONTACT }
            val contactlessTags = kernelAid.tlv.tags.filter { it.mode == TlvMode.CONTACTLESS }
            val contact = AidOperationRequest(operation, AidOperationRequest.AidInterface.CONTACT, contactTags.toTlvString())
            val contactless = AidOperationRequest(operation, AidOperationRequest.AidInterface.CONTACTLESS, contactlessTags.toTlvString())
            // `and` does not short-circuit, so the contactless list is still sent when the contact
            // update fails. The method then returns false at the first kernel AID where either
            // update fails.
            val success = updateAidList(contact) and updateAidList(contactless)
            if (!success) return false
        }
        return true
    }

    override fun checkCard(cardOption: Map<String, Any>, timeout: Int, listener: CheckCardCallback) {
        logger.start("Will Call checkCard") { traceCheckCardStart(cardOption, timeout, listener, this) }
        // The device reports card events through CheckCardAdapter, which forwards them to
        // `listener`. The value returned here is only logged.
        val result = fallback.checkCard(cardOption.toBundle(), timeout, CheckCardAdapter(listener))
        logger.start("Called checkCard") { traceCheckCardReturn(result, this) }
    }

    override fun clearAids() {
        logger.start("Will clear aids")
        // With interface ALL, updateAidList sends EMPTY twice, to type 1 and then type 2. The
        // combined Boolean is discarded.
        updateAidList(AidOperationRequest(AidOperationRequest.AidOperation.EMPTY, AidOperationRequest.AidInterface.ALL, ""))
    }

    override fun startEmv(transType: Int, intent: Map<String, Any>, listener: EmvListener) {
        logger.start("Will Call startEMV") { traceStartEmv(transType, intent, listener, this) }
        // EmvHandlerAdapter also gets the logger, because onRequestProcGPO only logs and is not
        // forwarded to `listener`.
        val result = fallback.startEMV(transType, intent.toBundle(), EmvHandlerAdapter(listener, logger))
        logger.start("Called startEMV") { traceStartEmvReturn(result, this) }
    }

    // AID type passed to updateAID: 1 for contact, 2 for contactless
    fun updateAidList(request: AidOperationRequest): Boolean {
        if (request.aidInterface == AidOperationRequest.AidInterface.CONTACT) {
            return fallback.updateAID(request.operation.value, 1, request.tlv)
        } else if (request.aidInterface == AidOperationRequest.AidInterface.CONTACTLESS) {
            return fallback.updateAID(request.operation.value, 2, request.tlv)
        } else if (request.aidInterface == AidOperationRequest.AidInterface.ALL) {
            // `&&` short-circuits, so if the contact update fails the contactless update is
            // skipped and false is returned.
            return fallback.updateAID(request.operation.value, 1, request.tlv) && fallback.updateAID(request.operation.value, 2, request.tlv)
        } else {
            // Any interface other than the three handled above fails with this exception instead
            // of returning a result.
            throw NoWhenBranchMatchedException()
        }
    }

    override fun getAppTLVList(tagList: Array<String?>): String {
        logger.start("Will Call getAppTLVList") { traceGetAppTlvStart(tagList, this) }
        // `also` logs the device's string and then returns that same value unchanged.
        return fallback.getAppTLVList(tagList).also {
            logger.start("Called getAppTLVList") { traceGetAppTlv(it, this) }
        }
    }

    override fun getEMVData(tagName: String): String {
        logger.start("Will Call getEMVData") { traceGetEmvData(tagName, this) }
        // Follows the same pattern as getAppTLVList: the value is logged and then returned as is.
        return fallback.getEMVData(tagName).also {
            logger.start("Called getEMVData") { traceGetEmvDataReturn(it, this) }
        }
    }

    /**
     * Forwards the operation code and TLV string to the device and returns the device's Boolean.
     * Both clearCapks and addAids use it.
     */
    fun updateRid(command: EmvTlvCommand) = fallback.updateRID(command.operation.value, command.tlv)

    override fun importAmount(amount: Long, otherAmount: Long) {
        logger.start("Will Call importAmount") { traceImportAmount(amount, otherAmount, this) }
        val result = fallback.importAmount(amount, otherAmount)
        // The return trace takes Unit, so the "Returning" entry records no device data.
        logger.start("Called importAmount") { traceImportAmountReturn(result, this) }
    }

    override fun importAppSelect(operation: Int) {
        logger.start("Will Call importAppSelect") { traceImportAppSelect(operation, this) }
        val result = fallback.importAppSelect(operation)
        logger.start("Called importAppSelect") { traceImportAppSelectReturn(result, this) }
    }

    override fun importCardConfirmResult(operation: Boolean) {
        logger.start("Will Call importCardConfirmResult") { traceImportCardConfirm(operation, this) }
        val result = fallback.importCardConfirmResult(operation)
        logger.start("Called importCardConfirmResult") { traceConfirmCardReturn(result, this) }
    }

    override fun importPin(option: Int, pin: ByteArray?) {
        logger.start("Will Call importPin") { traceImportPin(option, pin, this) }
        // `pin` may be null and is passed to the device unchanged.
        val result = fallback.importPin(option, pin)
        logger.start("Called importPin") { traceImportPinReturn(result, this) }
    }

    override fun procActAnaly(aacFlag: Byte) {
        logger.start("Will Call procActAnaly") { traceProcActAnaly(aacFlag, this) }
        // The AAC flag byte is forwarded as is, and its decimal value is logged.
        val result = fallback.procActAnaly(aacFlag)
        logger.start("Called procActAnaly") { traceProcActReturn(result, this) }
    }

    override fun stopCheckCard() {
        logger.start("Will Call stopCheckCard")
        // stopCheckCard, like abortEMV, is logged without a trace block.
        fallback.stopCheckCard()
        logger.start("Called stopCheckCard")
    }

    /**
     * Receives EMV callbacks from the device service and passes most of them to `listener`.
     * Nullable Bundles and lists are replaced with empty collections first.
     */
    class EmvHandlerAdapter(private val listener: EmvListener, private val logContext: BufferedLogContext) : EMVHandler.Stub() {
        override fun onConfirmCardInfo(info: Bundle?) {
            // A null Bundle becomes an empty map, so the listener never receives null here.
            listener.onConfirmCardInfo(info?.toMap() ?: emptyMap())
        }

        override fun onConfirmCertInfo(certType: String?, certInfo: String?) {
            listener.onConfirmCertInfo(certType, certInfo)
        }

        override fun onRequestAmount() {
            listener.onRequestAmount()
        }

        override fun onRequestFinalConfirm() {
            listener.onRequestFinalConfirm()
        }

        override fun onRequestInputPIN(isOnlinePin: Boolean, retryTimes: Int) {
            listener.onRequestInputPIN(isOnlinePin, retryTimes)
        }

        override fun onRequestGarviTra(data: Bundle?) {
            listener.onRequestGarviTra(data?.toMap() ?: emptyMap())
        }

        override fun onRequestProcGPO() {
            // This callback is only written to the shared log and is never passed to the listener.
            logContext.start("Called onRequestProcGPO")
        }

        override fun onSelectApplication(appList: MutableList<String>?) {
            listener.onSelectApplication(appList ?: emptyList())
        }

        override fun onShowMessage(message: String?) {
            listener.onShowMessage(message)
        }

        override fun onTransactionResult(result: Int, data: Bundle?) {
            // Unlike the other callbacks, the result Bundle is passed on raw and may be null.
            listener.onTransactionResult(result, data)
        }
    }

    class OnlineResultAdapter(private val handler: OnlineHandler) : OnlineResultHandler.Stub() {
        override fun onProccessResult(result: Int, data: Bundle) {
            // The result code and Bundle go to the handler without any conversion.
            handler.onResult(result, data)
        }
    }

    class CheckCardAdapter(private val listener: CheckCardCallback) : CheckCardListener.Stub() {
        override fun onCardActivate() {
            listener.onCardActivate()
        }

        override fun onCardPowerUp() {
            listener.onCardPowerUp()
        }

        override fun onCardSwiped(track: Bundle) {
            // `track` is non-null in this signature, so it is converted directly without an empty
            // fallback.
            listener.onCardSwiped(track.toMap())
        }

        override fun onError(code: Int, msg: String?) {
            listener.onError(code, msg)
        }

        override fun onTimeout() {
            listener.onTimeout()
        }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // The listener sees every raw binder transaction first. The superclass then dispatches
            // the transaction to the callback methods above and supplies the return value.
            listener.transact(code, data, reply, flags)
            return super.onTransact(code, data, reply, flags)
        }
    }

    /**
     * Each trace function opens a lower child context and hands it to a matching log function, so
     * parameters and results appear nested under the "Will Call" or "Called" entry.
     */
    companion object {
        private fun traceInputOnlineResult(onlineResult: Map<String, Any>, handler: OnlineHandler, logContext: LogContext) {
            logContext.withLowerChild {
                logOnlineParams(onlineResult, handler, this)
            }
        }

        private fun logOnlineParams(onlineResult: Map<String, Any>, handler: OnlineHandler, logContext: LogContext) {
            logContext.logMessage("onlineResult" + ": " + onlineResult)
            logContext.logMessage("handler" + ": " + handler)
        }

        private fun traceOnlineReturn(result: Unit, logContext: LogContext) {
            logContext.withLowerChild {
                // The online result's return is logged through the same "Returning" writer as the
                // app-select trace.
                logAppSelectReturn(result, this)
            }
        }

        private fun traceCheckCardStart(cardOption: Map<String, Any>, timeout: Int, listener: CheckCardCallback, logContext: LogContext) {
            logContext.withLowerChild {
                logCheckCardParams(cardOption, timeout, listener, this)
            }
        }
        private fun traceCheckCardReturn(result: Unit, logContext: LogContext) {
            logContext.withLowerChild {
                logCheckCardReturn(result, this)
            }
        }

        private fun logCheckCardReturn(result: Unit, logContext: LogContext) {
            logContext.logMessage("Returning" + ": " + result)
        }

        private fun logCheckCardParams(cardOption: Map<String, Any>, timeout: Int, listener: CheckCardCallback, logContext: LogContext) {
            logContext.logMessage("cardOption" + ": " + cardOption)
            logContext.logMessage("timeout" + ": " + timeout)
            logContext.logMessage("listener" + ": " + listener)
        }

        private fun traceImportAmount(amount: Long, otherAmount: Long, logContext: LogContext) {
            logContext.withLowerChild {
                logAmountParams(amount, otherAmount, this)
            }
        }

        private fun logAmountParams(amount: Long, otherAmount: Long, logContext: LogContext) {
            logContext.logMessage("operation" + ": " + amount)
            logContext.logMessage("otherAmount" + ": " + otherAmount)
        }

        private fun traceImportAmountReturn(result: Unit, logContext: LogContext) {
            logContext.withLowerChild {
                logImportAmountReturn(result, this)
            }
        }

        private fun logImportAmountReturn(result: Unit, logContext: LogContext) {
            logContext.logMessage("Returning" + ": " + result)
        }

        private fun traceImportAppSelect(operation: Int, logContext: LogContext) {
            logContext.withLowerChild {
                logOperation(operation, this)
            }
        }

        private fun logOperation(operation: Int, logContext: LogContext) {
            logContext.logMessage("operation" + ": " + operation)
        }

        private fun traceImportAppSelectReturn(result: Unit, logContext: LogContext) {
            logContext.withLowerChild {
                logAppSelectParams(result, this)
            }
        }

        private fun logAppSelectParams(result: Unit, logContext: LogContext) {
            logContext.logMessage("Returning" + ": " + result)
        }

        private fun logAppSelectReturn(result: Unit, logContext: LogContext) {
            logContext.logMessage("Returning" + ": " + result)
        }

        private fun traceImportCardConfirm(operation: Boolean, logContext: LogContext) {
            logContext.withLowerChild {
                logConfirmParams(operation, this)
            }
        }

        private fun traceConfirmCardReturn(result: Unit, logContext: LogContext) {
            logContext.withLowerChild {
                logReturnValue(result, this)
            }
        }
        private fun logReturnValue(result: Unit, logContext: LogContext) {
            logContext.logMessage("Returning" + ": " + result)
        }

        private fun logConfirmParams(operation: Boolean, logContext: LogContext) {
            logContext.logMessage("operation" + ": " + operation)
        }
        private fun traceImportPin(option: Int, pin: ByteArray?, logContext: LogContext) {
            logContext.withLowerChild {
                logPinParams(option, pin, this)
            }
        }
        private fun traceImportPinReturn(result: Unit, logContext: LogContext) {
            logContext.withLowerChild {
                logPinReturn(result, this)
            }
        }
        private fun logPinReturn(result: Unit, logContext: LogContext) {
            logContext.logMessage("Returning" + ": " + result)
        }

        private fun logPinParams(option: Int, pin: ByteArray?, logContext: LogContext) {
            logContext.logMessage("option" + ": " + option)
            // A ByteArray's string form is its type and identity hash, so this line does not log
            // the PIN bytes themselves.
            logContext.logMessage("pin" + ": " + pin)
        }

        private fun traceStartEmv(transType: Int, intent: Map<String, Any>, listener: EmvListener, logContext: LogContext) {
            logContext.withLowerChild {
                logStartEmvParams(transType, intent, listener, this)
            }
        }

        private fun traceStartEmvReturn(result: Unit, logContext: LogContext) {
            logContext.withLowerChild {
                logStartEmvReturn(result, this)
            }
        }

        private fun traceProcActAnaly(aacFlag: Byte, logContext: LogContext) {
            logContext.withLowerChild {
                logAacFlag(aacFlag, this)
            }
        }

        private fun traceProcActReturn(result: Unit, logContext: LogContext) {
            logContext.withLowerChild {
                logProcActReturn(result, this)
            }
        }

        private fun logProcActReturn(result: Unit, logContext: LogContext) {
            logContext.logMessage("Returning: " + result)
        }

        private fun logStartEmvReturn(result: Unit, logContext: LogContext) {
            logContext.logMessage("Returning" + ": " + result)
        }

        private fun logAacFlag(aacFlag: Byte, logContext: LogContext) {
            logContext.logMessage("aacFlag" + ": " + aacFlag)
        }

        private fun logStartEmvParams(
            transType: Int,
            intent: Map<String, Any>,
            listener: EmvListener,
            logContext: LogContext
        ) {
            logContext.logMessage("transType" + ": " + transType)
            logContext.logMessage("intent" + ": " + intent)
            logContext.logMessage("listener" + ": " + listener)
        }

        private fun traceGetAppTlv(value: String?, logContext: LogContext) {
            logContext.withLowerChild {
                logAppTlvReturn(value, this)
            }
        }
        private fun traceGetAppTlvStart(tagList: Array<String?>, logContext: LogContext) {
            logContext.withLowerChild {
                logTagListParams(tagList, this)
            }
        }

        private fun logTagListParams(tagList: Array<String?>, logContext: LogContext) {
            // As with `pin`, concatenating an array logs its identity rather than its elements.
            logContext.logMessage("tagList" + ": " + tagList)
        }

        private fun traceGetEmvData(tagName: String, logContext: LogContext) {
            logContext.withLowerChild {
                logTagNameParams(tagName, this)
            }
        }

        private fun traceGetEmvDataReturn(value: String?, logContext: LogContext) {
            logContext.withLowerChild {
                logEmvDataReturn(value, this)
            }
        }

        private fun logEmvDataReturn(value: String?, logContext: LogContext) {
            // Unlike the parameter logs, which use logMessage with a concatenated string, returned
            // strings go through logValue, which receives the nullable value as a separate
            // argument.
            logContext.logValue("Returning", value)
        }
        private fun logAppTlvReturn(value: String?, logContext: LogContext) {
            logContext.logValue("Returning", value)
        }

        private fun logTagNameParams(tagName: String, logContext: LogContext) {
            logContext.logMessage("tagName" + ": " + tagName)
        }
    }
}
