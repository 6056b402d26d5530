/*
 * Holds one page of feed items plus its page and lastPage numbers.
 */
package com.galnotix.app.data

class FeedBatch(val items: List<FeedItem>, val page: Int, val lastPage: Int)
