// Replaces the maker's sign-in screen rules: whether an address path is a sign-in page.
package com.altatix.automator.web

object SignInScreen {
    /** Path segments (without an extension such as `.html`) that name a sign-in page. */
    private val WORDS = setOf(
        "login", "log-in", "log_in", "logon", "signin", "sign-in", "sign_in",
        "auth", "authenticate", "authorize", "oauth", "oauth2", "sso", "saml", "openid",
    )

    /** Whether [path] (`/users/sign_in`, `/login.html`, `/auth/callback`) is a sign-in page. */
    fun isRoute(path: String): Boolean =
        path.substringBefore('?').substringBefore('#').split('/')
            .any { it.lowercase().substringBefore('.') in WORDS }
}
