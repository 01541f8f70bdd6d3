package com.altatix.findbugs

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** The service over a fresh data folder, built as the start builds it. */
fun bugs(agent: List<String> = emptyList()): FindBugs =
    FindBugs(Files.createTempDirectory("find-bugs-data"), Path.of("target").toAbsolutePath(), "find-bugs", agent)

/** Calls one command as the start does, in [cwd], and returns the lines it answered. */
fun FindBugs.say(cwd: Path, vararg args: String, input: String = ""): List<String> = runBlocking {
    val lines = ArrayList<String>()
    call(args.toList(), cwd, input) { lines.add(it) }
    lines
}

/** A folder of files given as path to text. */
fun folder(vararg files: Pair<String, String>): Path {
    val root = Files.createTempDirectory("find-bugs-folder").toRealPath()
    for ((path, text) in files) Files.createDirectories(root.resolve(path).parent).let { Files.writeString(root.resolve(path), text) }
    return root
}
