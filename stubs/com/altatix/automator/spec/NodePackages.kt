// Replaces the maker's way of finding its npm packages: the node_modules folder of stubs/package.json.
package com.altatix.automator.spec

import java.nio.file.Path

/**
 * Where the npm packages (`@playwright/test`, `@ast-grep/cli`) are installed: the setting
 * `FIND_BUGS_NODE` (a system property or an environment variable) names the `node_modules` folder;
 * without it, `stubs/node_modules` beside the folder that holds the jar.
 */
object NodePackages {
    const val SETTING = "FIND_BUGS_NODE"

    val folder: Path by lazy {
        (System.getProperty(SETTING) ?: System.getenv(SETTING))?.let { Path.of(it).toAbsolutePath() }
            ?: Path.of(NodePackages::class.java.protectionDomain.codeSource.location.toURI())
                .parent.resolve("../stubs/node_modules").normalize()
    }

    /** A program an installed package puts in `.bin`. */
    fun bin(name: String): Path = folder.resolve(".bin").resolve(name)

    /** Says what is missing when [file] of the packages is not there, or null when it is. */
    fun missing(file: Path): String? =
        if (java.nio.file.Files.exists(file)) null
        else "$file is missing: run `npm ci` in stubs/, or set $SETTING to the node_modules folder that holds it."
}
