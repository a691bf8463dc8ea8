/*
 * Defines the messages two players exchange over a GameTransport. encode turns each message into a
 * JSON object whose "t" field holds its tag, with any payload under short keys. decode maps the
 * tag back to a subtype, returning null for malformed text or an unknown tag. Hello carries the
 * player's profile together with a public key and a nonce; a Proof message holds the signature
 * over the other side's nonce.
 */
package com.example.chessapp.network

import org.json.JSONException
import org.json.JSONObject

/** One message of the network game; [encode] gives one line of JSON tagged by [tag]. */
sealed class GameMessage(private val tag: String) {
    /**
     * The two image fields are optional; when null, encode leaves their keys out and decode turns
     * the missing key back into null.
     */
    data class Hello(
        val userId: String,
        val name: String,
        val elo: Int,
        val avatarBase64: String?,
        val backgroundBase64: String?,
        val publicKey: String,
        val nonce: String,
        val timeControl: String,
    ) : GameMessage("hello")
    /** Signature over the peer's nonce. */
    data class Proof(val signature: String) : GameMessage("proof")
    /**
     * The move is carried as its UCI text as given; neither encode nor decode checks it.
     */
    data class MoveMsg(val uci: String) : GameMessage("move")
    /**
     * Messages with no payload are objects, so decode returns the same instance every time.
     */
    data object DrawOffer : GameMessage("draw")
    data class DrawAnswer(val accept: Boolean) : GameMessage("drawAnswer")
    data object Resign : GameMessage("resign")
    data class Chat(val text: String) : GameMessage("chat")
    data class ChatImage(val base64: String) : GameMessage("chatImage")
    data object RematchOffer : GameMessage("rematch")
    data class RematchAnswer(val accept: Boolean) : GameMessage("rematchAnswer")
    data object Leave : GameMessage("leave")
    /** The sender's own flag fell. */
    data object Flag : GameMessage("flag")

    // JSONObject escapes line breaks inside strings, so the text stays on one line.
    fun encode(): String {
        /**
         * Every message starts with its tag under "t", the key decode dispatches on, e.g.
         * MoveMsg("e2e4") yields t = "move" and uci = "e2e4".
         */
        val o = JSONObject().put("t", tag)
        /**
         * The when covers every subtype of the sealed class, so adding a message without a branch
         * here does not compile.
         */
        when (this) {
            is Hello -> o.put("id", userId).put("name", name).put("elo", elo).put("avatar", avatarBase64)
                .put("bg", backgroundBase64).put("key", publicKey).put("nonce", nonce).put("tc", timeControl)
            is Proof -> o.put("sig", signature)
            is MoveMsg -> o.put("uci", uci)
            is DrawAnswer -> o.put("accept", accept)
            is Chat -> o.put("text", text)
            is ChatImage -> o.put("img", base64)
            is RematchAnswer -> o.put("accept", accept)
            // These messages carry only the tag.
            DrawOffer, Resign, RematchOffer, Leave, Flag -> Unit
        }
        return o.toString()
    }

    companion object {
        /** The message in [text], or null when it is not one. */
        fun decode(text: String): GameMessage? = try {
            // Text that is not a JSON object throws JSONException here and ends in the null below.
            val o = JSONObject(text)
            // isNull is true both for an absent key and for an explicit JSON null, so either gives
            // null.
            fun opt(key: String) = if (o.isNull(key)) null else o.getString(key)
            // A missing "t" or a missing required field throws JSONException, so decode returns
            // null rather than a partly built message.
            when (o.getString("t")) {
                "hello" -> Hello(
                    o.getString("id"), o.getString("name"), o.getInt("elo"), opt("avatar"), opt("bg"),
                    o.getString("key"), o.getString("nonce"), o.getString("tc"),
                )
                "proof" -> Proof(o.getString("sig"))
                "move" -> MoveMsg(o.getString("uci"))
                "draw" -> DrawOffer
                "drawAnswer" -> DrawAnswer(o.getBoolean("accept"))
                "resign" -> Resign
                "chat" -> Chat(o.getString("text"))
                "chatImage" -> ChatImage(o.getString("img"))
                "rematch" -> RematchOffer
                "rematchAnswer" -> RematchAnswer(o.getBoolean("accept"))
                "leave" -> Leave
                "flag" -> Flag
                else -> null
            }
        } catch (e: JSONException) {
            // Only JSONException is caught; any other exception reaches the caller.
            null
        }
    }
}
