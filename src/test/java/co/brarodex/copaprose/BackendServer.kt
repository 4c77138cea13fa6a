package co.brarodex.copaprose

import java.io.File
import java.net.Socket

/**
 * Runs the backend replacement (stubs/server) for the tests: a fresh process, so each test class
 * starts from the seed data, stopped when the next one starts or the JVM ends.
 */
object BackendServer {

    private var process: Process? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    @JvmStatic
    @Synchronized
    fun restart() {
        stop()
        process = ProcessBuilder("node", File("../stubs/server/server.js").absolutePath)
                .redirectErrorStream(true)
                .redirectOutput(File("target/backend-server.log"))
                .start()
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            try {
                Socket("127.0.0.1", 80).close()
                return
            } catch (notYet: Exception) {
                Thread.sleep(50)
            }
        }
        throw IllegalStateException("backend replacement did not start; see target/backend-server.log")
    }

    @Synchronized
    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }
}
