/*
 * Converts between app-side frame values and the bytes of an RTVI protobuf Frame, using
 * descriptors built at runtime instead of generated classes. The init block decodes an embedded
 * serialized file descriptor and looks up five message types. Every serialize and parse method
 * then reads and writes fields by name through DynamicMessage. Outgoing calls build one inner
 * message, put it in the matching field of Frame's oneof and return the encoded bytes. Incoming
 * bytes go through deserialize, which picks the set oneof branch and hands the inner message to a
 * private parser that maps absent fields to null, empty strings or defaults.
 */
package com.peltelin.small_websocket

import android.util.Base64
import android.util.Log

import com.google.protobuf.ByteString
import com.google.protobuf.DescriptorProtos
import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage
import com.google.protobuf.InvalidProtocolBufferException

/**
 * Frame serializer for the protobuf-based RTVI binary protocol.
 */
class RtviFrameSerializer {

    /**
     * Result of deserialize, with one case for each Frame oneof branch handled here. Unknown
     * covers an unset or unrecognised branch and an audio frame with no usable payload. Parse
     * failures are not a case; deserialize returns null for them instead.
     */
    sealed interface IncomingFrame {
        data class Audio(val frame: OpusFrame, val pts: Long?, val id: Long?, val name: String?) : IncomingFrame
        data class Text(val text: String, val id: Long?, val name: String?) : IncomingFrame
        data class Transcription(
            val text: String,
            val userId: String?,
            val timestamp: String?,
            val id: Long?,
            val name: String?
        ) : IncomingFrame
        data class Message(val json: String) : IncomingFrame
        object Unknown : IncomingFrame
    }

    /**
     * A null id, name or pts leaves that field unset, so the receiver reads it as absent. The
     * payload bytes are copied into a ByteString, and sampleRate and channels are written as
     * given. Only payload, rate and channel count go on the wire, so the frame duration is not
     * carried.
     */
    fun serializeAudioFrame(frame: OpusFrame, pts: Long? = null, id: Long? = null, name: String? = null): ByteArray {
        val audioMessage = DynamicMessage.newBuilder(audioDescriptor).apply {
            id?.let { setField(audioDescriptor.findFieldByName("id"), it) }
            name?.let { setField(audioDescriptor.findFieldByName("name"), it) }
            setField(audioDescriptor.findFieldByName("audio"), ByteString.copyFrom(frame.payload))
            setField(audioDescriptor.findFieldByName("sample_rate"), frame.sampleRate)
            setField(audioDescriptor.findFieldByName("num_channels"), frame.channels)
            pts?.let { setField(audioDescriptor.findFieldByName("pts"), it) }
        }.build()

        // Setting this one field of Frame's oneof selects the audio branch; deserialize routes it
        // back by the same field name.
        val frameMessage = DynamicMessage.newBuilder(frameDescriptor)
            .setField(frameDescriptor.findFieldByName("audio"), audioMessage)
            .build()
        return frameMessage.toByteArray()
    }

    /**
     * Wraps text, plus id and name when non-null, into the text branch of Frame; parseText
     * reverses this.
     */
    fun serializeText(text: String, id: Long? = null, name: String? = null): ByteArray {
        val textMessage = DynamicMessage.newBuilder(textDescriptor).apply {
            id?.let { setField(textDescriptor.findFieldByName("id"), it) }
            name?.let { setField(textDescriptor.findFieldByName("name"), it) }
            setField(textDescriptor.findFieldByName("text"), text)
        }.build()
        val frameMessage = DynamicMessage.newBuilder(frameDescriptor)
            .setField(frameDescriptor.findFieldByName("text"), textMessage)
            .build()
        return frameMessage.toByteArray()
    }

