/*
 * Declares three result values: DONE, WAITING and REFUSED.
 */
package com.galnotix.app.stats

enum class DeleteResult { DONE, WAITING, REFUSED }
