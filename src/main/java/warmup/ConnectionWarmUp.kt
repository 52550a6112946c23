/*
 * Lets warmup code use app.readmode.ReadModeViewModel under the name ConnectionWarmUp.
 */
package warmup

typealias ConnectionWarmUp = app.readmode.ReadModeViewModel
