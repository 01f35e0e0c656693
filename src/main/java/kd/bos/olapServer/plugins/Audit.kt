/*
 * Records cube cell writes as documents in an Elasticsearch index. Audit reads connection settings
 * from its properties once, and each cube gets a CubeAuditPlugin. Whenever an input row writer is
 * created, that plugin builds an AuditDataObserver, but only if the current command carries an
 * event id and an index name. The observer turns each added or updated cell into a JSON document
 * of dimension-to-member names plus the first measure value. It collects these in a BulkRequest
 * and sends them asynchronously when the batch fills or on flush, through one lazily created REST
 * client per cube plugin.
 */
package kd.bos.olapServer.plugins

import java.io.Closeable
import java.math.BigDecimal
import java.util.Date

import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.storages.ICubeDataObserver
import kd.bos.olapServer2.storages.plugins.CommandExtendContext
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.tools.DecimalTools

import org.apache.http.HttpHost
import org.apache.http.auth.AuthScope
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.impl.client.BasicCredentialsProvider
import org.decimal4j.immutable.Decimal6f
import org.elasticsearch.action.ActionListener
import org.elasticsearch.action.bulk.BulkRequest
import org.elasticsearch.action.bulk.BulkResponse
import org.elasticsearch.action.index.IndexRequest
import org.elasticsearch.action.support.WriteRequest
import org.elasticsearch.client.RequestOptions
import org.elasticsearch.client.RestClient
import org.elasticsearch.client.RestHighLevelClient
import org.elasticsearch.common.xcontent.XContentType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Construction runs the property initializers and then the init block at the bottom, so the
 * connection fields below hold their configured values before any cube plugin uses them.
 */
