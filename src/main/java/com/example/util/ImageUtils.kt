/*
 * Reads a picked image URI fully into memory and validates it as a profile photo, returning either
 * the file name, MIME type and bytes, or a failure carrying a user-facing message. The MIME type
 * comes from the content resolver, else from the URI's file extension, else it is assumed to be
 * JPEG. Format, emptiness and a 5 MB size limit are checked before a timestamped name is built,
 * and any thrown exception is wrapped into a failure.
 */
package com.example.util

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import com.example.data.model.RegistrationPhotoData

object ImageUtils {
    fun processProfilePhotoUri(context: Context, uri: Uri): Result<RegistrationPhotoData> {
        return try {
            val contentResolver = context.contentResolver
            // getType may return null, which is turned into an empty string here.
            var mimeType = contentResolver.getType(uri) ?: ""
            
            // Fallback mime type based on file extension if content resolver fails
            if (mimeType.isBlank()) {
                val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                if (!extension.isNullOrBlank()) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase()) ?: ""
                }
            }

            // A type that is still unknown is treated as JPEG, so such a file passes the format
            // check and is read.
            if (mimeType.isBlank()) {
                mimeType = "image/jpeg"
            }

            val validMimeTypes = listOf("image/jpeg", "image/jpg", "image/png", "image/webp")
            // Matching ignores case, so "IMAGE/PNG" is accepted.
            val isValidFormat = validMimeTypes.any { mimeType.equals(it, ignoreCase = true) }

            if (!isValidFormat) {
                return Result.failure(Exception("Invalid image format. Only JPG, JPEG, PNG, and WEBP formats are allowed."))
            }

            val inputStream = contentResolver.openInputStream(uri)
                ?: return Result.failure(Exception("Unable to read selected image file."))

            // The whole file is read before the size check; use closes the stream even if reading
            // throws.
            val bytes = inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) {
                return Result.failure(Exception("Selected image file is empty."))
            }

            // 5 × 1024 × 1024 = 5,242,880 bytes; a file of exactly that size passes.
            val maxSizeBytes = 5 * 1024 * 1024
            if (bytes.size > maxSizeBytes) {
                return Result.failure(Exception("Image size exceeds maximum limit of 5 MB. Please choose a smaller photo."))
            }

            // Both "image/jpeg" and "image/jpg" fall through to "jpg".
            val ext = when {
                mimeType.contains("png", ignoreCase = true) -> "png"
                mimeType.contains("webp", ignoreCase = true) -> "webp"
                else -> "jpg"
            }
            // Gives names such as profile_photo_123456789.png, from the current time in
            // milliseconds.
            val fileName = "profile_photo_${System.currentTimeMillis()}.$ext"

            Result.success(
                RegistrationPhotoData(
                    fileName = fileName,
                    mimeType = mimeType,
                    bytes = bytes
                )
            )
        } catch (e: Exception) {
            // Errors such as a failed open or read end up here; a null exception message appears
            // as "null" in the text.
            Result.failure(Exception("Failed to process selected profile photo: ${e.message}"))
        }
    }
}
