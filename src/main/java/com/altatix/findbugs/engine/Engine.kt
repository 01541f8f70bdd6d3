package com.altatix.findbugs.engine

import com.altatix.findbugs.check.CheckLevel

/**
 * The kinds of test a project can run, each with the check level it covers:
 * the project's own tests are unit, and the written specs are UI.
 */
enum class Engine(val level: CheckLevel) {
    /** The project's own unit tests. */
    PROJECT(CheckLevel.UNIT),

    /** A web spec run by Playwright. */
    PLAYWRIGHT(CheckLevel.UI),

    /** A Maestro flow. */
    MAESTRO(CheckLevel.UI),
}
