/*
 * Checks AdbShell against a working adb: commands run both as argument lists and as parsed command
 * lines, other tools are refused with the given name in stderr, quoting survives parsing, and a
 * timeout gives a failed result rather than a hang.
 */
package emulator

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTime

class AdbShellTest {
    private val shell = AdbShell()

    @Test
    fun `runs adb and refuses any other tool`() = runBlocking {
        val version = shell.runCommand("v", "adb", listOf("version"))
        assertTrue(version.success, version.stderr)
        assertContains(version.stdout, "Android Debug Bridge")
        assertTrue(shell.runCommandLine("v", "adb version").success)

        // The path ends in adb but climbs out through dot segments, so it is refused, and stderr
        // quotes only its first 40 characters.
        val path = "/usr/lib/android-sdk/platform-tools/adb/../../../../bin/adb"
        val refused = shell.runCommand("p", path, listOf("version"))
        assertFalse(refused.success)
        assertEquals("", refused.stdout)
        assertContains(refused.stderr, "(got: ${path.take(40)})")
        assertContains(shell.runCommandLine("s", "sh -c \"echo hi\"").stderr, "(got: sh)")
    }

    @Test
    fun `a non-zero exit fails with stderr and a quoted argument stays one`() = runBlocking {
        // No device has this serial, so adb exits non-zero, and its error names the serial whole,
        // space included.
        val result = shell.runCommandLine("q", "adb -s 'emulator 5598' get-state")
        assertFalse(result.success)
        assertContains(result.stderr, "'emulator 5598'")
    }

    @Test
    fun `a command past the timeout is ended as a failed result`() = runBlocking {
        lateinit var result: CommandResult
        val took = measureTime {
            // Waiting for an absent serial does not end by itself, so only the 1-second limit
            // stops it, and the 5-second bound below confirms that.
            result = AdbShell(1.seconds).runCommand("w", "adb", listOf("-s", "emulator-5598", "wait-for-device"))
        }
        assertFalse(result.success)
        assertContains(result.stderr, "Execution error")
        assertTrue(took < 5.seconds, "took $took")
    }
}
