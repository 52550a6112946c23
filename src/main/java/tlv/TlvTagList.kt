/*
 * Holds an ordered tag list built by TlvTagListBuilder. Explicitly added tags come first, and
 * defaults follow only where no tag with the same tag and mode exists.
 */
package tlv

class TlvTagList private constructor(val tags: List<TlvTag>) {

    internal class TlvTagListBuilder {

        private val tags = mutableListOf<TlvTag>()

        private fun addTagIfAbsent(tlvTag: TlvTag) {
            if (
                tags.firstOrNull { it == tlvTag } == null
            ) {
                tags.add(tlvTag)
            }
        }

        private fun addTags(list: List<TlvTag>) {
            list.forEach {
                addTagIfAbsent(it)
            }
        }

        /**
         * Appends without checking, so duplicates among explicit tags are kept.
         */
        fun addTag(tlvTag: TlvTag) = this@TlvTagListBuilder.also { tags.add(tlvTag) }

        fun build(default: List<TlvTag> = listOf()): TlvTagList {
            addTags(default)
            return TlvTagList(tags)
        }
    }

}
