package device.magicpos.config

/**
 * Settings of the Magic POS (Albelor) reader; it has none to set yet.
 */
class MagicPosConfig
