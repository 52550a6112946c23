/*
 * Holds a Gson TypeToken for Serializable that is visible only in this file.
 */
package com.ixvaza.cps.apiclient.core

import com.google.gson.reflect.TypeToken

import java.io.Serializable

private object JsonExtToGsonAdapterToken2 : TypeToken<Serializable>()
