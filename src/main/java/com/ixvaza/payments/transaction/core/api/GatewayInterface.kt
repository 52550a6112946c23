/*
 * Declares the payment gateway's Retrofit endpoints as suspend calls that return NetworkResult.
 * Sales, refunds and annulments each pair a make call with a confirm call. The make call returns a
 * GwTransactionResponse or a ProcessError. The confirm call posts a Confirmation. Reversals and
 * error-link lookups report BackEndError instead.
 */
package com.ixvaza.payments.transaction.core.api

import network.NetworkResult
import app.remote.RemoteError as BackEndError
import payment.gateway.Confirmation
import payment.gateway.DeferredError
import payment.gateway.GwTransaction
import payment.gateway.GwTransactionResponse
import payment.gateway.ProcessError
import payment.gateway.Reversal
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

internal interface GatewayInterface {
    @POST("v1/sales")
    suspend fun makeSale(@Body r: GwTransaction): NetworkResult<ProcessError, GwTransactionResponse>

    @POST("v1/sales/confirm")
    suspend fun confirmSale(@Body r: Confirmation): NetworkResult<BackEndError, Unit>

    @POST("v1/refunds")
    suspend fun makeRefund(@Body r: GwTransaction): NetworkResult<ProcessError, GwTransactionResponse>

    @POST("v1/refunds/confirm")
    suspend fun confirmRefund(@Body r: Confirmation): NetworkResult<BackEndError, Unit>


    @POST("v1/annulments")
    suspend fun makeCancel(@Body r: GwTransaction): NetworkResult<ProcessError, GwTransactionResponse>

    @POST("v1/annulments/confirm")
    suspend fun confirmCancel(@Body r: Confirmation): NetworkResult<BackEndError, Unit>

    @POST("v1/reversals")
    suspend fun makeReversal(@Body r: Reversal): NetworkResult<BackEndError, Unit>


    /**
     * With encoded set, linkUrl is inserted as it is, so its slashes survive. The template has no
     * slash after v1, so a value like /errors/7 gives v1/errors/7.
     */
    @GET("v1{linkUrl}")
    suspend fun getLinkErrorData(@Path(value = "linkUrl", encoded = true) linkUrl: String): NetworkResult<BackEndError, DeferredError>

    @GET("dummy")
    suspend fun dummy(): NetworkResult<BackEndError, Unit>

}
