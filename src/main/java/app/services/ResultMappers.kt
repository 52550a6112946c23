/*
 * Turns repository responses into Operation values and remote errors into Credentials states.
 * mapResult unwraps success data through getValue, while mapResultWith takes a custom success
 * mapper. Both pass every error to the caller's errorMap.
 */
package app.services

import app.remote.RemoteError
import app.session.Credentials
import operation.Operation
import repository.core.RepositoryResponse

fun <RE : Any, T : Any> getValue(it: RepositoryResponse.Success<RE, T>): T = it.data

/**
 * Request errors keep their title and message, and response errors keep only their message. I/O
 * and authentication errors give an empty Values. Authentication also runs onAuthentication when
 * one is given.
 */
fun <S : Any> RepositoryResponse.Error<RemoteError, S>.toState(onAuthentication: (() -> Unit)? = null): Credentials {
    return when (this) {
        is RepositoryResponse.Error.RequestError -> Credentials.Values(error.title, error.message)
        is RepositoryResponse.Error.ResponseError -> Credentials.Values(second = message)
        is RepositoryResponse.Error.IoError -> Credentials.Values()
        is RepositoryResponse.Error.Authentication -> {
            onAuthentication?.invoke()
            Credentials.Values()
        }
    }
}

fun <RE : Any, SE, T : Any> RepositoryResponse<RE, T>.mapResult(
    errorMap: (RepositoryResponse.Error<RE, T>) -> SE
): Operation<SE, T> = mapResultWith(errorMap, ::getValue)

fun <RE : Any, SE, T : Any, Q> RepositoryResponse<RE, T>.mapResultWith(
    errorMap: (RepositoryResponse.Error<RE, T>) -> SE,
    successMap: (RepositoryResponse.Success<RE, T>) -> Q
): Operation<SE, Q> {
    // As an expression, this when must cover both Success and Error, so each response yields
    // exactly one Operation.
    return when (this) {
        is RepositoryResponse.Success -> Operation.Success(successMap(this))
        is RepositoryResponse.Error -> Operation.Error(errorMap(this))
    }
}
