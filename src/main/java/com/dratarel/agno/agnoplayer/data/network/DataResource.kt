/*
 * State of a network load: loading, data, or an error with its cause.
 */
package com.dratarel.agno.agnoplayer.data.network

sealed class DataResource<out T> {
    data class Success<T>(val data: T, val message: String? = null) : DataResource<T>()
    data class Error(val error: Throwable, val message: String? = null) : DataResource<Nothing>()
    object Loading : DataResource<Nothing>()
}
