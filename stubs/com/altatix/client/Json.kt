// Replaces the maker's client module's JSON: one Jackson 3 mapper with the Kotlin module.
package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.jacksonMapperBuilder

/** The one JSON mapper of the service: Kotlin data classes, trees, and files written by older versions. */
object Json {
    val mapper: JsonMapper = jacksonMapperBuilder()
        // Data files written before a field was dropped still read.
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()

    /** [x] as compact JSON on one line, so it also serves as a JSON Lines record. */
    fun write(x: Any?): String = mapper.writeValueAsString(x)
}
