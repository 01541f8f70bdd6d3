package com.altatix.findbugs.target

import com.altatix.process.LocalProcesses
import com.altatix.process.Processes

/**
 * Created once and shared by every use in this file.
 */
private val PROCESSES: Processes = LocalProcesses()
