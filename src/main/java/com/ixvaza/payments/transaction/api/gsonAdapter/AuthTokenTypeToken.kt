/*
 * Subclassing TypeToken captures the AuthToken type for Gson lookups.
 */
package com.ixvaza.payments.transaction.api.gsonAdapter

import app.network.AuthToken
import com.google.gson.reflect.TypeToken

class AuthTokenTypeToken : TypeToken<AuthToken>()
