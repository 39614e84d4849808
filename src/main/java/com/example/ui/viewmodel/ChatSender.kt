package com.example.ui.viewmodel

// Who sent a chat message: the user or the AI assistant
enum class ChatSender { USER, AI }