    /**
     * Text is always set, while userId, timestamp, id and name are set only when non-null. Unset
     * ones parse back as null through the hasField checks in parseTranscription.
     */
    fun serializeTranscription(text: String, userId: String?, timestamp: String?, id: Long? = null, name: String? = null): ByteArray {
        val transcriptionMessage = DynamicMessage.newBuilder(transcriptionDescriptor).apply {
            id?.let { setField(transcriptionDescriptor.findFieldByName("id"), it) }
            name?.let { setField(transcriptionDescriptor.findFieldByName("name"), it) }
            setField(transcriptionDescriptor.findFieldByName("text"), text)
            userId?.let { setField(transcriptionDescriptor.findFieldByName("user_id"), it) }
            timestamp?.let { setField(transcriptionDescriptor.findFieldByName("timestamp"), it) }
        }.build()
        val frameMessage = DynamicMessage.newBuilder(frameDescriptor)
            .setField(frameDescriptor.findFieldByName("transcription"), transcriptionMessage)
            .build()
        return frameMessage.toByteArray()
    }

    /**
     * Puts json into the data field of MessageFrame and wraps that in the message branch of Frame;
     * parseMessage returns it as IncomingFrame.Message.
     */
    fun serializeMessage(json: String, id: Long? = null, name: String? = null): ByteArray {
        val messageFrame = DynamicMessage.newBuilder(messageDescriptor)
            .setField(messageDescriptor.findFieldByName("data"), json)
            .build()
        val frameMessage = DynamicMessage.newBuilder(frameDescriptor)
            .setField(frameDescriptor.findFieldByName("message"), messageFrame)
            .build()
        return frameMessage.toByteArray()
    }

    /**
     * Returns null only when the bytes are not a valid Frame encoding, after logging the error.
     * Any well-formed frame yields some IncomingFrame, with Unknown when no branch is set or the
     * branch name matches none handled here. An empty array parses as a Frame with nothing set and
     * so gives Unknown.
     */
    fun deserialize(raw: ByteArray): IncomingFrame? {
        val message = try {
            DynamicMessage.parseFrom(frameDescriptor, raw)
        } catch (error: InvalidProtocolBufferException) {
            Log.e(TAG, "Failed to parse RTVI frame", error)
            return null
        }

        // Takes the first oneof declared on Frame as the branch selector. getOneofFieldDescriptor
        // returns null when none of its fields is set, which falls through to Unknown.
        val oneOf = frameDescriptor.oneofs.firstOrNull() ?: return IncomingFrame.Unknown
        val field = message.getOneofFieldDescriptor(oneOf)
        val name = field?.name ?: return IncomingFrame.Unknown
        return when (name) {
            "audio" -> {
                // A message-typed field of a DynamicMessage parsed from bytes reads back as a
                // DynamicMessage, so this cast matches the inner type of each branch.
                val audioMessage = message.getField(field) as DynamicMessage
                parseAudio(audioMessage)
            }
            "text" -> {
                val textMessage = message.getField(field) as DynamicMessage
                parseText(textMessage)
            }
            "transcription" -> {
                val transcriptionMessage = message.getField(field) as DynamicMessage
                parseTranscription(transcriptionMessage)
            }
            "message" -> {
                val messageFrame = message.getField(field) as DynamicMessage
                parseMessage(messageFrame)
            }
            else -> IncomingFrame.Unknown
        }
    }

