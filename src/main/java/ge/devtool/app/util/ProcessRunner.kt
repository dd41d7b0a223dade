package ge.devtool.app.util

import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import kotlin.time.Duration

/**
 * Finds the Android SDK tools and runs external processes with a timeout.
 */
object ProcessRunner {

    class Result(val isSuccess: Boolean, val stdout: String, val stderr: String)

    /**
     * Quoted and unquoted pieces glued together form one argument, e.g. -s'a b' gives "-sa b" once
     * the quotes are stripped.
     */
    private val argument = Regex("""(?:[^\s"']+|"[^"]*"|'[^']*')+""")
    private val quoted = Regex(""""([^"]*)"|'([^']*)'""")

    /**
     * The tool inside the SDK named by ANDROID_HOME (else ANDROID_SDK_ROOT) when it is executable
     * there, otherwise the bare name, found on PATH.
     */
    fun resolveCommand(tool: String): String {
        val sdk = System.getenv("ANDROID_HOME") ?: System.getenv("ANDROID_SDK_ROOT") ?: return tool
        val file = File(sdk, if (tool == "emulator") "emulator/emulator" else "platform-tools/$tool")
        return if (file.canExecute()) file.absolutePath else tool
    }

    /** Splits on whitespace; single or double quotes keep what they hold as one argument. */
    fun splitCommandLine(line: String): List<String> =
        argument.findAll(line).map { arg ->
            quoted.replace(arg.value) { it.groupValues[1] + it.groupValues[2] }
        }.toList()

    /**
     * Runs [command], reading stdout and stderr while it runs. Past [timeout] the process is
     * ended and a [TimeoutException] thrown.
     */
    fun runBlocking(command: List<String>, timeout: Duration): Result {
        val process = ProcessBuilder(command).start()
        // Both streams are read on their own threads while the process runs, so a full pipe cannot
        // stall it before waitFor returns.
        val stdout = drain(process.inputStream)
        val stderr = drain(process.errorStream)
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw TimeoutException("${command.first()} timed out after $timeout")
        }
        return Result(process.exitValue() == 0, stdout(), stderr())
    }

    /**
     * A daemon reader left running after a timeout cannot keep the JVM alive; the returned
     * function waits for the full text.
     */
    private fun drain(stream: InputStream): () -> String {
        var text = ""
        val reader = thread(isDaemon = true) { text = stream.bufferedReader().readText() }
        return { reader.join(); text }
    }
}
