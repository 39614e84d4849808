/*
 * Models the three authentication states as singletons, so a when over them needs no else.
 */
package com.example.ui.viewmodel

sealed interface AuthState {
    data object Loading: AuthState
    data object Authenticated: AuthState
    data object Unauthenticated: AuthState
}
