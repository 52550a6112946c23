/*
 * Connects a Flutter app to a card-payment SDK on Android. One MethodChannel takes commands from
 * Dart, and five EventChannels push data back to Dart through sinks that are stored while Dart
 * listens. Calling init builds a PaymentsConfiguration and initializes SdkInitializer. Calling
 * scan fills the devices map. The start calls create a transaction through TransactionManager,
 * whose listener feeds TransactionStateMachine, which in turn calls onTransactionStateChanged and
 * onDeviceStateChanged. Dart then answers each state with a matching call (setDevice,
 * setDeviceConfig, setEmvApp, confirm, reject or recover), and each of these checks the machine's
 * current state first. All state is held in plain fields, and the Activity is reached through a
 * weak reference for runOnUiThread.
 */
package app.ixvaza

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import app.hardware.ModuleProvider
import app.log.LogEvent
import app.logging.LogLevel
import logger.PaymentsLogger as SdkEventHandler
import app.terminal.Country
import app.terminal.DeviceDescriptor
import app.terminal.ConnectionState
import app.terminal.ErrorCode
import app.terminal.JsonUtils
import app.terminal.SdkVersion
import app.terminal.TransactionStateMapper
import app.selderix.pin.SDKBasicPinKeyboardConfiguration as BasicPinKeyboardConfiguration
import app.selderix.pin.BitmapPrinter
import app.selderix.pin.PinKeyboardConfiguration as Configuration
import app.selderix.pin.PinKeyboardFactory
import app.selderix.pin.PrintCallback
import app.selderix.pin.PrinterError
import app.selderix.pin.SDKSelderixPinTexts as SelderixPinTexts
import device.magicpos.PinManagerFactory
import pos.reader.Device
import pos.reader.SDKReadConfig as DeviceConfig
import pos.reader.ReaderState as DeviceLink
import pos.reader.ReaderModel as DeviceType
import pos.reader.CardReadMode as EntryType
import pos.reader.CardInsertionStatus as InsertionStatus
import app.files.FileWrapper
import app.card.CardBrand
import card.AdditionalCardData
import card.CardType
import cvm.Builder
import cvm.CvmModule
import scanner.Scanner
import sdk.payment.Address
import sdk.payment.Amounts
import sdk.payment.AmountBreakdown
import sdk.payment.SDKAuthenticationToken as AuthToken
import sdk.payment.SDKCurrency as Currency
import sdk.payment.CvmKey
import sdk.payment.Establishment
import sdk.payment.Merchant
import sdk.payment.Money
import sdk.payment.TransactionData
import sdk.payment.TransactionState
import sdk.payment.TransactionType
import sdk.payment.Transaction
import payments.sdk.PluginConfig as ConfigurationModule
import payments.sdk.ReaderConfig as Installer
import payments.sdk.PaymentsConfiguration
import payments.sdk.SdkInitializer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.ZoneOffset
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import transactions.ActiveTransaction
import transactions.TransactionManager
import transactions.TransactionResult
import callbacks.TransactionListener

/**
 * Acts as the Flutter plugin, the handler for every method call, and an ActivityAware component,
 * so one instance owns the channels, the SDK setup, the scanned devices and the single active
 * transaction.
 */
class IxvazaPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Tag attached to every LogEvent this class emits, so Dart can tell plugin messages apart from
     * SDK logger events on the same log stream.
     */
    private val logTag = "IxvazaPlugin"

    /**
     * Assigned in onAttachedToEngine. Any handler that reads it earlier throws
     * UninitializedPropertyAccessException, which onMethodCall reports as an error.
     */
    private lateinit var appContext: Context

    /**
     * The channels are created in onAttachedToEngine, and their handlers are removed on detach or
     * when a different engine binding attaches.
     */
    private var scannerChannel: EventChannel? = null
    private var transactionChannel: EventChannel? = null
    private var deviceChannel: EventChannel? = null
    private var printerChannel: EventChannel? = null
    private var logChannel: EventChannel? = null
    /**
     * Carries every command from Dart, and onMethodCall dispatches each one by name.
     */
    private var methodChannel: MethodChannel? = null

    /**
     * Held weakly so the plugin does not keep the Activity alive. It is null between detach and
     * reattach, and during that time anything posted through runOnUiThread, including log lines
     * and init replies, is silently skipped.
     */
    private var activityRef: WeakReference<Activity>? = null

    /**
     * Kept so that onDetachedFromEngine can ignore a stale binding and initSdk can resolve asset
     * paths through flutterAssets.
     */
    private var flutterBinding: FlutterPlugin.FlutterPluginBinding? = null

    /**
     * Each sink is set when Dart starts listening and cleared on cancel. Any event sent while a
     * sink is null is dropped, with no buffering.
     */
    private var scanSink: EventChannel.EventSink? = null
    private var transactionSink: EventChannel.EventSink? = null
    private var deviceSink: EventChannel.EventSink? = null
    private var printerSink: EventChannel.EventSink? = null
    private var logSink: EventChannel.EventSink? = null

    /**
     * Set by a successful init. The confirm handlers read it with !!, so confirming before init
     * throws, and onMethodCall turns that throw into an error reply.
     */
    private var applicationKey: String? = null
    /**
     * Holds the Dart-supplied id of the current transaction. It is set only after creation
     * succeeds and is read with !! by onTransactionStateChanged.
     */
    private var transactionId: String? = null
    /**
     * Caches the terminal's own serial once getDeviceIdentifier has resolved it for a SmartPos
     * reader.
     */
    private var deviceSerial: String? = null
    /**
     * Chosen from the currency argument of init. Its numeric value sets the decimal scale, and its
     * codes fill every Money and Currency built in setDeviceConfig and in the CVM limits.
     */
    private var currencyConfig: Country? = null
    private var initialized: Boolean = false
    /**
     * The argument map of the last init that succeeded. A later init with an equal map skips the
     * whole rebuild and only re-initializes the SDK.
     */
    private var previousConfig: Map<String, Any>? = null
    /**
     * The built SDK configuration. It is reused by an init with an unchanged map, so it must be
     * non-null whenever previousConfig is.
     */
    private var sdkConfig: PaymentsConfiguration? = null
    /**
     * A non-null value means a transaction is in progress. Most transaction handlers refuse to act
     * while it is null, and startTransaction refuses to act while it is set.
     */
    private var transaction: ActiveTransaction? = null
    /**
     * Created lazily on the first scan and reused by every later scan and stop.
     */
    private var scanner: DeviceScanner? = null
    /**
     * Scanned readers keyed by getDeviceIdentifier. The map is replaced with each scan batch, and
     * setDevice looks readers up in it by the string Dart sends.
     */
    private val devices: MutableMap<String, Device> = mutableMapOf()
    /**
     * Tracks the SDK's transaction and device-link states and reports changes back through the two
     * callbacks, which forward them to the transaction and device sinks.
     */
    private val transactionStateMachine = TransactionStateMachine(
        ::onTransactionStateChanged,
        ::onDeviceStateChanged
    )

    /**
     * Returns null after a detach or when the Activity has been collected, so callers use ?. and
     * skip their UI-thread work in that case.
     */
    private fun getCurrentActivity(): Activity? = activityRef?.get()

    /**
     * Shuts the SDK down and forgets the scanner, devices, currency and previous configuration.
     * Because previousConfig becomes null, the next init rebuilds everything even when it is given
     * the same map.
     */
    private fun clearSdk(call: MethodCall, result: MethodChannel.Result) {
        SdkInitializer.shutdown()
        devices.clear()
        deviceSerial = null
        currencyConfig = null
        initialized = false
        scanner = null
        sdkConfig = null
        previousConfig = null
        clearTransactionState()
        log(LogLevel.Debug, "Cleared Ixvaza SDK")
        result.success(null)
    }

    /**
     * Unlike clearTransactionState, this also aborts the SDK transaction. An abort failure is only
     * logged, and Dart always receives success with the local state cleared.
     */
    private fun clearTransaction(call: MethodCall, result: MethodChannel.Result) {
        transactionStateMachine.reset()
        transactionId = null
        try {
            transaction?.abort()
        } catch (e: Exception) {
            log(LogLevel.Debug, "Error aborting transaction when clearing")
        }
        transaction = null
        log(LogLevel.Debug, "Cleared transaction SDK")
        result.success(null)
    }

    /**
     * Logs the id before clearing it, so the message still names the transaction. It does not
     * abort, so it suits cases where the transaction already ended or was never created.
     */
    private fun clearTransactionState() {
        log(LogLevel.Debug, "Cleared transaction $transactionId")
        transaction = null
        transactionId = null
        transactionStateMachine.reset()
    }

    /**
     * Returns the cached serial when it is non-empty. Otherwise it calls Build.getSerial each time
     * without storing the result, because storing is left to getDeviceIdentifier.
     */
    private fun getDeviceSerial(): String {
        if (deviceSerial.isNullOrEmpty()) {
            return Build.getSerial()
        }
        return deviceSerial ?: "Unknown device serial number"
    }

    /**
     * Builds a VoidTransaction from the JSON string argument and hands it to the pending cancel
     * confirmation. The call is valid only while a transaction exists and the machine is in
     * CancelConfirmationState.
     */
    private fun confirmCancellation(call: MethodCall, result: MethodChannel.Result) {
        if (transaction == null) {
            return result.error(
                ErrorCode.TransactionNotInProgress.toString(),
                "There is no transaction in progress",
                null
            )
        }
        if (transactionStateMachine.state !is TransactionState.ConfirmationState.CancelConfirmationState) {
            return result.error(
                ErrorCode.InvalidTransactionState.toString(),
                "The transaction is not in the ConfirmTransaction.Cancel state",
                null
            )
        }

        // The argument must be a JSON object string. A missing required key throws JSONException,
        // which is an Exception rather than an Error, so it skips the catches below and
        // onMethodCall reports it.
        val args = JSONObject(call.arguments as String)
        val merchant = args.getJSONObject("merchant")
        // This catch sees only the Error that parseEstablishment throws for an unknown
        // merchantType, and turns it into InvalidEstablishmentType.
        val establishment = try {
            parseEstablishment(args.getJSONObject("establishment"))
        } catch (e: Error) {
            return result.error(
                ErrorCode.InvalidEstablishmentType.toString(),
                "The establishment type is not valid",
                null
            )
        }
        // An unknown cardType surfaces as InvalidCardType. A missing card field still falls
        // through to onMethodCall as a JSONException.
        val card = try {
            parseCard(args.getJSONObject("card"))
        } catch (e: Error) {
            return result.error(ErrorCode.InvalidCardType.toString(), "The card type is not valid", null)
        }
        (transactionStateMachine.state as TransactionState.ConfirmationState.CancelConfirmationState).confirm(
            Transaction.VoidTransaction(
                merchant = Merchant(
                    merchant.getString("id"),
                    JsonUtils.getStringOrNull(merchant, "name"),
                    JsonUtils.getStringOrNull(merchant, "fiid"),
                    JsonUtils.getStringOrNull(merchant, "logicalNetwork")
                ),
                establishment = establishment,
                ticketNumber = args.getString("ticketNumber"),
                terminalId = args.getString("terminalId"),
                isFallback = args.getBoolean("fallbackEnabled"),
                refNumber = args.getString("refNumber"),
                additionalCardData = card,
                parentRefNumber = args.getString("parentRefNumber"),
                timeZone = TimeZone.getTimeZone(ZoneOffset.of(args.getString("timeZone"))),
                authToken = AuthToken(args.getString("authToken")),
                applicationKey = applicationKey!!,
                customerReference = JSONObject(mapOf("orderId" to args.getString("orderId"))).toString()
            )
        )

        // Success here means only that the confirmation was handed over. The authorization outcome
        // arrives later as states on the transaction channel.
        result.success(null)
    }

    /**
     * Follows the same checks and parsing as confirmCancellation, but requires
     * RefundConfirmationState and sends a ReversalTransaction that carries parentRefNumber.
     */
    private fun confirmRefund(call: MethodCall, result: MethodChannel.Result) {
        if (transaction == null) {
            return result.error(
                ErrorCode.TransactionNotInProgress.toString(),
                "There is no transaction in progress",
                null
            )
        }
        if (transactionStateMachine.state !is TransactionState.ConfirmationState.RefundConfirmationState) {
            return result.error(
                ErrorCode.InvalidTransactionState.toString(),
                "The transaction is not in the ConfirmTransaction.Refund state",
                null
            )
        }

        // The time zone string goes through ZoneOffset.of, so it must be an offset such as
        // "-03:00" or "Z". Any other form throws DateTimeException, which onMethodCall reports.
        val args = JSONObject(call.arguments as String)
        val merchant = args.getJSONObject("merchant")
        val establishment = try {
            parseEstablishment(args.getJSONObject("establishment"))
        } catch (e: Error) {
            return result.error(
                ErrorCode.InvalidEstablishmentType.toString(),
                "The establishment type is not valid",
                null
            )
        }
        val card = try {
            parseCard(args.getJSONObject("card"))
        } catch (e: Error) {
            return result.error(ErrorCode.InvalidCardType.toString(), "The card type is not valid", null)
        }
        (transactionStateMachine.state as TransactionState.ConfirmationState.RefundConfirmationState).confirm(
            Transaction.ReversalTransaction(
                merchant = Merchant(
                    merchant.getString("id"),
                    JsonUtils.getStringOrNull(merchant, "name"),
                    JsonUtils.getStringOrNull(merchant, "fiid"),
                    JsonUtils.getStringOrNull(merchant, "logicalNetwork")
                ),
                establishment = establishment,
                ticketNumber = args.getString("ticketNumber"),
                terminalId = args.getString("terminalId"),
                isFallback = args.getBoolean("fallbackEnabled"),
                refNumber = args.getString("refNumber"),
                additionalCardData = card,
                timeZone = TimeZone.getTimeZone(ZoneOffset.of(args.getString("timeZone"))),
                parentRefNumber = args.getString("parentRefNumber"),
                authToken = AuthToken(args.getString("authToken")),
                applicationKey = applicationKey!!,
                customerReference = JSONObject(mapOf("orderId" to args.getString("orderId"))).toString()
            )
        )

        result.success(null)
    }

    /**
     * Requires SaleConfirmationState and sends an InstallmentTransaction. The installment count
     * and the paymentPlan description come straight from the arguments.
     */
    private fun confirmSale(call: MethodCall, result: MethodChannel.Result) {
        if (transaction == null) {
            return result.error(
                ErrorCode.TransactionNotInProgress.toString(),
                "There is no transaction in progress",
                null
            )
        }
        if (transactionStateMachine.state !is TransactionState.ConfirmationState.SaleConfirmationState) {
            return result.error(
                ErrorCode.InvalidTransactionState.toString(),
                "The transaction is not in the ConfirmTransaction.Sale state",
                null
            )
        }

        // customerReference is serialized JSON. For example, selectedInstallmentId "3" and orderId
        // "A1" produce {"installmentId":"3","orderId":"A1"}, with key order as JSONObject writes
        // it.
        val args = JSONObject(call.arguments as String)
        val merchant = args.getJSONObject("merchant")
        val establishment = try {
            parseEstablishment(args.getJSONObject("establishment"))
        } catch (e: Error) {
            return result.error(
                ErrorCode.InvalidEstablishmentType.toString(),
                "The establishment type is not valid",
                null
            )
        }
        val card = try {
            parseCard(args.getJSONObject("card"))
        } catch (e: Error) {
            return result.error(ErrorCode.InvalidCardType.toString(), "The card type is not valid", null)
        }
        (transactionStateMachine.state as TransactionState.ConfirmationState.SaleConfirmationState).confirm(
            Transaction.InstallmentTransaction(
                merchant = Merchant(
                    merchant.getString("id"),
                    JsonUtils.getStringOrNull(merchant, "name"),
                    JsonUtils.getStringOrNull(merchant, "fiid"),
                    JsonUtils.getStringOrNull(merchant, "logicalNetwork")
                ),
                establishment = establishment,
                ticketNumber = args.getString("ticketNumber"),
                terminalId = args.getString("terminalId"),
                isFallback = args.getBoolean("fallbackEnabled"),
                refNumber = args.getString("refNumber"),
                additionalCardData = card,
                timeZone = TimeZone.getTimeZone(ZoneOffset.of(args.getString("timeZone"))),
                authToken = AuthToken(args.getString("authToken")),
                installments = args.getInt("installments"),
                description = args.getString("paymentPlan"),
                customerReference = JSONObject(
                    mapOf(
                        "installmentId" to args.getString("selectedInstallmentId"),
                        "orderId" to args.getString("orderId")
                    )
                ).toString(),
                applicationKey = applicationKey!!
            )
        )

        result.success(null)
    }

    /**
     * Gives each reader the key used both in the devices map and in events sent to Dart. A
     * SmartPos reader is keyed by this terminal's serial, which is cached as a side effect, and
     * any other reader is keyed by its name.
     */
    private fun getDeviceIdentifier(device: Device): String {
        return if (device.type == DeviceType.SmartPos) {
            deviceSerial = getDeviceSerial()
            deviceSerial ?: ""
        } else {
            device.name
        }
    }

    /**
     * Returns a JSON array of {app, appName} entries in SDK order. setEmvApp expects the position
     * in this list as its index.
     */
    private fun getEmvApps(call: MethodCall, result: MethodChannel.Result) {
        if (transaction == null) {
            return result.error(
                ErrorCode.TransactionNotInProgress.toString(),
                "There is no transaction in progress",
                null
            )
        }
        if (transactionStateMachine.state !is TransactionState.SelectEmvAppState) {
            return result.error(
                ErrorCode.InvalidTransactionState.toString(),
                "The transaction is not in the SelectEmvApp state",
                null
            )
        }
        result.success(
            JSONArray(
                (transactionStateMachine.state as TransactionState.SelectEmvAppState).availableEmvApps.map {
                    mapOf("app" to it.appId, "appName" to it.appName)
                }
            ).toString()
        )
    }

    /**
     * Reports the version of the installed Selderix device service. longVersionCode exists only from
     * API 28, so older devices fall back to the deprecated int versionCode. If the package is
     * missing, Dart receives null instead of an error.
     */
    private fun getPlatformSdkVersion(call: MethodCall, result: MethodChannel.Result) {
        result.success(try {
            val packageInfo: PackageInfo = appContext.packageManager
                .getPackageInfo("com.selderix.smartpos.deviceservice", 0)
            // versionCode is deprecated, but it is the only version code field available below API
            // 28.
            @Suppress("DEPRECATION")
            SdkVersion(
                packageInfo.versionName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toString()
                else packageInfo.versionCode.toString()
            )
        } catch (e: Exception) {
            log(LogLevel.Error, "Error querying SDK version name: com.selderix.smartpos.deviceservice, ${e.message}")
            // A null here flows through ?.toMap(), so Dart receives null rather than an error.
            null
        }?.toMap())
    }

    /**
     * Reports a fixed version pair instead of querying anything at runtime.
     */
    private fun getSdkVersion(call: MethodCall, result: MethodChannel.Result) {
        result.success(SdkVersion("19.1.10", "19.1.10").toMap())
    }

    /**
     * Below API 26 Build.getSerial does not exist, so the fixed text is returned without touching
     * getDeviceSerial.
     */
    private fun getSerialNumber(call: MethodCall, result: MethodChannel.Result) {
        result.success(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getDeviceSerial()
            else "Unknown device serial number"
        )
    }

    /**
     * Only ReaderInfoState and DeviceState carry a device. Every other link state produces a null
     * identifier in the device event.
     */
    private fun getStateDeviceIdentifier(link: DeviceLink): String? {
        return when (link) {
            is DeviceLink.ReaderInfoState -> getDeviceIdentifier(link.device)
            is DeviceLink.DeviceState -> getDeviceIdentifier(link.device)
            else -> null
        }
    }

    /**
     * Configures and initializes the SDK from the Dart argument map. An unchanged map only
     * re-initializes, and an exception there is taken to mean the SDK is already up. Otherwise
     * everything is rebuilt after permissions are granted, and each reply from that callback is
     * posted to the UI thread.
     */
    private fun initSdk(call: MethodCall, result: MethodChannel.Result) {
        val config = call.arguments as Map<String, Any>
        // Map equality compares entries, so a map rebuilt on the Dart side with the same values
        // still takes this shortcut.
        if (previousConfig == config) {
            log(LogLevel.Debug, "Previous configuration is the same")
            try {
                SdkInitializer.initialize(sdkConfig!!)
                log(LogLevel.Debug, "Initialized SDK")
            } catch (e: Exception) {
                log(LogLevel.Debug, "Already initialized with the same configuration")
                result.success(null)
                return
            }
            result.success(null)
            return
        }
        // All later work runs inside the permission callback, so the reply to Dart is sent
        // asynchronously from there and never from this method directly.
        getCurrentActivity()?.let { activity ->
            Permissions.request(activity) {
                // Set plus returns a new set, so each branch below replaces installers with a
                // larger copy.
                var installers: Set<Installer> = HashSet()
                val smartPos: Map<String, Any?>? = config["smartPos"] as? Map<String, Any?>
                val configBuilder = Configuration.Builder()
                smartPos?.get("randomKeyboard")?.let {
                    configBuilder.addExtra("randomKeyboard", it)
                }
                smartPos?.get("keyboardSound")?.let {
                    configBuilder.addExtra("sound", it)
                    configBuilder.addExtra("isPinSound", it)
                }
                // Only a smartPos map adds the PIN keyboard installer. keyboardSound is copied to
                // both the "sound" and "isPinSound" extras.
                if (smartPos != null) {
                    val pinInstaller = Configuration.Builder()
                    smartPos["randomKeyboard"]?.let {
                        pinInstaller.addExtra("randomKeyboard", it)
                    }
                    smartPos["keyboardSound"]?.let {
                        pinInstaller.addExtra("sound", it)
                        pinInstaller.addExtra("isPinSound", it)
                    }
                    // The country picks which bundled reader config JSON is loaded. Any value
                    // other than chile or mexico sends an InvalidCountry error and returns from
                    // the whole callback, so no SDK setup follows.
                    var configFileName: String?
                    configFileName = when (smartPos["country"]) {
                        "chile" -> "selderix_i9100_reader_config_chile_fudo_zero_cvm.json"
                        "mexico" -> "selderix_i9100_reader_config_mexico_fudo_zero_cvm.json"
                        else -> {
                            getCurrentActivity()?.runOnUiThread {
                                result.error(
                                    ErrorCode.InvalidCountry.toString(),
                                    "The country is not valid",
                                    null
                                )
                            }
                            return@request
                        }
                    }

                    // The asset is looked up in the package named "fudo_ixvaza", so the JSON
                    // files must ship under that package's assets/ folder.
                    val configFilePath = flutterBinding!!.flutterAssets
                        .getAssetFilePathByName("assets/$configFileName", "fudo_ixvaza")
                    // Wraps the resolved asset path so the keyboard factory can read the reader
                    // config from the APK assets.
                    val installer = FileWrapper.AssetResource(appContext, configFilePath)
                    log(LogLevel.Debug, "Using SelderixInstaller")
                    // The six Spanish labels, seven sizes and seven colors are passed by position.
                    // What each position means is decided by BasicPinKeyboardConfiguration, so
                    // reordering them changes the keyboard layout.
                    installers = installers + PinKeyboardFactory.createPinKeyboard(
                        installer,
                        pinInstaller.build(
                            BasicPinKeyboardConfiguration(
                                SelderixPinTexts(
                                    "Teclado de seguridad",
                                    "Ingresa tu PIN",
                                    "N\u00famero de intentos restantes:",
                                    "\u2713\nCONFIRMAR",
                                    "x\nCANCELAR",
                                    "<\nBORRAR"
                                ),
                                listOf<Short>(24, 20, 24, 24, 16, 16, 16), // Sizes
                                backgroundColor = listOf(
                                    -13158065,
                                    -65281,
                                    -256,
                                    -65536,
                                    -1096115,
                                    -3232509,
                                    -13062509
                                )
                            )
                        )
                    )
                    // Set only on the smartPos path; qPos or albeLor alone do not flip it.
                    initialized = true
                }
                // A missing or non-boolean flag counts as false, so installers may end up empty
                // when none of smartPos, qPos or albeLor is given.
                val qPos = config["qPos"] as? Boolean
                // The flag is cast with as?, so a string such as "true" counts as false, and only
                // a real Boolean true adds the installer.
                if (qPos ?: false) {
                    log(LogLevel.Debug, "Using QposInstaller")
                    installers = installers + ModuleProvider.createModuleRoot()
                }
                val albeLor = config["albeLor"] as? Boolean
                if (albeLor ?: false) {
                    log(LogLevel.Debug, "Using AlbelorInstaller")
                    installers = installers + PinManagerFactory.createPinManager()
                }
                // The currency is checked after the installers are built. An unknown code replies
                // InvalidCurrency and returns from the callback, which leaves sdkConfig and
                // previousConfig unchanged.
                currencyConfig = when (config["currency"]) {
                    "CLP" -> Country.chile()
                    "MXN" -> Country.mexico()
                    else -> {
                        getCurrentActivity()!!.runOnUiThread {
                            result.error(
                                ErrorCode.InvalidCurrency.toString(),
                                "The currency is not valid",
                                null
                            )
                        }
                        return@request
                    }
                }
                // The CVM module is always added. Without binCvmMap it is created from an empty
                // builder.
                val configModules = HashSet<ConfigurationModule>()
                val cvmBuilder = Builder()
                // Each key must be a String and each value a decimal string. For example, {"4111":
                // "15000"} maps CvmKey("4111") to 15000 in the configured currency. A non-numeric
                // value throws NumberFormatException inside the callback.
                val binCvmMap = config["binCvmMap"] as Map<*, *>?
                if (binCvmMap != null) {
                    val cvmLimits = HashMap<CvmKey, Money>()
                    for (key in binCvmMap.keys) {
                        cvmLimits[CvmKey(key as String)] = Money(
                            BigDecimal(binCvmMap[key] as String),
                            currencyConfig!!.isoCode,
                            currencyConfig!!.currencyCode,
                            currencyConfig!!.currencyCode
                        )
                    }
                    cvmBuilder.setBinCvmMap(cvmLimits)
                }
                configModules += CvmModule.create(cvmBuilder)
                val configBuilderPc = PaymentsConfiguration.Builder()
                // SDK log events are forwarded to the same log sink as the plugin's own messages,
                // serialized as JSON on the UI thread.
                sdkConfig = configBuilderPc.setLogger(
                    SdkEventHandler { e: LogEvent ->
                        getCurrentActivity()?.runOnUiThread {
                            logSink?.success(
                                JSONObject(e.toMap()).toString()
                            )
                            Unit
                        }
                    }).build(
                    appContext,
                    config["endpoint"] as String,
                    installers,
                    configModules
                )
                // The key is stored before initialization, so a failed init still leaves it set.
                applicationKey = config["applicationKey"] as String
                // A first failure is treated as a leftover SDK instance: it is shut down and
                // initialization is tried once more. Only a second failure replies with an error.
                try {
                    SdkInitializer.initialize(sdkConfig!!)
                } catch (e: Exception) {
                    try {
                        SdkInitializer.shutdown()
                        SdkInitializer.initialize(sdkConfig!!)
                    } catch (e: Exception) {
                        log(LogLevel.Error, "Error initializing Ixvaza SDK after releasing...")
                        getCurrentActivity()?.runOnUiThread {
                            result.error(
                                ErrorCode.Unknown.toString(),
                                "Error initializing Ixvaza SDK",
                                e
                            )
                        }
                        return@request
                    }
                }
                log(LogLevel.Debug, "Initialized Ixvaza with installers: ${sdkConfig!!.readerInstallers}")
                // Recorded only after success, so a failed init is rebuilt in full on the next
                // call with the same map.
                previousConfig = config
                getCurrentActivity()?.runOnUiThread { result.success(null) }
                // Gives the permission callback an explicit Unit result, because the block would
                // otherwise end on the runOnUiThread call.
                Unit
            }
        }
    }

    /**
     * Reports only whether the transaction field is set. It is cleared when the machine reaches a
     * finished state or on an explicit clear.
     */
    private fun isTransactionInProgress(call: MethodCall, result: MethodChannel.Result) {
        result.success(transaction != null)
    }

    /**
     * Treats the request state and the error state as terminal. The listener in startTransaction
     * uses this to release the transaction fields.
     */
    private fun isTransactionFinished(): Boolean {
        return transactionStateMachine.state is TransactionState.TransactionRequestState ||
                transactionStateMachine.state is TransactionState.ErrorState
    }

    /**
     * Wraps a plugin message in a LogEvent and posts its JSON to the log sink. The line is lost
     * when there is no Activity or no listener.
     */
    private fun log(level: LogLevel, message: String) {
        getCurrentActivity()?.runOnUiThread {
            logSink?.success(
                JSONObject(LogEvent(logTag, message, level).toMap()).toString()
            )
            Unit
        }
    }

    /**
     * Maps each known PrinterError to its own ErrorCode. Any value not listed becomes the generic
     * ErrorCode.PrinterError.
     */
    private fun mapPrinterError(error: PrinterError): ErrorCode {
        return when (error) {
            PrinterError.BITMAP_MAX_WIDTH_EXCEEDED -> ErrorCode.PrinterBitmapMaxWidthExceeded
            PrinterError.CONNECTION_ERROR -> ErrorCode.PrinterConnectionError
            PrinterError.UNKNOWN_ERROR -> ErrorCode.PrinterUnknownError
            PrinterError.PAPERENDED_ERROR -> ErrorCode.PrinterNoPaper
            PrinterError.HARDERR_ERROR -> ErrorCode.PrinterHardwareError
            PrinterError.OVERHEAT_ERROR -> ErrorCode.PrinterOverheat
            PrinterError.BUFOVERFLOW_ERROR -> ErrorCode.PrinterBufferOverflow
            PrinterError.LOWVOL_ERROR -> ErrorCode.PrinterLowVoltage
            PrinterError.PAPERENDING_ERROR -> ErrorCode.PrinterLowOnPaper
            PrinterError.MOTORERR_ERROR -> ErrorCode.PrinterMotorError
            PrinterError.PAPERJAM_ERROR -> ErrorCode.PrinterPaperJam
            PrinterError.BUSY_ERROR -> ErrorCode.PrinterBusy
            PrinterError.LOWTEMP_ERROR -> ErrorCode.PrinterLowTemp
            else -> ErrorCode.PrinterError
        }
    }

    /**
     * brand and cardType are required and cvv is optional. A cardType other than credit or debit
     * throws Error, which the confirm handlers turn into InvalidCardType.
     */
    private fun parseCard(card: JSONObject): AdditionalCardData {
        return AdditionalCardData(
            CardBrand(card.getString("brand")),
            when (card.getString("cardType")) {
                "credit" -> CardType.CREDIT
                "debit" -> CardType.DEBIT
                else -> throw Error("Card Type is not valid: ${card.getString("cardType")}")
            },
            JsonUtils.getStringOrNull(card, "cvv")
        )
    }

    /**
     * address is optional, but when it is present, city, countryCode, zipCode and state are
     * required. intermediary is parsed recursively, so an intermediary may nest another
     * intermediary.
     */
    private fun parseEstablishment(json: JSONObject): Establishment {
        val establishmentAddress = json.optJSONObject("address")
        // An unknown merchantType throws Error rather than JSONException, so the confirm handlers
        // can report it as InvalidEstablishmentType.
        val merchantType = when (json.getString("merchantType")) {
            "endMerchant" -> Establishment.EstablishmentType.EndMerchant
            "intermediary" -> Establishment.EstablishmentType.Intermediary
            else -> throw Error("Merchant Type is not valid: ${json.getString("merchantType")}")
        }
        val intermediary = json.optJSONObject("intermediary")
        val legalName = json.getString("legalName")
        return Establishment(
            establishmentAddress?.let {
                Address(
                    JsonUtils.getStringOrNull(it, "addressLine1"),
                    JsonUtils.getStringOrNull(it, "addressLine2"),
                    it.getString("city"),
                    it.getString("countryCode"),
                    it.getString("zipCode"),
                    it.getString("state")
                )
            },
            JsonUtils.getStringOrNull(json, "businessCategoryCode"),
            JsonUtils.getStringOrNull(json, "docNumber"),
            JsonUtils.getStringOrNull(json, "docType"),
            JsonUtils.getStringOrNull(json, "email"),
            legalName,
            JsonUtils.getStringOrNull(json, "phoneNumber"),
            JsonUtils.getStringOrNull(json, "tradeName"),
            merchantType,
            intermediary?.let { parseEstablishment(it) }
        )
    }

    /**
     * The argument is an encoded image as raw bytes. The decoded bitmap is recycled exactly once,
     * either in onPrintResult or in the catch when print throws synchronously.
     */
    private fun print(call: MethodCall, result: MethodChannel.Result) {
        val printer = BitmapPrinter(appContext)
        val image = call.arguments as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
        try {
            printer.print(bitmap, object : PrintCallback {
                override fun onError(error: PrinterError) = onPrintResult(bitmap, result, error)
                override fun onSuccess() = onPrintResult(bitmap, result, null)
            })
        } catch (e: Exception) {
            bitmap.recycle()
            result.error(ErrorCode.PrinterUnknownError.toString(), e.message, null)
        }
    }

    /**
     * Recycles the bitmap before replying, so the reply to Dart follows the release of the printed
     * image. Success is sent as true, and a failure is sent as the mapped ErrorCode name with no
     * message.
     */
    private fun onPrintResult(
        bitmap: Bitmap,
        result: MethodChannel.Result,
        printerError: PrinterError?
    ) {
        bitmap.recycle()
        if (printerError != null) {
            result.error(mapPrinterError(printerError).toString(), null, null)
        } else {
            result.success(true)
        }
    }

    /**
     * Valid only while the machine is in RecoverableErrorState. The recovered flow then continues
     * through new state events.
     */
    private fun recoverTransaction(call: MethodCall, result: MethodChannel.Result) {
        if (transaction == null) {
            return result.error(
                ErrorCode.TransactionNotInProgress.toString(),
                "There is no transaction in progress",
                null
            )
        }
        if (transactionStateMachine.state !is TransactionState.RecoverableErrorState) {
            return result.error(
                ErrorCode.InvalidTransactionState.toString(),
                "The transaction is not in the RecoverableError state",
                null
            )
        }
        (transactionStateMachine.state as TransactionState.RecoverableErrorState).recover()
        result.success(null)
    }

    /**
     * Accepts any ConfirmationState and calls reject on whichever of the three subtypes is
     * current.
     */
    private fun rejectTransaction(call: MethodCall, result: MethodChannel.Result) {
        if (transaction == null) {
            return result.error(
                ErrorCode.TransactionNotInProgress.toString(),
                "There is no transaction in progress",
                null
            )
        }
        if (transactionStateMachine.state !is TransactionState.ConfirmationState) {
            return result.error(
                ErrorCode.InvalidTransactionState.toString(),
                "The transaction is not in the ConfirmTransaction state",
                null
            )
        }
        if (transactionStateMachine.state is TransactionState.ConfirmationState.SaleConfirmationState) {
            (transactionStateMachine.state as TransactionState.ConfirmationState.SaleConfirmationState).reject()
        } else if (transactionStateMachine.state is TransactionState.ConfirmationState.RefundConfirmationState) {
            (transactionStateMachine.state as TransactionState.ConfirmationState.RefundConfirmationState).reject()
        } else if (transactionStateMachine.state is TransactionState.ConfirmationState.CancelConfirmationState) {
            (transactionStateMachine.state as TransactionState.ConfirmationState.CancelConfirmationState).reject()
        }
        result.success(null)
    }

    /**
     * Builds the scanner once with the three callbacks and starts it on every call.
     */
    private fun startScanner() {
        scanner ?: run {
            log(LogLevel.Info, "Creating scanner")
            scanner = DeviceScanner(
                ::onDevicesScanned,
                ::onScanError,
                ::onScanFinished
            )
        }
        scanner!!.start()
    }

    /**
     * Replies immediately. Found devices arrive later on the scan channel through
     * onDevicesScanned.
     */
    private fun scan(call: MethodCall, result: MethodChannel.Result) {
        startScanner()
        result.success(null)
    }

    /**
     * With no transaction, this only logs and replies success. An abort exception is rethrown, so
     * onMethodCall sends the error and the transaction field stays set until a finished state
     * clears it.
     */
    private fun abortTransaction(call: MethodCall, result: MethodChannel.Result) {
        if (transaction != null) {
            log(LogLevel.Debug, "aborting current transaction")
            try {
                log(LogLevel.Debug, "called abort")
                transaction!!.abort()
                log(LogLevel.Debug, "returned abort")
            } catch (e: Exception) {
                log(LogLevel.Debug, "failed abort, clearing transaction")
                throw e
            }
        } else {
            log(LogLevel.Debug, "Nothing to abort: no transaction in progress")
        }
        result.success(null)
    }

    /**
     * The argument is a device identifier string produced by getDeviceIdentifier, and it must be
     * present in the latest scan batch.
     */
    private fun setDevice(call: MethodCall, result: MethodChannel.Result) {
        if (transactionStateMachine.state !is TransactionState.DeviceRequiredState) {
            return result.error(
                ErrorCode.InvalidTransactionState.toString(),
                "The transaction is not in the DeviceRequired state",
                null
            )
        }
        if (devices[call.arguments] == null) {
            return result.error(
                ErrorCode.DeviceNotFound.toString(),
                "The device \"${call.arguments as String}\" was not found in the list of scanned devices",
                null
            )
        }
        (transactionStateMachine.state as TransactionState.DeviceRequiredState).provideDevice(
            devices[call.arguments]!!
        )
        result.success(null)
    }

    /**
     * Builds the reader configuration from JSON: entry types, insertion status, timeout and
     * amounts. It passes the configuration to the machine while the machine is in
     * ProvideConfigState.
     */
    private fun setDeviceConfig(call: MethodCall, result: MethodChannel.Result) {
        if (transaction == null) {
            return result.error(
                ErrorCode.TransactionNotInProgress.toString(),
                "There is no transaction in progress",
                null
            )
        }
        if (transactionStateMachine.state !is TransactionState.ProvideConfigState) {
            return result.error(
                ErrorCode.InvalidTransactionState.toString(),
                "The transaction is not in the ReadConfigRequired state",
                null
            )
        }
        val args = JSONObject(call.arguments as String)
        var support = setOf<EntryType>()
        // Unknown entry type strings are ignored. An empty list therefore produces an empty
        // support set rather than an error.
        val nfcMedia = JsonUtils.toList(args.getJSONArray("entryTypes"))

        if (nfcMedia.contains("swipe")) {
            support = support + EntryType.Swipe
        }
        if (nfcMedia.contains("contactless")) {
            support = support + EntryType.Nfc
        }
        if (nfcMedia.contains("chip")) {
            support = support + EntryType.Chip
        }

        // A missing or unrecognized insertionStatus falls back to Any.
        val insert = when (JsonUtils.getStringOrNull(args, "insertionStatus")) {
            "inserted" -> InsertionStatus.Inserted
            "notInserted" -> InsertionStatus.NotInserted
            else -> InsertionStatus.Any
        }

        // The scale is taken from currencyConfig.numeric. For example, with a scale of 2,
        // itemsAmount "10.005" and tipsAmount "1" become 10.01 and 1.00 with HALF_UP. With a scale
        // of 0, "1500.6" becomes 1501.
        val lvBase = currencyConfig!!.numeric
        val tipsAmount = BigDecimal(args.getString("tipsAmount"))
            .setScale(lvBase, RoundingMode.HALF_UP)
        val itemsAmount = BigDecimal(args.getString("itemsAmount"))
            .setScale(lvBase, RoundingMode.HALF_UP)
        val taxAmount = BigDecimal(args.getString("taxAmount"))
            .setScale(lvBase, RoundingMode.HALF_UP)
        // A scale of 0 selects exponent ZERO, and any other scale selects TWO.
        val lvCurrency = Currency(
            currencyConfig!!.isoCode,
            currencyConfig!!.currencyCode,
            currencyConfig!!.currencyCode,
            if (lvBase == 0) Currency.CurrencyExponent.ZERO else Currency.CurrencyExponent.TWO
        )
        (transactionStateMachine.state as TransactionState.ProvideConfigState).provideConfig(
            DeviceConfig(
                args.getLong("timeoutMillis"), // timeoutMillis
                support,
                insert,
                Amounts(
                    Money(itemsAmount.add(tipsAmount), lvCurrency), // totalAmount
                    AmountBreakdown.TotalAmount(Money(taxAmount, lvCurrency)), // taxAmount
                    Money(tipsAmount, lvCurrency) // tipsAmount
                )
            )
        )
        result.success(null)
    }

    /**
     * Selects the EMV app at the given index of availableEmvApps, which is the same order
     * getEmvApps returned. An index out of range throws IndexOutOfBoundsException, which
     * onMethodCall reports.
     */
    private fun setEmvApp(call: MethodCall, result: MethodChannel.Result) {
        if (transaction == null) {
            return result.error(
                ErrorCode.TransactionNotInProgress.toString(),
                "There is no transaction in progress",
                null
            )
        }
        if (transactionStateMachine.state !is TransactionState.SelectEmvAppState) {
            return result.error(
                ErrorCode.InvalidTransactionState.toString(),
                "The transaction is not in the SelectEmvApp state",
                null
            )
        }

        val option = JSONObject(call.arguments as String)
        (transactionStateMachine.state as TransactionState.SelectEmvAppState).selectEmvApp(
            (
                    transactionStateMachine.state as TransactionState.SelectEmvAppState
                    ).availableEmvApps[option.getInt("index")]
        )

        result.success(null)
    }

    /**
     * Each start wrapper only logs and fixes the TransactionType passed to startTransaction.
     */
    private fun startCancellation(call: MethodCall, result: MethodChannel.Result) {
        log(LogLevel.Info, "startCancellation")
        startTransaction(TransactionType.Cancel, call, result)
    }

    private fun startRefund(call: MethodCall, result: MethodChannel.Result) {
        log(LogLevel.Info, "startRefund")
        startTransaction(TransactionType.Refund, call, result)
    }

    private fun startSale(call: MethodCall, result: MethodChannel.Result) {
        log(LogLevel.Info, "startSale")
        startTransaction(TransactionType.Sale, call, result)
    }

    /**
     * Allows one transaction at a time. The Dart reply is sent from onTransactionCreated, not
     * here, so it arrives asynchronously after the SDK answers.
     */
    private fun startTransaction(
        transactionType: TransactionType,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        log(LogLevel.Info, "createTransactionIntent")
        if (transaction != null) {
            return result.error(
                ErrorCode.TransactionInProgress.toString(),
                "There is a transaction in progress",
                null
            )
        }

        // This local id shadows the field, so the listener must use this@IxvazaPlugin to store it
        // on success.
        val transactionId = call.arguments as String
        TransactionManager.createTransaction(
            TransactionData(
                transactionType
            ),
            object : TransactionListener {
                // Device link changes for this transaction are routed into the state machine,
                // which reports them through onDeviceStateChanged.
                override fun onDeviceLinkChanged(state: DeviceLink) {
                    transactionStateMachine.onState(state)
                }

                override fun onTransactionCreated(transaction: TransactionResult) {
                    when (transaction) {
                        is TransactionResult.Success -> {
                            log(LogLevel.Debug, "Created transaction $transactionId")
                            // The id is stored before start, so any state emitted from start finds
                            // transactionId already set, since onTransactionStateChanged reads it
                            // with !!.
                            this@IxvazaPlugin.transactionId = transactionId
                            transactionStateMachine.start(transactionId)
                            this@IxvazaPlugin.transaction = transaction.transaction
                            result.success(null)
                        }

                        is TransactionResult.Failure -> {
                            log(
                                LogLevel.Error,
                                "Error creating transaction: ${transaction.message}"
                            )
                            // A failed creation resets the machine and fields, so a new start is
                            // accepted right away.
                            clearTransactionState()
                            result.error(
                                ErrorCode.TransactionCreationError.toString(),
                                "Error creating transaction: ${transaction.message}",
                                null
                            )
                        }
                    }
                }

                override fun onStateChanged(state: TransactionState) {
                    // Every state is tagged with the id captured when this transaction was
                    // started.
                    transactionStateMachine.update(transactionId, state)
                    // A finished transaction releases the plugin's transaction state
                    if (isTransactionFinished()) {
                        clearTransactionState()
                    }
                }
            }
        )
    }

    /**
     * Does nothing except log when no scan has ever run.
     */
    private fun stopScanner() {
        scanner?.stop()
        log(LogLevel.Info, "Stop Scan")
    }

    private fun stopScan(call: MethodCall, result: MethodChannel.Result) {
        stopScanner()
        result.success(null)
    }

    /**
     * A null state is passed on as a null event. Any other state is mapped together with the
     * current transactionId and sent as a JSON string.
     */
    private fun onTransactionStateChanged(transactionState: TransactionState?) {
        log(LogLevel.Info, "Transaction state changed: $transactionState")
        if (transactionState != null) {
            transactionSink?.success(
                JSONObject(
                    TransactionStateMapper.toMap(
                        transactionId!!,
                        transactionState
                    )
                ).toString()
            )
        } else {
            transactionSink?.success(null)
        }
    }

    /**
     * The identifier is null for link states that carry no device, and ConnectionState.stateToMap
     * receives that null as it is.
     */
    private fun onDeviceStateChanged(link: DeviceLink) {
        log(LogLevel.Info, "Device state changed: $link")
        deviceSink?.success(
            JSONObject(
                ConnectionState.stateToMap(
                    getStateDeviceIdentifier(
                        link
                    ), link
                )
            ).toString()
        )
    }

    /**
     * Each batch replaces the whole map. If two devices share an identifier, the later one wins in
     * the map, but both still appear in the list sent to Dart.
     */
    private fun onDevicesScanned(devices: MutableList<Device>) {
        this.devices.clear()
        devices.forEach {
            this.devices[getDeviceIdentifier(it)] = it
        }
        scanSink?.success(
            JSONArray(
                devices.map {
                    DeviceDescriptor.fromSdkDevice(
                        it, getDeviceIdentifier(it)
                    ).toMap()
                }
            ).toString()
        )
    }

    /**
     * Bluetooth and location errors get specific codes, and every other scan error becomes
     * Unknown. The error goes to the scan sink, not to a method reply.
     */
    private fun onScanError(error: Scanner.ScanError, message: String?) {
        log(LogLevel.Error, "Error scanning: $error - $message")
        scanSink?.error(
            when (error) {
                Scanner.ScanError.BluetoothOff -> ErrorCode.BlueToothIsOff.toString()
                Scanner.ScanError.LocationOff -> ErrorCode.LocationOff.toString()
                Scanner.ScanError.BluetoothNotAvailable -> ErrorCode.BlueToothNotAvailable.toString()
                else -> ErrorCode.Unknown.toString()
            },
            message, null
        )
    }

    private fun onScanFinished() {
        log(LogLevel.Debug, "Finish Scan")
    }

    /**
     * Activity-dependent work can run only after this point, because log and init replies go
     * through runOnUiThread.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        log(LogLevel.Debug, "onAttachedToActivity")
        activityRef = WeakReference(binding.activity)
    }

    /**
     * When a different binding arrives, handlers from the old channels are removed before new
     * channels replace them, so the old ones no longer deliver calls to this instance. The channel
     * names must match the Dart side exactly.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        if (flutterBinding != flutterPluginBinding) {
            scannerChannel?.setStreamHandler(null)
            transactionChannel?.setStreamHandler(null)
            deviceChannel?.setStreamHandler(null)
            printerChannel?.setStreamHandler(null)
            logChannel?.setStreamHandler(null)
            methodChannel?.setMethodCallHandler(null)
        }
        flutterBinding = flutterPluginBinding
        appContext = flutterPluginBinding.applicationContext
        scannerChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "com.dalraria.fudo.ixvaza.scanner"
        )
        // Each stream handler only stores or clears its sink. Events produced while Dart is not
        // listening are therefore dropped.
        scannerChannel!!.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(o: Any?) {
                scanSink = null
            }

            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                scanSink = eventSink
            }
        })
        transactionChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "com.dalraria.fudo.ixvaza.transaction"
        )
        transactionChannel!!.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(o: Any?) {
                transactionSink = null
            }

            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                transactionSink = eventSink
            }
        })
        deviceChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "com.dalraria.fudo.ixvaza.device"
        )
        deviceChannel!!.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(o: Any?) {
                deviceSink = null
            }

            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                deviceSink = eventSink
            }
        })
        printerChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "com.dalraria.fudo.ixvaza.printer"
        )
        printerChannel!!.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(o: Any?) {
                printerSink = null
            }

            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                printerSink = eventSink
            }
        })
        logChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "com.dalraria.fudo.ixvaza.log"
        )
        logChannel!!.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(o: Any?) {
                logSink = null
            }

            override fun onListen(o: Any?, eventSink: EventChannel.EventSink?) {
                logSink = eventSink
            }
        })

        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.dalraria.fudo.ixvaza")
        methodChannel!!.setMethodCallHandler(this)
    }

    /**
     * Clearing the reference makes later runOnUiThread calls no-ops until
     * onReattachedToActivityForConfigChanges or onAttachedToActivity sets it again.
     */
    override fun onDetachedFromActivity() {
        activityRef?.clear()
        activityRef = null
        log(LogLevel.Debug, "onDetachedFromActivity")
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityRef?.clear()
        activityRef = null
        log(LogLevel.Debug, "onDetachedFromActivityForConfigChanges")
    }

    /**
     * A detach for a binding other than the current one is ignored, so a late detach from a
     * replaced engine does not tear down the live channels.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (binding != flutterBinding) {
            return
        }
        scannerChannel?.setStreamHandler(null)
        transactionChannel?.setStreamHandler(null)
        deviceChannel?.setStreamHandler(null)
        printerChannel?.setStreamHandler(null)
        logChannel?.setStreamHandler(null)
        methodChannel?.setMethodCallHandler(null)
        flutterBinding = null
    }

    /**
     * Dispatches each Dart method name to its handler. Only exceptions thrown before a handler
     * returns reach the catch, which replies with a code naming the method; errors inside later
     * callbacks do not reach it.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        log(LogLevel.Debug, "Called method ${call.method}")
        try {
            when (call.method) {
                "abortTransaction" -> abortTransaction(call, result)
                "clearInit" -> clearSdk(call, result)
                "clearTransaction" -> clearTransaction(call, result)
                "confirmCancellation" -> confirmCancellation(call, result)
                "confirmRefund" -> confirmRefund(call, result)
                "confirmSale" -> confirmSale(call, result)
                "getEmvApps" -> getEmvApps(call, result)
                "getPlatformSDKVersion" -> getPlatformSdkVersion(call, result)
                "getSDKVersion" -> getSdkVersion(call, result) // hardcoded response
                "getSerialNumber" -> getSerialNumber(call, result)
                "init" -> initSdk(call, result)
                "isTransactionInProgress" -> isTransactionInProgress(call, result)
                "print" -> print(call, result)
                "rejectTransaction" -> rejectTransaction(call, result)
                "recoverTransaction" -> recoverTransaction(call, result)
                "scan" -> scan(call, result)
                "setDevice" -> setDevice(call, result)
                "setDeviceConfig" -> setDeviceConfig(call, result)
                "setEmvApp" -> setEmvApp(call, result)
                "startCancellation" -> startCancellation(call, result)
                "startRefund" -> startRefund(call, result)
                "startSale" -> startSale(call, result)
                "stopScan" -> stopScan(call, result)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            log(LogLevel.Error, "Error calling method ${call.method}\n$e")
            result.error("Error calling method ${call.method}", e.message, e)
        }
    }

    /**
     * Restores the Activity after a configuration change, so UI-thread replies and log forwarding
     * resume.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityRef = WeakReference(binding.activity)
        log(LogLevel.Debug, "onReattachedToActivityForConfigChanges")
    }
}
