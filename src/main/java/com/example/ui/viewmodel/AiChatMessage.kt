/*
 * Models one tutor chat message for the UI, giving it a random id and creation time by default,
 * and converts it into the data-layer DTO.
 */
package com.example.ui.viewmodel

import com.example.data.model.AiChatMessageDto
import com.example.data.model.AiChatPartDto
import java.util.UUID

data class AiChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val sender: ChatSender,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    val suggestedActions: List<String> = emptyList(),
    val isError: Boolean = false
) {
    /**
     * Any sender other than USER becomes role "model"; the same text fills both content and the
     * single part.
     */
    fun toDto(): AiChatMessageDto {
        return AiChatMessageDto(
            role = if (sender == ChatSender.USER) "user" else "model",
            content = text,
            parts = listOf(AiChatPartDto(text = text))
        )
    }
}
