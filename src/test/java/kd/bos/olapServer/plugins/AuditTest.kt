/*
 * Checks the Audit plug-in end to end. Each test starts a command through startCommand, feeds cell
 * changes to the observer the plug-in registers, and reads back what reached Elasticsearch or a
 * local HTTP server. Every plug-in, client and server a test opens is added to closing, which is
 * emptied after each test. Written documents may not be searchable at once, so documents polls
 * rather than reading once.
 */
package kd.bos.olapServer.plugins

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import kd.bos.olapServer.example.keyOf
import kd.bos.olapServer.example.startCommand
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.storages.ICubeDataObserver
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext

import org.apache.http.HttpHost
import org.decimal4j.immutable.Decimal6f
import org.elasticsearch.ElasticsearchStatusException
import org.elasticsearch.action.search.SearchRequest
import org.elasticsearch.client.RequestOptions
import org.elasticsearch.client.RestClient
import org.elasticsearch.client.RestHighLevelClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Runs against the Elasticsearch that elasticsearch.sh starts on 127.0.0.1:9200.
class AuditTest {
    /**
     * JUnit creates a new instance for each test method, so every test writes to its own index and
     * never counts another test's hits.
     */
    private val index = "audit-test-" + System.nanoTime()
    /**
     * In this cube, Entity has E1 at index 0 and E2 at index 1, and Account has only Cash, so
     * keyOf(1, 0) names E2/Cash.
     */
    private val cube = CubeWorkspacePluginContext(listOf("Entity", "Account"), listOf(listOf("E1", "E2"), listOf("Cash")))
    private val closing = ArrayList<Closeable>()

    @AfterEach
    fun close() = closing.forEach { it.close() }

    /**
     * AuditIp is always set. The settings come after it in mapOf, so a pair with the same key
     * replaces it. The default ext holds both eventId and this test's auditIndex.
     */
    private fun command(vararg settings: Pair<String, String>, ext: Map<String, Any?>? = mapOf("eventId" to "ev", "auditIndex" to index)): List<ICubeDataObserver> {
        val (plugin, observers) = startCommand(cube, mapOf("AuditIp" to "127.0.0.1", *settings), ext)
        closing += plugin
        return observers
    }

    private fun documents(count: Int): List<Map<String, Any?>> {
        val es = RestHighLevelClient(RestClient.builder(HttpHost("127.0.0.1", 9200))).also { closing += it }
        // It tries up to 100 times, 100 ms apart, for about ten seconds. If that runs out, it
        // gives up with an empty list, which the callers' assertions then reject.
        repeat(100) {
            // A status error, such as a missing index before the first write, counts as no hits.
            val hits = try { es.search(SearchRequest(index), RequestOptions.DEFAULT).hits.hits } catch (e: ElasticsearchStatusException) { emptyArray() }
            // It returns once there are at least count hits, so extra documents go unnoticed here.
            if (hits.size >= count) return hits.map { it.sourceAsMap }
            Thread.sleep(100)
        }
        return emptyList()
    }

    @Test
    fun auditedCommandWritesAddedAndUpdatedCells() {
        val observer = command().single()
        observer.onAdded(keyOf(0, 0), IMeasureValues { Decimal6f.valueOf("100.5") })
        observer.onAdded(keyOf(1, 0), IMeasureValues { BigDecimal("1E+3") })
        // Adding with ignoreValue or undefined is expected to write nothing. Updating to undefined
        // writes a null newValue, and updating with ignoreValue writes nothing, so these six calls
        // give three documents.
        observer.onAdded(keyOf(0, 0), IMeasureValues { ignoreValue })
        observer.onAdded(keyOf(1, 0), IMeasureValues { undefined })
        observer.onUpdated(keyOf(0, 0), IMeasureValues { undefined })
        observer.onUpdated(keyOf(1, 0), IMeasureValues { ignoreValue })
        observer.onFlush()
        val docs = documents(3)
        // The comparison uses a set because hit order is not fixed. The value 1E+3 must come back
        // as the plain string 1000.
        assertEquals(setOf(listOf("E1", "100.5"), listOf("E2", "1000"), listOf("E1", null)), docs.map { listOf(it["Entity"], it["newValue"]) }.toSet())
        // Each document has exactly five fields: eventId, both dimensions, newValue and created.
        assertTrue(docs.all { it["eventId"] == "ev" && it["Account"] == "Cash" && it["created"] != null && it.size == 5 })
    }

    @Test
    fun fullBatchIsSentBeforeFlush() {
        val observer = command("BatchSize" to "2").single()
        observer.onAdded(keyOf(0, 0), IMeasureValues { Decimal6f.ONE })
        observer.onAdded(keyOf(1, 0), IMeasureValues { Decimal6f.ONE })
        // No onFlush is called here, so these hits show that filling a batch of two is enough to
        // send it.
        assertEquals(2, documents(2).size)
    }

    @Test
    fun unauditedCommandsRegisterNoObserver() {
        // A null context, a missing eventId or an empty auditIndex must each leave the command
        // unaudited.
        for (ext in listOf(null, mapOf("auditIndex" to index), mapOf("eventId" to "ev", "auditIndex" to ""))) {
            assertEquals(emptyList<ICubeDataObserver>(), command(ext = ext))
        }
        // no server configured for the plug-in nor given by the command
        assertEquals(emptyList<ICubeDataObserver>(), startCommand(CubeWorkspacePluginContext(listOf("Entity"), listOf(listOf("E1"))), emptyMap(), mapOf("eventId" to "ev", "auditIndex" to index)).second)
    }

    @Test
    fun commandConnectionReplacesPluginSettings() {
        val ext = mapOf("eventId" to "ev", "auditIndex" to index, "audit.ip" to "127.0.0.1", "audit.port" to "9200")
        // Nothing is listening on AuditPort 1. A document in the index therefore shows that
        // audit.ip and audit.port from the command were used instead.
        command("AuditPort" to "1", ext = ext).single().run { onAdded(keyOf(0, 0), IMeasureValues { Decimal6f.ONE }); onFlush() }
        assertEquals(1, documents(1).size)
    }

    @Test
    fun credentialsAnswerBasicChallenge() {
        val received = CompletableFuture<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x ->
            val auth = x.requestHeaders.getFirst("Authorization")
            // A request without credentials gets a 401 with a Basic challenge. Only a request that
            // answers it completes received.
            if (auth == null) x.responseHeaders.add("WWW-Authenticate", "Basic realm=\"es\"") else received.complete(auth)
            x.sendResponseHeaders(if (auth == null) 401 else 200, -1)
            x.close()
        }
        server.start()
        closing += Closeable { server.stop(0) }
        val settings = arrayOf("AuditPort" to "${server.address.port}", "AuditUser" to "user", "AuditPassword" to "secret")
        command(*settings).single().run { onAdded(keyOf(0, 0), IMeasureValues { Decimal6f.ONE }); onFlush() }
        // The Authorization header must arrive within ten seconds and carry user:secret encoded in
        // Base64.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".toByteArray()), received.get(10, TimeUnit.SECONDS))
    }
}
