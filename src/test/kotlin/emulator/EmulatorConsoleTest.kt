/*
 * Starts a stub emulator on a fixed port before each test and stops it after. Its HOME and
 * user.home are separate temp directories, so the stub's token file and the client's can differ.
 */
package emulator

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class EmulatorConsoleTest {
    private val port = 5560
    private val emulatorHome = Files.createTempDirectory("emulator-home").toFile()
    private val userHome = Files.createTempDirectory("user-home").toFile()
    private val savedUserHome = System.getProperty("user.home")
    private lateinit var emulator: Process

    @BeforeTest
    fun startEmulator() {
        System.setProperty("user.home", userHome.path)
        emulator = ProcessBuilder("stubs/android-sdk/emulator/emulator", "-avd", "Test_AVD", "-port", "$port")
            .redirectErrorStream(true).apply { environment()["HOME"] = emulatorHome.path }.start()
        // Blocks until the stub prints its first output line, with stderr merged in, before any
        // test talks to it.
        emulator.inputStream.bufferedReader().readLine()
    }

    @AfterTest
    fun stopEmulator() {
        emulator.destroy()
        emulator.waitFor()
        System.setProperty("user.home", savedUserHome)
    }

    @Test
    fun `finds the emulator port through adb devices`() = runBlocking {
        var found: Int? = null
        // Polls up to 50 times, 200 ms apart, for about 10 seconds while adb picks the stub up,
        // and after a match the remaining rounds do nothing.
        repeat(50) { if (found != port) { delay(200); found = EmulatorConsole.findEmulatorPort() } }
        assertEquals(port, found)
    }

    @Test
    fun `sends console commands, with auth when a token file exists`() = runBlocking {
        assertContains(EmulatorConsole.sendCommand("avd name", port).getOrThrow(), "Test_AVD")
        assertContains(EmulatorConsole.sendCommand("fly", port).exceptionOrNull()!!.message!!, "KO: unknown command")

        // With no token files the first calls pass, and here the stub's copy has a trailing
        // newline yet the plain copy still matches.
        File(emulatorHome, ".emulator_console_auth_token").writeText("secret\n")
        File(userHome, ".emulator_console_auth_token").writeText("secret")
        assertContains(EmulatorConsole.sendCommand("avd name", port).getOrThrow(), "Test_AVD")
        File(userHome, ".emulator_console_auth_token").writeText("guess")
        assertContains(EmulatorConsole.sendCommand("kill", port).exceptionOrNull()!!.message!!, "Auth failed")
        // Leaves time for a wrongly sent kill to end the stub.
        delay(300)
        assertTrue(emulator.isAlive, "the command was sent after a failed auth")
    }
}
