/*
 * Holds one page of CommentItem results; the list and meta can be null.
 */
package com.galnotix.app.data

data class CommentPage(val data: List<CommentItem>?, val meta: Meta?)
