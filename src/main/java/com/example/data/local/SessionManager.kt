/*
 * Stores the login session and user settings in the Preferences DataStore reached through the
 * context. The flows map each stored value to a nullable or defaulted reading for observers, and
 * getToken reads a single snapshot. The suspend methods write inside edit blocks, so each call
 * commits its keys together. clearSession removes only the token, internship id and student name.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class SessionManager(private val context: Context) {
    companion object {
        /**
         * These strings are the stored key names, so renaming one leaves earlier saved values
         * unread.
         */
        private val TOKEN_KEY = stringPreferencesKey("access_token")
        private val USER_EMAIL_KEY = stringPreferencesKey("user_email")
        private val INTERNSHIP_ID_KEY = stringPreferencesKey("internship_id")
        private val STUDENT_NAME_KEY = stringPreferencesKey("student_name")
        private val REMEMBER_ME_KEY = booleanPreferencesKey("remember_me")
        private val THEME_MODE_KEY = stringPreferencesKey("theme_mode")
    }

    // A blank token or the literal string "null" counts as no token.
    val tokenFlow: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[TOKEN_KEY]?.takeIf { it.isNotBlank() && it != "null" }
    }
    
    /**
     * Defaults to true when never saved.
     */
    val rememberMeFlow: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[REMEMBER_ME_KEY] ?: true
    }

    /**
     * Unset reads as "DARK"; setThemeMode stores any string without checking it.
     */
    val themeModeFlow: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[THEME_MODE_KEY] ?: "DARK"
    }

    val studentNameFlow: Flow<String> = context.dataStore.data.map { it[STUDENT_NAME_KEY] ?: "Intern Student" }
    val internshipIdFlow: Flow<String> = context.dataStore.data.map { it[INTERNSHIP_ID_KEY] ?: "" }
    val userEmailFlow: Flow<String> = context.dataStore.data.map { it[USER_EMAIL_KEY] ?: "" }

    suspend fun getToken(): String? {
        // Applies the same filter as tokenFlow, so a stored "null" returns null.
        return context.dataStore.data.firstOrNull()?.get(TOKEN_KEY)?.takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * rememberMe is always written, so saveSession("abc") keeps the previous e-mail and name but
     * resets remember-me to true.
     */
    suspend fun saveSession(token: String, email: String = "", internshipId: String = "", name: String = "", rememberMe: Boolean = true) {
        context.dataStore.edit { preferences ->
            preferences[TOKEN_KEY] = token
            // Empty arguments leave the existing value in place rather than clearing it.
            if (email.isNotEmpty()) preferences[USER_EMAIL_KEY] = email
            if (internshipId.isNotEmpty()) preferences[INTERNSHIP_ID_KEY] = internshipId
            if (name.isNotEmpty()) preferences[STUDENT_NAME_KEY] = name
            preferences[REMEMBER_ME_KEY] = rememberMe
        }
    }

    /**
     * Follows the same skip-empty rule, so this cannot blank a field; only clearSession removes
     * the name and id.
     */
    suspend fun updateStudentInfo(name: String, internshipId: String, email: String) {
        context.dataStore.edit { preferences ->
            if (name.isNotEmpty()) preferences[STUDENT_NAME_KEY] = name
            if (internshipId.isNotEmpty()) preferences[INTERNSHIP_ID_KEY] = internshipId
            if (email.isNotEmpty()) preferences[USER_EMAIL_KEY] = email
        }
    }

    suspend fun setThemeMode(mode: String) {
        context.dataStore.edit { preferences ->
            preferences[THEME_MODE_KEY] = mode
        }
    }

    // Keeps the e-mail, remember-me and theme settings.
    suspend fun clearSession() {
        // The three removals run in one edit, so observers never see a partial clear.
        context.dataStore.edit { preferences ->
            preferences.remove(TOKEN_KEY)
            preferences.remove(INTERNSHIP_ID_KEY)
            preferences.remove(STUDENT_NAME_KEY)
        }
    }
}
