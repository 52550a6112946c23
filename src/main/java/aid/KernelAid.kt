package aid

import tlv.TlvTagList

/**
 * One application (AID) of the reader configuration; each tag's mode says whether it goes to the
 * kernel's contact or contactless list.
 */
class KernelAid(val tlv: TlvTagList)
