/*
 * Converts java.util.Date to and from its epoch-millisecond count, written as a decimal string, so
 * a Date passes through any kotlinx.serialization format as a plain string.
 */
package app.billing

import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PrimitiveDescriptor
import kotlinx.serialization.PrimitiveKind
import kotlinx.serialization.SerialDescriptor
import java.util.Date

object DateSerializer : KSerializer<Date> {
    // Unix time in milliseconds, written as a string
    override val descriptor: SerialDescriptor =
        PrimitiveDescriptor("DateSerializer", PrimitiveKind.STRING)

    override fun serialize(output: Encoder, obj: Date) {
        output.encodeString((obj.time).toString())
    }

    /**
     * A non-numeric or out-of-range string makes toLong throw NumberFormatException.
     */
    override fun deserialize(input: Decoder): Date {
        // Parses the milliseconds written by serialize
        return Date(input.decodeString().toLong())
    }

}
