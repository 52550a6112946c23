/*
 * Builds the Koin module that wires the transaction network stack. Two header interceptors, the
 * configuration's own interceptors and an optional logging interceptor go into one
 * InterceptorProvider. A validator, endpoint factory and URL provider supply the endpoint, and a
 * response handler feeds the response adapter factory. Gson adapter registrations are declared,
 * mostly one per model type, through gsonAdapterApplier, and two of them let other BaseSerializer
 * definitions in the container take over. All of these meet in the single ServiceGenerator
 * definition, which resolves them once when first requested; nothing here runs until a consumer
 * asks the container.
 */
package com.ixvaza.payments.transaction.core.koinDI

import app.config4.AuthHeaderTokenListener
import app.config4.ConfigProvider
import app.config4.UrlEndpointProvider
import app.endpoint.EndpointFactory
import app.endpoint.UrlValidator
import app.endpoint.Validator
import app.di3.declareFactory as gsonAdapterApplier
import app.logging.LogContextFactory
import app.network.AuthHeaderInterceptor
import app.network.NetworkErrorHandler
import app.network.ServiceGenerator
import app.network.ServiceGeneratorFactory
import app.network2.EndpointProvider
import app.network2.InterceptorProvider
import app.network.response.ResponseAdapterFactory
import app.network.response.ResponseHandler
import app.serialization.ApiErrorDeserializer
import app.serialization.AmountSerializer
import app.serialization.ApplicationRefSerializer
import app.serialization.AuthMethodSerializer
import app.serialization.AuthorizationResponseDeserializer
import app.serialization.BaseSerializer
import app.serialization.CardCodeSerializer
import app.serialization.CodeMessageDeserializer
import app.serialization.DeviceSerializer
import app.serialization.InstallmentsSerializer
import app.serialization.PosDeviceTypeSerializer
import app.serialization.ReversalSerializer
import app.serialization.SensitiveDataItemSerializer
import app.serialization.SensitiveDataSchemeSerializer
import app.serialization.TaxItemSerializer
import app.serialization.TaxesSerializer
import app.serialization.TerminalCapabilitySerializer
import app.serialization.TerminalTypeSerializer
import app.serialization.TransactionRequestSerializer
import app.serialization.gson.AddressDeserializer
import app.serialization.gson.AddressSerializer
import app.serialization.gson.LegalEntityDeserializer
import app.serialization.gson.LegalEntitySerializer
import app.serialization.gson.MerchantDeserializer
import app.serialization.gson.MerchantSerializer
import com.ixvaza.cps.apiclient.logging.LoggingInterceptor
import com.ixvaza.cps.apiclient.logging.NetworkMessageLogger
import com.ixvaza.cps.utils.api.GsonAdapterRegistration
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import configuration.ApiConfiguration
import configuration.SdkVersionProvider
import sdk.payment.AccountType
import okhttp3.Interceptor
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import payment.gateway.Address
import payment.gateway.Amount
import payment.gateway.CardHolderAuthenticationMethod
import payment.gateway.Confirmation
import payment.gateway.DataScheme
import payment.gateway.DeferredError
import payment.gateway.Device
import payment.gateway.Establishment
import payment.gateway.EndUserInterface
import payment.gateway.GwTransaction
import payment.gateway.GwTransactionResponse
import payment.gateway.Merchant
import payment.gateway.PaymentPlan
import payment.gateway.ProcessError
import payment.gateway.ReaderType
import payment.gateway.Reversal
import payment.gateway.SensitiveDataItem
import payment.gateway.TerminalCapabilities
import payment.transaction.Tax
import payment.transaction.TransactionAmount

/**
 * Holds no state of its own; every helper is private, so createApiModule and the definitions it
 * declares are the only way in.
 */
internal object ServiceGeneratorModule {

