/*
 * Pairs a news text with its timestamp string, both defaulting to empty.
 */
package v3.smarttech.fms4.user.model

data class TrafficNews(
    var timestamp: String = "",
    var news: String = "",
)
