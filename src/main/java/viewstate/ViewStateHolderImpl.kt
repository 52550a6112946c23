/*
 * Lets viewstate code use device.config.DeviceConfigurator under the name ViewStateHolderImpl.
 */
package viewstate

typealias ViewStateHolderImpl = device.config.DeviceConfigurator
