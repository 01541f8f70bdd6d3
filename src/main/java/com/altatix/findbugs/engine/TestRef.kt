package com.altatix.findbugs.engine

import com.altatix.findbugs.suite.SpecHeader
import com.altatix.mobilepilot.MaestroFlow

/**
 * What a test action is pointed at. [Saved] is a file path; [Draft] is unsaved source text,
 * either a Playwright spec or a mobile flow; [Project] is a list of spec/flow files.
 */
sealed interface TestRef {
    val label: String

    data class Saved(val path: String) : TestRef {
        override val label: String
            get() = path
    }

    data class Draft(val source: String) : TestRef {
        /**
         * A draft has no path, so the label comes from sniffing the source for a spec header.
         */
        override val label: String
            get() = if (SpecHeader.looksLikeSpec(source)) "draft.pw.ts" else "draft.yaml"
    }

    data class Project(val files: List<String>) : TestRef {
        override val label: String
            get() = (files.firstOrNull() ?: "").let {
                // Label is the first file plus a count of the rest, e.g. ["a", "b", "c"] gives "a
                // and 2 more"; an empty list gives "".
                if (files.size > 1) "$it and ${files.size - 1} more" else it
            }
    }

    companion object {
        fun of(flow: MaestroFlow): TestRef = when (flow) {
            is MaestroFlow.File -> Saved(flow.path)
            is MaestroFlow.Draft -> Draft(flow.yaml)
        }

        /** A Playwright spec — `.pw.ts`, or a `.playwright/` file that [SpecHeader] recognizes as a spec. */
        fun spec(path: String): Boolean =
            path.lowercase().endsWith(".pw.ts") ||
                path.startsWith(".playwright/") && SpecHeader.isSpec(path)

        /** A Maestro flow — `.yaml` / `.yml`. */
        fun flow(path: String): Boolean {
            // Lowercased so ".YAML" and ".Yml" also match.
            val p = path.lowercase()
            return p.endsWith(".yaml") || p.endsWith(".yml")
        }
    }
}