    /**
     * Both arguments are captured by the definition lambdas and read only when a definition is
     * first resolved, not when the module is built; singletons then keep whatever they read at
     * that moment.
     */
    fun createApiModule(
        logEnabled: Boolean,
        apiConfiguration: ApiConfiguration
    ): Module = module {
        // Singleton under the AUTH_HEADER_INTERCEPTOR qualifier; the ConfigProvider factory and
        // buildInterceptors both resolve it by that name, so the token listener and the
        // interceptor list share the same instance.
        single<AuthHeaderInterceptor>(named("AUTH_HEADER_INTERCEPTOR")) {
            createAuthorizationHeader()
        }

        // Needs a SdkVersionProvider from the container; the version is read once, when this
        // singleton is created, and the header value stays fixed afterwards.
        single<AuthHeaderInterceptor>(named("ANDROID_SDK_VERSION_HEADER_INTERCEPTOR")) {
            createAndroidSdkVersionHeader(get())
        }

        // Factory, so each resolution builds a new AuthHeaderTokenListener, but every one wraps
        // the one singleton authorization interceptor.
        factory<ConfigProvider> {
            createAuthInterceptor(get(named("AUTH_HEADER_INTERCEPTOR")))
        }

        // Singleton, so all logging shares one logger; it is only requested when logEnabled is
        // true.
        single<NetworkMessageLogger> {
            createNetworkMessageLogger()
        }

        // Built once, so the interceptor list, including whether logging is present, is fixed for
        // the life of the container.
        single<InterceptorProvider> {
            buildInterceptors(apiConfiguration, logEnabled)
        }

        // Resolving this also resolves an EndpointFactory, which resolves a Validator, so one
        // request builds a UrlValidator, wraps it in an EndpointFactory and passes that with the
        // configured endpoint to UrlEndpointProvider.
        factory<EndpointProvider> {
            createHttpClientProvider(apiConfiguration, get())
        }

        factory<ResponseHandler> {
            createUnexpectedErrorHandler()
        }

        // Factory: each EndpointFactory resolution gets a new UrlValidator.
        factory<Validator> {
            createDefaultStatusProvider()
        }

        factory<EndpointFactory> {
            createStatusProviderWrapper(get())
        }

        // Resolves the ResponseHandler factory above, so each ResponseAdapterFactory gets its own
        // NetworkErrorHandler.
        factory<ResponseAdapterFactory> {
            createStatusCodeProvider(get())
        }

        // getAll is typed by the helper's parameter as BaseSerializer, so it gathers every
        // definition the container exposes under that type, in container order; that order decides
        // which custom serializer ends up registered.
        gsonAdapterApplier("GwTransaction") {
            createGwTransactionAdapter(getAll())
        }

        gsonAdapterApplier("GwPaymentPlan") {
            createGwPaymentPlanAdapter(getAll())
        }

        gsonAdapterApplier("TaxesJsonAdapter") {
            createTaxesAdapter()
        }

        gsonAdapterApplier("GwAmountTipJsonAdapter") {
            createAmountTipAdapter()
        }

        gsonAdapterApplier("TaxJsonAdapter") {
            createTaxAdapter()
        }

        gsonAdapterApplier("GwCardHolderAuthenticationMethod") {
            createCardHolderAuthenticationAdapter()
        }

        gsonAdapterApplier("GwSensitiveDataScheme") {
            createSensitiveDataSchemeAdapter()
        }

        gsonAdapterApplier("GwSensitiveDataItem") {
            createSensitiveDataItemAdapter()
        }

        // DataScheme and three of its nested types each get their own registration, because each
        // registration carries exactly one TypeToken type.
        gsonAdapterApplier("GwSensitiveDataScheme.DUKPT") {
            createDukptAdapter()
        }

        gsonAdapterApplier("GwSensitiveDataScheme.RSA_AES") {
            createRsaAesAdapter()
        }

        gsonAdapterApplier("GwSensitiveDataScheme.TDES") {
            createTdesAdapter()
        }

        gsonAdapterApplier("GwConfirmation") {
            createConfirmationAdapter()
        }

        gsonAdapterApplier("GwEndUserInterface") {
            createEndUserInterfaceAdapter()
        }

        gsonAdapterApplier("AccountTypeJsonAdapter") {
            createAccountTypeAdapter()
        }

        gsonAdapterApplier("GwReaderType") {
            createReaderTypeAdapter()
        }

        gsonAdapterApplier("GwReversal") {
            createReversalAdapter()
        }

        gsonAdapterApplier("GwTransactionResponse") {
            createTransactionResponseAdapter()
        }

        gsonAdapterApplier("GwTerminalCapabilities") {
            createTerminalCapabilitiesAdapter()
        }

        gsonAdapterApplier("GwProcessError") {
            createProcessErrorAdapter()
        }

        gsonAdapterApplier("GwDeferredError") {
            createDeferredErrorAdapter()
        }

        gsonAdapterApplier("GwDevice") {
            createDeviceAdapter()
        }

        // Establishment, Address and Merchant each get two registrations for the same type, a
        // deserializer and a serializer, under distinct names so the two definitions stay
        // separate.
        gsonAdapterApplier("GwEstablishmentDeserializer") {
            createEstablishmentDeserializerAdapter()
        }

        gsonAdapterApplier("GwEstablishmentSerializer") {
            createEstablishmentSerializerAdapter()
        }

        gsonAdapterApplier("GwAddressDeserializer") {
            createAddressDeserializerAdapter()
        }

        gsonAdapterApplier("GwAddressSerializer") {
            createAddressSerializerAdapter()
        }

        gsonAdapterApplier("GwMerchantDeserializer") {
            createMerchantDeserializerAdapter()
        }

        gsonAdapterApplier("GwMerchantSerializer") {
            createMerchantSerializerAdapter()
        }

        // Single, so ServiceGeneratorFactory runs once; the factory-scoped endpoint provider and
        // response adapter factory are resolved just for this call, and getAll collects every
        // definition bound to GsonAdapterRegistration.
        single<ServiceGenerator> {
            createTransactionUseCase(get(), getAll(), get(), get())
        }

    }