    /**
     * Rejects a missing or zero-length payload as Unknown before building the frame, so every
     * Audio result carries at least one byte.
     */
    private fun parseAudio(audioMessage: DynamicMessage): IncomingFrame {
        val payload = audioMessage.getField(audioDescriptor.findFieldByName("audio")) as? ByteString
            ?: return IncomingFrame.Unknown
        val bytes = payload.toByteArray()
        if (bytes.isEmpty()) {
            Log.w(TAG, "Audio payload is empty")
            return IncomingFrame.Unknown
        }
        // An unset field reads as 0, which takes the default. Sample rate and channel count are
        // otherwise passed through without any range check.
        val sampleRate = (audioMessage.getField(audioDescriptor.findFieldByName("sample_rate")) as? Int)?.takeIf { it > 0 } ?: DEFAULT_SAMPLE_RATE
        // For example, num_channels 0 becomes 1 and 2 stays 2; a sample_rate of 48000 is kept,
        // while 0 becomes 16000.
        val channels = (audioMessage.getField(audioDescriptor.findFieldByName("num_channels")) as? Int)?.takeIf { it > 0 } ?: DEFAULT_CHANNELS
        // Frame duration is not read from the message, so every parsed frame gets the fixed 60 ms
        // default.
        val frame = OpusFrame(
            payload = bytes,
            sampleRate = sampleRate,
            channels = channels,
            frameDurationMs = DEFAULT_FRAME_DURATION_MS,
            silence = bytes.isEmpty()
        )
        // Each optional read first confirms the field exists in the descriptor, because
        // findFieldByName returns null for an unknown name. It then checks hasField so an absent
        // value becomes null instead of the field default, and the safe cast also gives null on a
        // type mismatch.
        val pts = if (audioDescriptor.findFieldByName("pts") != null && audioMessage.hasField(audioDescriptor.findFieldByName("pts"))) {
            audioMessage.getField(audioDescriptor.findFieldByName("pts")) as? Long
        } else null
        val frameId = if (audioDescriptor.findFieldByName("id") != null && audioMessage.hasField(audioDescriptor.findFieldByName("id"))) {
            audioMessage.getField(audioDescriptor.findFieldByName("id")) as? Long
        } else null
        val frameName = if (audioDescriptor.findFieldByName("name") != null && audioMessage.hasField(audioDescriptor.findFieldByName("name"))) {
            audioMessage.getField(audioDescriptor.findFieldByName("name")) as? String
        } else null
        return IncomingFrame.Audio(frame, pts, frameId, frameName)
    }

    /**
     * A missing data field gives a Message with an empty string, not null, so callers cannot tell
     * absent data from empty data.
     */
    private fun parseMessage(messageFrame: DynamicMessage): IncomingFrame {
        val dataField = messageDescriptor.findFieldByName("data")
        val data = if (dataField != null && messageFrame.hasField(dataField)) {
            messageFrame.getField(dataField) as? String
        } else {
            null
        }
        return IncomingFrame.Message(data ?: "")
    }

    /**
     * Follows the same pattern as the optional reads in parseAudio, except that absent text falls
     * back to an empty string.
     */
    private fun parseText(textMessage: DynamicMessage): IncomingFrame {
        val textField = textDescriptor.findFieldByName("text")
        val text = if (textField != null && textMessage.hasField(textField)) {
            textMessage.getField(textField) as? String
        } else {
            null
        } ?: ""
        val id = if (textDescriptor.findFieldByName("id") != null && textMessage.hasField(textDescriptor.findFieldByName("id"))) {
            textMessage.getField(textDescriptor.findFieldByName("id")) as? Long
        } else null
        val name = if (textDescriptor.findFieldByName("name") != null && textMessage.hasField(textDescriptor.findFieldByName("name"))) {
            textMessage.getField(textDescriptor.findFieldByName("name")) as? String
        } else null
        return IncomingFrame.Text(text, id, name)
    }

    /**
     * Text falls back to an empty string while user id and timestamp stay nullable. fieldValue
     * handles those three string fields, and id and name are read inline.
     */
    private fun parseTranscription(transcription: DynamicMessage): IncomingFrame {
        val id = if (transcriptionDescriptor.findFieldByName("id") != null && transcription.hasField(transcriptionDescriptor.findFieldByName("id"))) {
            transcription.getField(transcriptionDescriptor.findFieldByName("id")) as? Long
        } else null
        val name = if (transcriptionDescriptor.findFieldByName("name") != null && transcription.hasField(transcriptionDescriptor.findFieldByName("name"))) {
            transcription.getField(transcriptionDescriptor.findFieldByName("name")) as? String
        } else null
        return IncomingFrame.Transcription(
            fieldValue(transcription, "text") ?: "",
            fieldValue(transcription, "user_id"),
            fieldValue(transcription, "timestamp"),
            id,
            name
        )
    }

    /**
     * Looks the name up on transcriptionDescriptor only, so it fits only messages of that type. An
     * unknown name, an unset field or a non-string value all give null.
     */
    private fun fieldValue(message: DynamicMessage, fieldName: String): String? {
        val field = transcriptionDescriptor.findFieldByName(fieldName) ?: return null
        if (!message.hasField(field)) return null
        return message.getField(field) as? String
    }

