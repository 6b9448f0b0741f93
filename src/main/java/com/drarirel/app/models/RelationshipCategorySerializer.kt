package com.drarirel.app.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/// KSerializer that reads/writes RelationshipCategory as the canonical `value`
/// string (e.g. "best-friends"), and tolerates aliases such as "friend",
/// "best-friend" or "good-friends". Unrecognized values fall back to
/// WHO_DID_WE_MISS rather than failing.
object RelationshipCategorySerializer : KSerializer<RelationshipCategory> {
    /**
     * Declared as a string primitive so formats encode the category as a plain string, matching
     * serialize and deserialize.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("RelationshipCategory", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: RelationshipCategory) {
        // Always writes the canonical value, so an alias read in comes back out as, for example,
        // "best-friends".
        encoder.encodeString(value.value)
    }

    /**
     * Unknown strings decode to WHO_DID_WE_MISS instead of failing, so one bad category does not
     * reject the whole payload.
     */
    override fun deserialize(decoder: Decoder): RelationshipCategory =
        RelationshipCategory.fromApiValue(decoder.decodeString())
}