    /**
     * Hands the endpoint provider, every adapter registration, the interceptors and the response
     * adapter factory to ServiceGeneratorFactory and returns the generator it creates; within this
     * module it is the only consumer of those four.
     */
    private fun createTransactionUseCase(
        endpointProvider: EndpointProvider,
        gsonAdapterRegistrations: List<@JvmSuppressWildcards GsonAdapterRegistration>,
        interceptorProvider: InterceptorProvider,
        responseFactory: ResponseAdapterFactory
    ): ServiceGenerator = ServiceGeneratorFactory(
        endpointProvider = endpointProvider,
        adapterList = gsonAdapterRegistrations,
        consumerInterceptors = interceptorProvider,
        networkResponseAdapterFactory = responseFactory
    ).createServiceGenerator()

    /**
     * Extension on Scope so it can resolve the qualified interceptors, the logger and the log
     * context from the same container as the definition that calls it.
     */
    private fun Scope.buildInterceptors(
        apiConfiguration: ApiConfiguration,
        logEnabled: Boolean
    ): InterceptorProvider {

        // Insertion order is the order handed to InterceptorProvider: authorization header, SDK
        // version header, configured interceptors, then logging. For example, with two configured
        // interceptors and logging on, the list has five entries and logging sits at index 4.
        val interceptorBuilder = mutableListOf<Interceptor>()
        interceptorBuilder.add(
            get<AuthHeaderInterceptor>(named("AUTH_HEADER_INTERCEPTOR"))
        )
        interceptorBuilder.add(
            get<AuthHeaderInterceptor>(named("ANDROID_SDK_VERSION_HEADER_INTERCEPTOR"))
        )
        // Added after both header interceptors and before logging, whatever their count; an empty
        // configured list adds nothing.
        interceptorBuilder.addAll(apiConfiguration.lastToAddInterceptors.interceptors)

        // The logger dependencies are only resolved when logging is enabled
        if (logEnabled) {
            // With logEnabled true, both a NetworkMessageLogger and a LogContextFactory must be
            // resolvable, or Koin fails while building the InterceptorProvider; the logger is the
            // singleton declared above.
            interceptorBuilder.add(
                LoggingInterceptor(get<NetworkMessageLogger>(), get<LogContextFactory>())
            )
        }

        return InterceptorProvider(interceptorBuilder)
    }

