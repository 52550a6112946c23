package aid

import tlv.TlvTagList

/**
 * One CA public key record of the reader configuration, as the tags the kernel loads with
 * updateRID.
 */
class Aid(val tlv: TlvTagList)
