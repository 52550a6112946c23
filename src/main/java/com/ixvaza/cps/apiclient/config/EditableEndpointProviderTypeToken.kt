/*
 * Holds a Gson TypeToken for UrlEndpoint that is visible only in this file.
 */
package com.ixvaza.cps.apiclient.config

import app.endpoint.UrlEndpoint
import com.google.gson.reflect.TypeToken

private object EditableEndpointProviderTypeToken : TypeToken<UrlEndpoint>()