    /**
     * Returns a UrlEndpointProvider built from the configured endpoint URL and the EndpointFactory
     * resolved by the definition.
     */
    private fun createHttpClientProvider(
        apiConfiguration: ApiConfiguration,
        statusProviderWrapper: EndpointFactory
    ) = UrlEndpointProvider(
        url = apiConfiguration.endpoint,
        endpointFactory = statusProviderWrapper
    )

    /**
     * Each resolution yields a new handler carrying the fixed bad-response message.
     */
    private fun createUnexpectedErrorHandler() = NetworkErrorHandler(badResponseMessage = "Unexpected error")

    private fun createDefaultStatusProvider(): UrlValidator = UrlValidator()

    private fun createStatusProviderWrapper(statusProvider: Validator) =
        EndpointFactory(statusProvider)

    /**
     * Only the header name is set here; the listener built by createAuthInterceptor wraps this
     * same instance.
     */
    private fun createAuthorizationHeader() = AuthHeaderInterceptor(headerName = "Authorization")

    private fun createAndroidSdkVersionHeader(sdkVersionProvider: SdkVersionProvider) = AuthHeaderInterceptor(
        headerName = "X-AndroidSdkVersion",
        headerValue = sdkVersionProvider.getSdkVersion()
    )

    /**
     * Returns an AuthHeaderTokenListener around the given interceptor, which the ConfigProvider
     * definition binds to the shared authorization interceptor.
     */
    private fun createAuthInterceptor(interceptor: AuthHeaderInterceptor) = AuthHeaderTokenListener(interceptor)

    /**
     * The same literal is passed to ApiErrorDeserializer in createProcessErrorAdapter; editing it
     * in one place only leaves the two using different header names.
     */
    private fun createStatusCodeProvider(responseHandler: ResponseHandler) = ResponseAdapterFactory(
        responseHandler = responseHandler,
        headerName = "com.trasactionSdk.STATUS_CODE"
    )

    private fun createNetworkMessageLogger() = NetworkMessageLogger(50)

