/*
 * Abstracts a suspending yes-or-no check of whether a URL answers.
 */
package com.altatix.findbugs.target

interface Answers {
    suspend fun at(url: String): Boolean
}
