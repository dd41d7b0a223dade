package ge.devtool.app.util

import kotlin.time.Duration.Companion.seconds

/** Runs adb's own queries. */
object AdbCommandRunner {

    /** The devices that `adb devices` lists, as (serial, state), e.g. ("emulator-5554", "device"). */
    fun listDevices(): Result<List<Pair<String, String>>> = runCatching {
        val result = ProcessRunner.runBlocking(listOf(ProcessRunner.resolveCommand("adb"), "devices"), 30.seconds)
        check(result.isSuccess) { "adb devices failed: ${result.stderr.trim()}" }
        // Only lines after the header count; lines with fewer than two fields, such as the
        // trailing blank line, are dropped.
        result.stdout.lines()
            .dropWhile { !it.startsWith("List of devices attached") }.drop(1)
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 2 }
            .map { it[0] to it[1] }
    }
}