    /**
     * Assigned once in init from the embedded schema and shared by every serialize and parse call;
     * the instance holds no other state.
     */
    private val frameDescriptor: Descriptors.Descriptor
    private val audioDescriptor: Descriptors.Descriptor
    private val transcriptionDescriptor: Descriptors.Descriptor
    private val textDescriptor: Descriptors.Descriptor
    private val messageDescriptor: Descriptors.Descriptor

    /**
     * Runs at construction, so a bad embedded schema fails when the serializer is created, not on
     * first use. The schema is built with no dependency files, so it must be self-contained. Each
     * lookup result goes into a non-null property, so a missing message name also fails here.
     */
    init {
        val fileDescriptorProto = DescriptorProtos.FileDescriptorProto.parseFrom(
            Base64.decode(DESCRIPTOR_BASE64, Base64.DEFAULT)
        )
        val descriptor = Descriptors.FileDescriptor.buildFrom(fileDescriptorProto, emptyArray())
        frameDescriptor = descriptor.findMessageTypeByName("Frame")
        audioDescriptor = descriptor.findMessageTypeByName("AudioRawFrame")
        messageDescriptor = descriptor.findMessageTypeByName("MessageFrame")
        textDescriptor = descriptor.findMessageTypeByName("TextFrame")
        transcriptionDescriptor = descriptor.findMessageTypeByName("TranscriptionFrame")
    }

    companion object {
        private const val TAG = "RtviFrameSerializer"

        /**
         * Serialized FileDescriptorProto in Base64, decoded in init with Base64.DEFAULT. Every
         * message type name looked up there must exist in it.
         */
        private const val DESCRIPTOR_BASE64 =
            "CgxmcmFtZXMucHJvdG8SB3BpcGVjYXQiMwoJVGV4dEZyYW1lEgoKAmlkGAEgASgEEgwKBG5hbWUYA" +
            "iABKAkSDAoEdGV4dBgDIAEoCSJ9Cg1BdWRpb1Jhd0ZyYW1lEgoKAmlkGAEgASgEEgwKBG5hbWUYAiABKAkSD" +
            "QoFYXVkaW8YAyABKAwSEwoLc2FtcGxlX3JhdGUYBCABKA0SFAoMbnVtX2NoYW5uZWxzGAUgASgNEhAKA3B0cx" +
            "gGIAEoBEgAiAEBQgYKBF9wdHMiYAoSVHJhbnNjcmlwdGlvbkZyYW1lEgoKAmlkGAEgASgEEgwKBG5hbWUYAiABK" +
            "AkSDAoEdGV4dBgDIAEoCRIPCgd1c2VyX2lkGAQgASgJEhEKCXRpbWVzdGFtcBgFIAEoCSIcCgxNZXNzYWdlRnJhbW" +
            "USDAoEZGF0YRgBIAEoCSK9AQoFRnJhbWUSIgoEdGV4dBgBIAEoCzISLnBpcGVjYXQuVGV4dEZyYW1lSAASJwoFYXV" +
            "kaW8YAiABKAsyFi5waXBlY2F0LkF1ZGlvUmF3RnJhbWVIABI0Cg10cmFuc2NyaXB0aW9uGAMgASgLMhsucGlwZWNh" +
            "dC5UcmFuc2NyaXB0aW9uRnJhbWVIABIoCgdtZXNzYWdlGAQgASgLMhUucGlwZWNhdC5NZXNzYWdlRnJhbWVIAEIHC" +
            "gVmcmFtZWIGcHJvdG8z"

        /**
         * Fallbacks that parseAudio uses when sample_rate or num_channels is unset or not
         * positive; the duration is applied to every parsed frame.
         */
        private const val DEFAULT_SAMPLE_RATE = 16000
        private const val DEFAULT_CHANNELS = 1
        private const val DEFAULT_FRAME_DURATION_MS = 60
    }
}