class Audit(     context: OlapWorkspacePluginContext,properties:Map<String,String>
) : OlapWorkspaceBasicPlugin<Audit.CubeAuditPlugin> (context, true) {
    private var auditIp: String? = null
    private var auditPort = 0
    private var auditUser: String? = null
    private var auditPassword: String? = null
    private var batchSize = 0

    /**
     * The key is the CubeAuditPlugin class, the same value getKey returns, which ties each cube's
     * plugin instance to this workspace plugin.
     */
    protected override fun getCubePluginKey(): Any {
        return pluginKey
    }

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeAuditPlugin {
        return CubeAuditPlugin(context)
    }

    /**
     * Holds the REST client shared by all observers of one cube and closes it when the plugin is
     * closed.
     */
    inner class CubeAuditPlugin(ctx: CubeWorkspacePluginContext) : CubeWorkspacePlugin(ctx), Closeable {
        @Volatile
        private var _client: RestHighLevelClient? = null

        init {
            // A new observer is registered for every row writer, so each write gets its own batch
            // and timestamp; when createDataObserver returns null the writer runs without
            // auditing.
            ctx.inputRowWriterCreating+= { _, e ->
                val observer = createDataObserver()
                if (observer != null) e.registerObserver(observer)
            }
        }

        fun createDataObserver(): AuditDataObserver? {
          // Auditing is per command: without extended properties, or without both eventId and
          // auditIndex, nothing is observed.
          val extContext= OlapContext.tryGetContext(CommandExtendContext::class.java)
            val exProperties= extContext?.extProperties;
                if (exProperties.isNullOrEmpty()) {
                    return null
                }
                val eventId = exProperties["eventId"] as String?
                val indexName = exProperties["auditIndex"] as String?
                if (eventId.isNullOrEmpty() || indexName.isNullOrEmpty()) {
                    return null
                }
            // connection settings passed with the command override the configured ones, for this command only
            var auditIp = this@Audit.auditIp
            var auditPort = this@Audit.auditPort
            var auditUser = this@Audit.auditUser
            var auditPassword = this@Audit.auditPassword
            var batchSize = this@Audit.batchSize
            // Only when audit.ip is present do the command's values replace all five settings.
            // Missing port or batch size then fall back to 9200 and 1000, not to the configured
            // values.
            if (exProperties["audit.ip"]!=null ) {
                try {
                    auditIp= exProperties["audit.ip"] as String
                    auditPort= (exProperties["audit.port"] as String?)?.toIntOrNull()?:9200
                    auditUser=exProperties["audit.username"] as String?
                    auditPassword=exProperties["audit.password"] as String?
                    batchSize=(exProperties["audit.batchSize"] as String?)?.toIntOrNull()?:1000
                } catch (e: Exception) {
                    logger.error("Get Audit Connect info from Bcm Error : ", e)
                }
            }
                // An existing client is reused as is, so connection values only matter when no
                // client has been made yet. A null ip ends the method with no observer.
                val client = _client ?: createRestHighLevelClient(auditIp ?: return null, auditPort, auditUser, auditPassword)
                return AuditDataObserver(client, context, eventId, indexName, batchSize)

        }

        private fun createRestHighLevelClient(ip: String, port: Int, username: String?, password: String?): RestHighLevelClient {
            // The lock and the second _client check inside it ensure that concurrent callers
            // create at most one client; the volatile field lets the unlocked read in
            // createDataObserver see it.
            synchronized(this) {
                return _client ?: run {
                    var client: RestHighLevelClient
                    // Basic credentials are attached only when both user name and password are
                    // set; otherwise the client connects without authentication.
                    if (username != null && password != null) {
                        val credentialsProvider = BasicCredentialsProvider()
                        credentialsProvider.setCredentials(AuthScope.ANY, UsernamePasswordCredentials(username, password))
                        client = RestHighLevelClient(
                            RestClient.builder(HttpHost(ip, port))
                                .setHttpClientConfigCallback { httpClientBuilder ->
                                    httpClientBuilder.disableAuthCaching()
                                    httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider)
                                }
                        )
                    } else {
                        client = RestHighLevelClient(
                            RestClient.builder(HttpHost(ip, port, "http"))
                        )
                    }
                    _client = client
                    client
                }
            }
        }

        override fun close() {
            _client?.close()
        }

        override fun getKey(): Any {
            return pluginKey
        }
    }

    /**
     * Not thread-aware: it mutates one BulkRequest and one StringBuilder, so it relies on being
     * driven by a single writer.
     */
    class AuditDataObserver(
            private val client: RestHighLevelClient,
            ctx: CubeWorkspacePluginContext,
            private val eventId: String,
            private val indexName: String,
            private val batchSize: Int
    ) : ICubeDataObserver {
        private val bulkRequest = BulkRequest()
        private val row: IInputRow

        init {
            row = ctx.createInputRow()
            // With an IMMEDIATE refresh, Elasticsearch refreshes the index as each bulk completes,
            // so audit records become searchable straight away.
            bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
        }
        /**
         * Captured once per observer, so every document from one write shares the same created
         * time.
         */
        private val now = Date()
        private val str = StringBuilder()

        /**
         * Failures are only logged; the writer is never told that audit records were lost.
         */
        val listener = object: ActionListener<BulkResponse> {
            override fun onResponse(bulkResponse: BulkResponse?) {
                if (bulkResponse != null && bulkResponse.hasFailures()) {
                    logger.error("BulkResponse Error: " + bulkResponse.buildFailureMessage())
                }
            }

            override fun onFailure(e: Exception?) {
                logger.error("BulkResponse Exception: " + e)
            }
        }

        /**
         * row is used as scratch space. For a key with two dimensions, each id is set in turn and
         * read back as a name pair, giving two map entries such as dimension name to member name.
         */
        private fun setKey(json: HashMap<String, Any?>, key: IDimensionKeys) {
            for (i in 0 until key.count) {
                row.setDimensionValue(i, key.get(i))
                val dimensionName = row.getDimensionName(i)
                val memberName = row.getMemberName(i)
                json[dimensionName] = memberName
            }
        }

        override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
            val newValue = value.getMeasureValue(0)
            // Added cells whose first measure is ignoreValue or undefined produce no record.
            if (ignoreValue === newValue || undefined === newValue) return
            val data = HashMap<String, Any?>()
            data["eventId"] = eventId
            setKey(data, key)
            data["newValue"] = measureToString(value)
            data["created"] = now
            val req = IndexRequest(indexName).type("_doc").source(data, XContentType.JSON)
            bulkRequest.add(req, RequestOptions.DEFAULT)
            // With batchSize 1000, the 1000th pending request triggers a send; a batch size of 0
            // or less sends after every request.
            if (bulkRequest.requests().size >= batchSize) {
                bulkAsync()
            }
        }

        override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
            // Unlike onAdded, an undefined value is still recorded here, and measureToString turns
            // it into a null newValue.
            if (value.getMeasureValue(0) === ignoreValue) return
            val data = HashMap<String, Any?>()
            data["eventId"] = eventId
            setKey(data, key)
            data["newValue"] = measureToString(value)
            data["created"] = now
            val req = IndexRequest(indexName).type("_doc").source(data, XContentType.JSON)
            bulkRequest.add(req, RequestOptions.DEFAULT)
            if (bulkRequest.requests().size >= batchSize) {
                bulkAsync()
            }
        }

        /**
         * Only measure 0 is audited. Decimal6f is formatted into the reused buffer, BigDecimal is
         * written without exponent notation, and other values pass through unchanged.
         */
        private fun measureToString(value: IMeasureValues)= value.getMeasureValue(0).let {

            if (it is Decimal6f) {
                str.setLength(0)
                DecimalTools.toString(it, str)
                str.toString()
            } else if (it is BigDecimal) {
                it.toPlainString()
            } else {
                if(it===undefined ){
                    null

                }else{
                    it
                }
            }

        }

        override fun onForcePartition() {}
        /**
         * Sends whatever is left below the batch size, so records are not held until the next full
         * batch.
         */
        override fun onFlush() {
            bulkAsync()
        }

        private fun bulkAsync() {
            if (bulkRequest.requests().isNotEmpty()) {
                client.bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener)
                // Emptying the pending list restarts the batch count used in onAdded and
                // onUpdated.
                bulkRequest.requests().clear()
            }
        }
    }

    companion object {
        private val pluginKey = CubeAuditPlugin::class.java
        /**
         * Uses a named logger, so audit errors can be routed separately from class-based logs.
         */
        private val logger: Logger = LoggerFactory.getLogger("auditLog")
    }

    init {
        auditIp = properties["AuditIp"]
        // A missing or non-numeric port becomes 9200, and a missing or invalid batch size becomes
        // 1000.
        auditPort = properties["AuditPort"]?.toIntOrNull() ?: 9200
        auditUser = properties["AuditUser"]
        auditPassword = properties["AuditPassword"]
        batchSize = properties["BatchSize"]?.toIntOrNull() ?: 1000
        // Printed to standard output at construction; the password is not included.
        println("ES Server   : $auditIp:$auditPort  user:$auditUser")
    }
}
