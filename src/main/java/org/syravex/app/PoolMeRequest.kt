package org.syravex.app

import org.json.JSONObject

// Fetches the current user's pool entry; the request body is left at its default
private val PoolMeRequest: (String) -> JSONObject = { Account.call("GET", "/pool/me", token = it) }
