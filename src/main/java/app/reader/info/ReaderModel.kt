package app.reader.info

import app.device2.DeviceType

/**
 * The id is the string form of each model; NotSet uses an empty id.
 */
enum class ReaderModel(val id: String) {
    Drd50("drd50"),
    Bluepad("bluepad"),
    GardazoQposBt("gardazo"),
    GardazoQposCute("gardazo_cute"),
    GardazoQposMini("gardazo_pinpad"),
    GardazoAlbeLor("albelor"),
    Phone("phone"),
    SelderixSmartPos("SELDERIX"),
    MoreFunSmartPos("MORE_FUN"),
    NotSet("");

    /**
     * Only the Gardazo models map to a known device type, and three of them share Qpos. Every
     * other model is Unknown.
     */
    val deviceType
        get() = when (this) {
            GardazoQposBt -> DeviceType.Qpos
            GardazoQposMini -> DeviceType.Qpos
            GardazoQposCute -> DeviceType.Qpos
            GardazoAlbeLor -> DeviceType.AlbeLor
            else -> DeviceType.Unknown
        }

    companion object
}