    private fun createDeviceAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<Device>() {}.type,
        adapter = DeviceSerializer()
    )

    /**
     * Starts from TransactionRequestSerializer and replaces it with any container-provided
     * BaseSerializer whose isType accepts the fully qualified GwTransaction class name. Example:
     * with no match the default is registered; with matches A then B, B is registered and both A
     * and B delegate straight to the default, not to each other. The unchecked cast trusts isType,
     * so a wrong answer there surfaces only when that serializer is called.
     */
    private fun createGwTransactionAdapter(
        gsonAdapters: List<BaseSerializer<*>>
    ): GsonAdapterRegistration {

        val transactionRequestSerializer = TransactionRequestSerializer()
        // A var so the loop can swap in an override; typed as JsonSerializer so both the default
        // and any BaseSerializer override can be held.
        var serializer: JsonSerializer<GwTransaction> = transactionRequestSerializer

        // The last matching custom serializer wins; each one delegates to the default serializer
        gsonAdapters
            .filter { it.isType(GwTransaction::class.java.name) }
            .map { @Suppress("UNCHECKED_CAST") (it as BaseSerializer<GwTransaction>) }
            .forEach {
                serializer = it
                it.setDelegate(transactionRequestSerializer)
            }

        return GsonAdapterRegistration(
            type = object : TypeToken<GwTransaction>() {}.type,
            adapter = serializer
        )
    }

    /**
     * Same override scheme as createGwTransactionAdapter, filtering on PaymentPlan's class name,
     * with InstallmentsSerializer as both the default and the delegate every override receives.
     */
    private fun createGwPaymentPlanAdapter(
        gsonAdapters: List<BaseSerializer<*>>
    ): GsonAdapterRegistration {

        val installmentsSerializer = InstallmentsSerializer()
        var serializer: JsonSerializer<PaymentPlan> = installmentsSerializer

        // The last matching custom serializer wins; each one delegates to the default serializer
        gsonAdapters
            .filter { it.isType(PaymentPlan::class.java.name) }
            .map { @Suppress("UNCHECKED_CAST") (it as BaseSerializer<PaymentPlan>) }
            .forEach {
                serializer = it
                it.setDelegate(installmentsSerializer)
            }

        return GsonAdapterRegistration(
            type = object : TypeToken<PaymentPlan>() {}.type,
            adapter = serializer
        )
    }

    /**
     * From here on each helper takes no input and pairs one model type with a newly constructed
     * adapter, unlike the two override-capable helpers above.
     */
    private fun createTaxesAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<TransactionAmount.TaxedAmount>() {}.type,
        adapter = TaxesSerializer()
    )

    private fun createAmountTipAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<Amount.Tip>() {}.type,
        adapter = AmountSerializer()
    )

    private fun createTaxAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<Tax>() {}.type,
        adapter = TaxItemSerializer()
    )

    private fun createCardHolderAuthenticationAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<CardHolderAuthenticationMethod>() {}.type,
        adapter = AuthMethodSerializer()
    )

    private fun createSensitiveDataSchemeAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<DataScheme>() {}.type,
        adapter = SensitiveDataSchemeSerializer()
    )

    private fun createSensitiveDataItemAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<SensitiveDataItem>() {}.type,
        adapter = SensitiveDataItemSerializer()
    )

    /**
     * KeyedDataScheme, PlainDataScheme and EncryptedDataScheme all reuse
     * SensitiveDataSchemeSerializer, the class also registered for DataScheme itself, each with a
     * separate instance.
     */
    private fun createDukptAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<DataScheme.KeyedDataScheme>() {}.type,
        adapter = SensitiveDataSchemeSerializer()
    )

    private fun createRsaAesAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<DataScheme.PlainDataScheme>() {}.type,
        adapter = SensitiveDataSchemeSerializer()
    )

    private fun createTdesAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<DataScheme.EncryptedDataScheme>() {}.type,
        adapter = SensitiveDataSchemeSerializer()
    )

    private fun createConfirmationAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<Confirmation>() {}.type,
        adapter = ApplicationRefSerializer()
    )

    private fun createEndUserInterfaceAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<EndUserInterface>() {}.type,
        adapter = TerminalTypeSerializer()
    )

    private fun createAccountTypeAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<AccountType>() {}.type,
        adapter = CardCodeSerializer()
    )

    private fun createReaderTypeAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<ReaderType>() {}.type,
        adapter = PosDeviceTypeSerializer()
    )

    private fun createReversalAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<Reversal>() {}.type,
        adapter = ReversalSerializer()
    )

    private fun createTransactionResponseAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<GwTransactionResponse>() {}.type,
        adapter = AuthorizationResponseDeserializer()
    )

    private fun createTerminalCapabilitiesAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<TerminalCapabilities>() {}.type,
        adapter = TerminalCapabilitySerializer()
    )

    /**
     * Gets the same status-code header literal that createStatusCodeProvider passes to
     * ResponseAdapterFactory.
     */
    private fun createProcessErrorAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<ProcessError>() {}.type,
        adapter = ApiErrorDeserializer("com.trasactionSdk.STATUS_CODE")
    )

    private fun createDeferredErrorAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<DeferredError>() {}.type,
        adapter = CodeMessageDeserializer()
    )

    /**
     * Establishment is registered twice under different qualifiers, with this deserializer and the
     * serializer below; Address and Merchant follow the same split.
     */
    private fun createEstablishmentDeserializerAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<Establishment>() {}.type,
        adapter = LegalEntityDeserializer()
    )

    private fun createEstablishmentSerializerAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<Establishment>() {}.type,
        adapter = LegalEntitySerializer()
    )

    private fun createAddressDeserializerAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<Address>() {}.type,
        adapter = AddressDeserializer()
    )

    /**
     * Pairs with the Address deserializer registration above; both target the same Address type.
     */
    private fun createAddressSerializerAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<Address>() {}.type,
        adapter = AddressSerializer()
    )

    private fun createMerchantDeserializerAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<Merchant>() {}.type,
        adapter = MerchantDeserializer()
    )

    private fun createMerchantSerializerAdapter(): GsonAdapterRegistration = GsonAdapterRegistration(
        type = object : TypeToken<Merchant>() {}.type,
        adapter = MerchantSerializer()
    )

}
