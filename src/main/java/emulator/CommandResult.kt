package emulator

/** The outcome of one [AdbShell] command. */
data class CommandResult(
    val label: String,
    val success: Boolean,
    val stdout: String,
    val stderr: String,
    val startedAtMs: Long,
)
