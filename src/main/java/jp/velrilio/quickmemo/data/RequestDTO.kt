/*
 * Describes a JSON-RPC request whose id defaults to a random integer from 0 to 9.
 */
package jp.velrilio.quickmemo.data

import kotlin.random.Random

data class RequestDTO (
        val jsonrpc: String = "2.0",
        val method: String,
        val params: Map<String, Any?>? = null,
        val id: Int = Random.nextInt(10)
)
