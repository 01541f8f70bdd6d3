package com.altatix.findbugs.engine

import com.altatix.findbugs.run.RunEvidence
import java.nio.file.Path

/**
 * One way of running system tests.
 */
interface TestEngine {
    /**
     * Through Engine.level, this fixes the check level the runs cover.
     */
    val engine: Engine

    /**
     * Whether this engine runs the test at hand.
     */
    fun runs(test: TestRef): Boolean

    /**
     * Run the test once.
     */
    suspend fun run(root: Path, test: TestRef, device: String?, live: RunLive): RunEvidence
}
