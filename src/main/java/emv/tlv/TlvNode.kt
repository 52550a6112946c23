package emv.tlv

import decoder.TlvRecord
import parts.TlvValueData
import java.util.Locale

/**
 * Represents a TLV node that contains one or more child TlvNodes
 * Format: (TAG)(LENGTH)(VALUE)
 * If the TLV is constructed, the VALUE can either contain a primitive value
 * or a number of child TLV nodes. This node should have VALUE(TLV)
 */
class TlvNode(decoded : TlvRecord) : TlvElement {

    /**
     * Holds the source record so the lazy children list can map its nested records on first
     * access.
     */
    val decoded = decoded
    val recordTag : String
    val valueData : TlvValueData?
    override val tag : String
    val tagBytes : ByteArray
    private val lengthValue:Int
    val lengthHex:String
    private val headerSize:Int
    override val value : String
    var valueBytes : ByteArray

    override val length:Int
        get() {
            return lengthValue
        }

    val rawTag:String
    val rawValue:ByteArray

    /**
     * List of children contained by this node
     */
    val children by lazy { decoded.children.toChildren() }

    /**
     * Convert a list of decoded records to TlvNodes
     * @return List of TlvNode
     */
    fun List<TlvRecord>.toChildren() = map { TlvNode(it) }

    /**
     * Add the decoded values
     */
    init {
        // Any missing tag, tag data or value data throws TlvDataException, so a built node never
        // has these fields null.
        recordTag = decoded.tag ?: throw TlvDataException()
        valueData = decoded.valueData
        tag = (decoded.tagData?.name ?: throw TlvDataException()).lowercase(Locale.ROOT)
        tagBytes = decoded.tagData?.bytes ?: throw TlvDataException()
        lengthValue = (decoded.valueData ?: throw TlvDataException()).length
        // Lowercase hex with no padding: a length of 10 gives "a", and 300 gives "12c".
        lengthHex = Integer.toHexString(decoded.valueData!!.length)
        headerSize = (decoded.valueData ?: throw TlvDataException()).headerSize
        value = decoded.valueData?.value ?: throw TlvDataException()
        valueBytes = decoded.valueData?.bytes ?: throw TlvDataException()
        // The non-null assertion cannot fail here because value data was already checked above.
        rawTag = valueData!!.rawTag
        rawValue = valueData!!.rawValue
    }

    /**
     * Return the tag, length and value of this node
     */
    override fun toString(): String {
        // The output ends with a trailing space after the value.
        var print = "tag=$tag,"
        print += " length=" + lengthHex
        print += ", value="+value + " "
        return print
    }
}
