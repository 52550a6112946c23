/*
 * Names app.repository.ReaderRepository ConnectionWarmUpImpl, visible only within this module.
 */
package warmupstep

internal typealias ConnectionWarmUpImpl = app.repository.ReaderRepository
