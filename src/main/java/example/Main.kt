/*
 * Picks a job by the first argument and prints its outcome: the emulator's console port, a console
 * command sent to that port, or an AdbShell run given as a tool plus arguments or as one command
 * line.
 */
package example

import emulator.AdbShell
import emulator.EmulatorConsole
import kotlinx.coroutines.runBlocking

/** Runs one job: port | console <command…> | run <tool> <args…> | line <command line>. */
fun main(args: Array<String>) = runBlocking {
    val rest = args.drop(1)
    // With no arguments, the subject is null and the usage line prints.
    when (args.firstOrNull()) {
        "port" -> println(EmulatorConsole.findEmulatorPort() ?: "No emulator is running")
        "console" -> println(
            EmulatorConsole.findEmulatorPort()?.let { port ->
                EmulatorConsole.sendCommand(rest.joinToString(" "), port).getOrElse { "Error: ${it.message}" }
            } ?: "No emulator is running"
        )
        "run" -> println(AdbShell().runCommand("run", rest.firstOrNull().orEmpty(), rest.drop(1)))
        "line" -> println(AdbShell().runCommandLine("line", rest.joinToString(" ")))
        else -> println("Usage: port | console <command…> | run <tool> <args…> | line <command line>")
    }
}
