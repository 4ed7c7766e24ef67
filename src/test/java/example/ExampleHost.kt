package example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: runs each line of the command file named by -Dcommands through Host and prints the
 * answers. A line is a command with its JSON arguments, "answer accepted|cancelled" for the screen
 * the last command started, "wait <ms>", or "send <bytes>" (into the TUN device); # starts a comment.
 * $FILES in the arguments stands for the app's files directory.
 * mvn -q test -Dtest=ExampleHost -Dcommands=src/test/java/example/sample.commands
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = Host()
        File(System.getProperty("commands")).forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"), limit = 2)
            // A blank line splits into one empty word, so it is skipped like a comment; limit 2
            // keeps the JSON arguments whole.
            if (words[0].isEmpty() || words[0].startsWith("#")) return@forEachLine
            println("> ${line.trim()}")
            val answer = when (words[0]) {
                "answer" -> host.answer(words.getOrNull(1) == "accepted")
                "wait" -> host.pass(words[1].toLong()).let { "waited" }
                "send" -> host.send(words[1].toInt()).let { "sent" }
                else -> host.call(words[0], (words.getOrNull(1) ?: "{}").replace("\$FILES", host.app.filesDir.path))
            }
            // Null means a screen awaits; a later "answer" line prints the command's result.
            println("< ${answer ?: "(waiting for the screen's answer)"}")
        }
    }
}
