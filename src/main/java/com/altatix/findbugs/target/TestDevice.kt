package com.altatix.findbugs.target

/** A device to run tests on, with the platform it belongs to. */
data class TestDevice(
    val id: String,
    val name: String,
    val platform: String,
) {
    companion object {
        const val ANDROID = "Android"
        const val IOS = "iOS"

        /**
         * A UUID in 8-4-4-4-12 hex digits of either case. matches() requires the whole id to fit,
         * so any other id counts as Android.
         */
        private val SIMULATOR = Regex("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")

        /** A device known only by its id; a UUID-shaped id is taken for an iOS simulator. */
        fun named(id: String) = TestDevice(id, id, if (SIMULATOR.matches(id)) IOS else ANDROID)
    }
}
