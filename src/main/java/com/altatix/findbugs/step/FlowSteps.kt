package com.altatix.findbugs.step

import java.io.StringReader

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

/** A flow's step lines: the onFlowStart hook first, then the steps themselves, then the onFlowComplete hook. */
data class FlowSteps(
    val start: List<Int> = emptyList(),
    val main: List<Int> = emptyList(),
    val complete: List<Int> = emptyList(),
) {
    /** Every step in run order. */
    val lines: List<Int>
        get() = start + main + complete

    companion object {
        /** Scans a flow's YAML for its step lines. Null when the document can't be read or holds no step sequence. */
        fun parse(yaml: String): FlowSteps? {
            val documents =
                try {
                    // Composing to nodes rather than loading objects keeps each node's start mark,
                    // which is where the step lines come from.
                    Yaml(
                        SafeConstructor(
                            LoaderOptions().apply {
                                // A repeated key makes the parse fail.
                                setAllowDuplicateKeys(false)
                            },
                        ),
                    ).composeAll(StringReader(yaml)).toList()
                } catch (_: YAMLException) {
                    // Malformed YAML, including a repeated key, gives null rather than partial
                    // steps.
                    return null
                }
            // A config document leads the stream and isn't a flow. A sequence flow carries no header at all.
            val header = documents.firstOrNull() as? MappingNode
            // With a header, the flow must be the second document, so a header alone gives null.
            // For "appId: x", "---", "- launchApp", the one step is on line 3.
            val flow = (if (header != null) documents.getOrNull(1) else documents.firstOrNull()) as? SequenceNode ?: return null
            return FlowSteps(hook(header, "onFlowStart"), lines(flow), hook(header, "onFlowComplete"))
        }

        /** Lines of the steps listed under [key] in the header, or empty when there are none. */
        private fun hook(
            header: MappingNode?,
            key: String,
        ): List<Int> =
            (header?.value?.firstOrNull { (it.keyNode as? ScalarNode)?.value == key }?.valueNode as? SequenceNode)?.let(::lines).orEmpty()

        /**
         * Only top-level items count, so a step's nested keys add no lines.
         */
        private fun lines(list: SequenceNode): List<Int> = list.value.map(::line)

        /** One-based line a node starts on. */
        private fun line(node: Node): Int = node.startMark.line + 1
    }
}
