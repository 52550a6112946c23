/*
 * Pairs a Type with an adapter so the adapter can later be registered on a GsonBuilder.
 */
package com.ixvaza.cps.utils.api

import com.google.gson.GsonBuilder
import java.lang.reflect.Type

class GsonAdapterRegistration(val type: Type, val adapter: Any) {

    fun registerWith(gsonBuilder: GsonBuilder) {
        gsonBuilder.registerTypeAdapter(type, adapter)
    }

    companion object
}
