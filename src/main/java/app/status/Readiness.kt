/*
 * Reports whether something is ready, as a yes-or-no check.
 */
package app.status

interface Readiness {
    fun isReady(): Boolean
}
