// Replaces the maker's mobile pilot module: the flow a Maestro run takes.
package com.altatix.mobilepilot

/** A Maestro flow: a saved file of the folder ([path] relative to it) or a draft's [yaml]. */
sealed interface MaestroFlow {
    data class File(val path: String) : MaestroFlow

    data class Draft(val yaml: String) : MaestroFlow
}
