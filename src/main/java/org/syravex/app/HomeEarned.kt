package org.syravex.app

/** What it's earned — requests, and the counted part. */
data class HomeEarned(val requests: Long, val counted: Long)
