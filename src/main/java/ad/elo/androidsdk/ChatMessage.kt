/*
 * What an app tells the SDK about the conversation an ad is matched against.
 */
package ad.elo.androidsdk

/**
 * One message of the conversation thread.
 */
data class ChatMessage(
    val role: Role,
    val content: String,
) {
    enum class Role { USER, ASSISTANT }
}

/**
 * Extra context for an ad request, such as a product or topic the conversation is about.
 */
data class ContextObject(
    val type: String,
    val content: String,
)

/**
 * Where the app shows the ad in its conversation.
 */
enum class AdDisplayPosition { INSERT }
