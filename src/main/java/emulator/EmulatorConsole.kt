package emulator

import ge.devtool.app.util.AdbCommandRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.Socket

/**
 * Communicates with the Android Emulator console (telnet interface).
 * Protocol: TCP connection + authentication with ~/.emulator_console_auth_token.
 * Every request block ends with "OK", every error with "KO: <msg>".
 *
 * Authentication is only performed when a token file exists on the host.
 * Lines are sent with a "\r\n" terminator.
 */
object EmulatorConsole {

    /**
     * Opens one connection per call: greeting, optional auth, the command, then quit. Success
     * returns the trimmed reply, or "OK" when it is blank.
     */
    suspend fun sendCommand(command: String, port: Int): Result<String> = withContext(Dispatchers.IO) {
        try {
            val token = readAuthToken()

            Socket("127.0.0.1", port).use { socket ->
                socket.soTimeout = 10_000
                val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                val writer = PrintWriter(OutputStreamWriter(socket.getOutputStream()), false)

                // Read greeting
                readResponseLines(reader)

                // Authenticate if a token file exists on the host
                if (token != null) {
                    writer.writeCrLfLine("auth $token")
                    val authResp = readResponseLines(reader)
                    // A reply without "OK" stops here, before the command is sent.
                    if (!authResp.contains("OK")) {
                        return@withContext Result.failure(
                            RuntimeException("Auth failed: $authResp")
                        )
                    }
                }

                // Send command
                writer.writeCrLfLine(command)
                val response = readResponseLines(reader)

                // Quit
                writer.writeCrLfLine("quit")

                // The reply is judged by its "KO:" marker, since the console can answer an error
                // without the connection failing.
                val trimmed = response.trim()
                if (trimmed.contains("KO:")) {
                    Result.failure(RuntimeException(trimmed))
                } else {
                    Result.success(trimmed.ifBlank { "OK" })
                }
            }
        } catch (e: Exception) {
            Result.failure(RuntimeException("Emulator console error: ${e.message}", e))
        }
    }

    suspend fun findEmulatorPort(): Int? = withContext(Dispatchers.IO) {
        try {
            val devices = AdbCommandRunner.listDevices().getOrThrow()
            // Takes the first serial like "emulator-5554" in state "device"; the suffix 5554
            // becomes the port. Offline or unauthorized emulators are skipped.
            devices.firstOrNull { it.first.startsWith("emulator-") && it.second == "device" }
                ?.first
                ?.removePrefix("emulator-")
                ?.toIntOrNull()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Send a command line over a `PrintWriter` followed by CRLF (`\r\n`).
     */
    private fun PrintWriter.writeCrLfLine(command: String) {
        print("$command\r\n")
        flush()
    }

    private fun readAuthToken(): String? {
        return try {
            val tokenFile = File(System.getProperty("user.home"), ".emulator_console_auth_token")
            // A missing or blank file gives null, which skips authentication.
            if (tokenFile.exists()) tokenFile.readText().trim().takeIf(String::isNotEmpty) else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads until a line is or ends with "OK" or holds "KO:", or the stream ends; the last line is
     * kept.
     */
    private fun readResponseLines(reader: BufferedReader): String {
        val sb = StringBuilder()
        var line: String
        do {
            line = (reader.readLine() ?: break).trimEnd()
            sb.appendLine(line)
        } while (!line.endsWith("OK") && !line.contains("KO:"))
        return sb.toString()
    }
}
