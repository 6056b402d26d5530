/*
 * Pairs a visible flag with the posted CommentItem, which may be null.
 */
package com.galnotix.app.data

data class CommentPosted(val visible: Boolean, val comment: CommentItem?)
