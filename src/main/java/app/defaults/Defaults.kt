/*
 * Declares an empty class whose only member is an empty companion object.
 */
package app.defaults

class Defaults {
    companion object
}
