/*
 * Translates a NetworkResult into a RepositoryResponse. Only a plain Value becomes Success; each
 * ApiResult case becomes its own Error, carrying its value, message or reason where it has one.
 */
package app.convert

import network.NetworkResult
import repository.core.RepositoryResponse
import repository.core.RepositoryResponse.Error

internal fun <E : Any, T : Any> NetworkResult<E, T>.getMappedResult(): RepositoryResponse<E, T> = when (this) {
  is NetworkResult.Value -> RepositoryResponse.Success(value)
  is NetworkResult.ApiResult.Success -> Error.RequestError(value)
  is NetworkResult.ApiResult.Unauthorized -> Error.Authentication()
  is NetworkResult.ApiResult.ErrorResult -> Error.ResponseError(message)
  is NetworkResult.ApiResult.Failure -> Error.IoError(reason)
}
