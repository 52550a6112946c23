/*
 * Holds the details of a failed gateway process as an immutable value. Hand-written toString,
 * hashCode and equals give it value semantics over all seven properties, and the ProcessError
 * alias lets callers use a shorter name.
 */
package payment.gateway

class GwProcessError(
    val statusCode: Int,
    val code: String? = null,
    val message: String? = null,
    val link: String? = null,
    val metaMessage: String? = null,
    val metaMessageDescription: String? = null,
    val tlvs: String? = null
)  {
        override fun toString(): String {
            return "GwProcessError(statusCode=$statusCode, code=$code, message=$message, link=$link, metaMessage=$metaMessage, metaMessageDescription=$metaMessageDescription, tlvs=$tlvs)"
        }

        override fun hashCode(): Int {
            var result = 0
            // The hash starts at 0 and folds in each field with multiplier 31. Nullable fields go
            // through Kotlin's Any?.hashCode(), which gives 0 for null, so an error with
            // statusCode 500 and every other field null hashes to 500 * 31^6, wrapping on Int
            // overflow.
            result = 31 * result + statusCode
            result = 31 * result + code.hashCode()
            result = 31 * result + message.hashCode()
            result = 31 * result + link.hashCode()
            result = 31 * result + metaMessage.hashCode()
            result = 31 * result + metaMessageDescription.hashCode()
            result = 31 * result + tlvs.hashCode()

            return result
        }

        /**
         * Compares the same seven properties that hashCode uses, so equal errors also hash
         * equally; a null field matches only null.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is GwProcessError) return false
            if (statusCode != other.statusCode) return false
            if (this.code != other.code) return false
            if (this.message != other.message) return false
            if (this.link != other.link) return false
            if (this.metaMessage != other.metaMessage) return false
            if (this.metaMessageDescription != other.metaMessageDescription) return false
            if (this.tlvs != other.tlvs) return false

            return true
        }
    }

/** The name the gateway client's users write for GwProcessError. */
typealias ProcessError = GwProcessError
