/*
 * Checks endpoint strings with Android's URLUtil URL check.
 */
package app.endpoint

import android.webkit.URLUtil

class UrlValidator : Validator {
    override fun isValid(url: String) = URLUtil.isValidUrl(url)
}
