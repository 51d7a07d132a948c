/*
 * Runs one command in a fresh su or sh by writing the command and an exit line to the shell's
 * stdin, then waits for the shell to end and reads its output from temporary files, which are
 * deleted afterwards; isRoot relies on it.
 */
package me.shingle.fridaserver.utils

import java.io.File
import java.io.IOException

object Shell {

    val LINE_SEP: String = System.lineSeparator()

    class CommandResult(val result: Int, val successMsg: String, val errorMsg: String?)

    // Runs the command in su (or sh when not rooted). The output goes to files, not pipes: a server
    // started with & keeps what it was given open, and a pipe would not end while it runs.
    fun execCmd(command: String, isRooted: Boolean, isNeedResultMsg: Boolean): CommandResult {
        val out = File.createTempFile("shell", ".out")
        val err = File.createTempFile("shell", ".err")
        try {
            val process = ProcessBuilder(if (isRooted) "su" else "sh")
                .redirectOutput(out).redirectError(err).start()
            process.outputStream.bufferedWriter().use {
                it.write(command + LINE_SEP + "exit" + LINE_SEP)
            }
            // A bare exit ends the shell with the last command's status, which waitFor returns.
            val result = process.waitFor()
            if (!isNeedResultMsg) {
                return CommandResult(result, "", null)
            }
            return CommandResult(result, out.readText().trimEnd(), err.readText().trimEnd())
        } catch (e: IOException) {
            // -1 marks a shell that could not be started or read; the exception text becomes
            // errorMsg.
            return CommandResult(-1, "", e.toString())
        } finally {
            out.delete()
            err.delete()
        }
    }

    fun isRoot(): Boolean = execCmd("id", true, false).result == 0
}
