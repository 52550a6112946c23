package pos.reader

/**
 * Identifies a [Device] to the SDK; each kind of device supplies its own id.
 */
interface DeviceId
