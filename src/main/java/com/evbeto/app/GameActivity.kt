package com.evbeto.app

import android.net.Uri

internal fun isAmigoLobbyUrl(url: String?): Boolean {
    // All four checks must pass. The host is lowercased first, and the path must match exactly, so
    // a trailing slash fails.
    if (url.isNullOrBlank()) return false
    return try {
        val uri = Uri.parse(url)
        val allowedHosts = setOf("portal.example", "staging.portal.example", "preview.mirror.example")
        val host = uri.host?.lowercase()
        uri.scheme.equals("https", ignoreCase = true) &&
                host in allowedHosts &&
                uri.path == "/app/lobby" &&
                uri.getQueryParameter("source") == "amigo"
    } catch (e: Throwable) {
        false
    }
}
