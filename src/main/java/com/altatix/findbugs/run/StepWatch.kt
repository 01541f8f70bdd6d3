package com.altatix.findbugs.run

import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.step.StepLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path

/**
 * Hands the current step marks to [onSteps], then every [MaestroChecks.LOOK] re-reads the step log
 * in [folder] and passes the marks on again whenever the log reports a change.
 */
internal suspend fun watchSteps(onSteps: suspend (List<FlowStep>) -> Unit, steps: StepLog, folder: Path) {
    onSteps(steps.marks())
    while (true) {
        delay(MaestroChecks.LOOK)
        // The log read blocks, so it runs on the IO pool, where cancelling the watch interrupts it.
        if (runInterruptible(Dispatchers.IO) { steps.look(folder) }) onSteps(steps.marks())
    }
}
