/*
 * Reader hardware kinds, which each Device reports as its type.
 */
package pos.reader

enum class ReaderModel {
    Unknown,
    Qpos,
    AlbeLor,
    SmartPos,
    MoreFun,
}
