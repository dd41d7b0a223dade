package emulator

import ge.devtool.app.util.ProcessRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Runs shell commands via the ADB tool.
 * [runCommand] only accepts the "adb" and "emulator" tools.
 *
 * Uses ProcessRunner with a timeout. Adds:
 *   - the start time of each execution (millis)
 *   - command-allowlist enforcement (adb/emulator only)
 */
class AdbShell(private val timeout: Duration = 30.toDuration(DurationUnit.SECONDS)) {

    /**
     * The tool name must be exactly "adb" or "emulator"; a path or other binary is refused before
     * anything is resolved or started.
     */
    suspend fun runCommand(
        label: String,
        tool: String,
        args: List<String>,
    ): CommandResult {
        // Enforce allowlist: only "adb" or "emulator" binaries are allowed
        val allowedCommands = setOf("adb", "emulator")
        // A rejected tool is echoed cut to 40 characters, and the result is marked failed without
        // a process being run.
        if (tool !in allowedCommands) {
            return CommandResult(
                label, false, "",
                "Only ${allowedCommands.joinToString(" and ")} commands can be run here (got: ${tool.take(40)})",
                System.currentTimeMillis(),
            )
        }

        val command = listOf(ProcessRunner.resolveCommand(tool)) + args
        return execute(label, command)
    }

    /**
     * This path splits the line; its first word is the tool, held to the same allowlist by
     * [runCommand].
     */
    suspend fun runCommandLine(
        label: String,
        commandLine: String,
    ): CommandResult {
        val command = ProcessRunner.splitCommandLine(commandLine)
        return runCommand(label, command.firstOrNull().orEmpty(), command.drop(1))
    }

    private suspend fun execute(
        label: String,
        command: List<String>,
    ): CommandResult = withContext(Dispatchers.IO) {
        // Taken before the process starts, so failures and timeouts carry the same start time as
        // successes.
        val startedAtMs = System.currentTimeMillis()
        try {
            val result = ProcessRunner.runBlocking(
                command = command,
                timeout = timeout,
            )
            CommandResult(
                label = label,
                success = result.isSuccess,
                stdout = result.stdout,
                stderr = result.stderr,
                startedAtMs = startedAtMs,
            )
        } catch (e: Exception) {
            // Any exception, including a timeout from ProcessRunner, becomes a failed result
            // instead of propagating.
            CommandResult(
                label = label,
                success = false,
                stdout = "",
                stderr = "Execution error: ${e.message}",
                startedAtMs = startedAtMs,
            )
        }
    }
}
