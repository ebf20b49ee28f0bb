/*
 * Immutable, Serializable value holding a post's title, text, version, time and URL list.
 */
package jp.velrilio.quickmemo.data

import java.io.Serializable

data class TweetInfoDAO(
    val title: String,
    val text: String,
    val version: String,
    val tweettime: Long,
    val url: List<String>) : Serializable
