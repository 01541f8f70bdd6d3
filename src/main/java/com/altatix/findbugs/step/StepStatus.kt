/*
 * Marks a step moves through, starting at PENDING before it runs.
 */
package com.altatix.findbugs.step

enum class StepStatus { PENDING, RUNNING, COMPLETED, FAILED, WARNED, SKIPPED }
