package org.syravex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the home panel shows: your devices and the model you serve. */
data class Home(
    /** This phone is a member of a home from this account. */
    val joined: Boolean,
    val name: String,
    val canInvite: Boolean,
    val devices: List<HomeDevice>,
    val model: String?,
    /** This account's own entry among the people, if any. */
    val me: Person? = null,
    val policy: Boolean = false,
    val earn: Boolean = false,
    val people: Map<String, Person> = emptyMap(),
    /** Tokens held in the shared reserve. */
    val reserve: Long = 0,
    /** Which layer range resides on which device. Key: device key, value: layer range. */
    val layers: Map<String, IntRange> = emptyMap(),
    /** Open requests for a reserve issue. */
    val requests: List<TokenAsk> = emptyList(),
    /** Since when the counter has run (unix ms). */
    val measureSince: Long = 0,
    /**
     * What the counter told last time (unix ms). measureSince > measured means
     * a measurement is running now.
     */
    val measured: Long = 0,
) {
    /**
     * Both stamps default to zero, so a fresh Home is not measuring. A start of 2000 against a
     * last report of 1500 reads as running. Equal stamps read as idle.
     */
    val measuring: Boolean get() = measureSince > measured

    /** The open ask of this device, if any. */
    val asked: TokenAsk? get() = requests.firstOrNull { it.member == self?.key }

    /** This account acts within a company. */
    val organization: Boolean get() = policy && me != null

    /**
     * This is false whenever policy is off or me is null. The role must match "admin" exactly,
     * since the comparison is case-sensitive.
     */
    val admin: Boolean get() = organization && me?.role == "admin"

    /** The device running this session — marks which row is you. */
    val self: HomeDevice? get() = devices.firstOrNull { it.self }

    /** Devices serving just now. */
    val on: Int get() = devices.count { it.on }

    /** The name of the device with this key, or the key's start when no device has it. */
    fun nameOf(key: String): String = devices.firstOrNull { it.key == key }?.name ?: key.take(8)

    companion object {
        /** Asks the administrators for more tokens; (sent, what to show). */
        suspend fun askMore(tokens: Long, reason: String): Pair<Boolean, String> =
            withContext(Dispatchers.IO) { askForMore(tokens, reason.trim()) }.fold(
                { true to "Sent. An administrator sees it on a computer or a phone." },
                { false to (it.message ?: "Not sent.") },
            )
    }
}
