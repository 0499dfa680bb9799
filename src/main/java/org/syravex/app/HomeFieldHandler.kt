/*
 * Walks the top-level fields of a home reply and spreads them over many caller-owned holders,
 * lists and maps. Scalar fields overwrite their Ref. Nested messages at 3, 4, 10, 11 and 19 get
 * fresh holders for each occurrence and are read by a matching reader. Each then becomes one
 * record, which is appended or stored under the node string that the reader filled in. Fields 5
 * and 6 pass shared holders straight to their readers. Field numbers not listed, such as 8 or 9,
 * are ignored.
 */
package org.syravex.app

import kotlin.jvm.internal.Ref

// ── home reply, field by field ─────────────────────────────────────
internal class HomeFieldHandler(
    private val joined: Ref.BooleanRef,
    private val name: Ref.ObjectRef<String>,
    private val infos: MutableList<HomeInfo>,
    private val live: MutableMap<String, HomeLive>,
    private val canInvite: Ref.BooleanRef,
    private val earned: MutableMap<String, HomeEarned>,
    private val people: MutableMap<String, Person>,
    private val reserve: Ref.LongRef,
    private val earn: Ref.BooleanRef,
    private val policy: Ref.BooleanRef,
    private val measureSince: Ref.LongRef,
    private val measured: Ref.LongRef,
    private val requests: MutableList<TokenAsk>,
    private val layers: MutableMap<String, IntRange>,
    private val model: Ref.ObjectRef<String>,
    private val self: Ref.ObjectRef<String>,
) : (Int, ProtoReader.Value) -> Unit {
    override fun invoke(f: Int, v: ProtoReader.Value) {
        when (f) {
            // The field's presence alone marks the home as joined, and its value is not read.
            1 -> joined.element = true
            2 -> name.element = v.string
            3 -> {
                // Strings start as "" because a new ObjectRef holds null, and the nested message
                // may omit any of its fields.
                val key = Ref.ObjectRef<String>()
                key.element = ""
                val deviceName = Ref.ObjectRef<String>()
                deviceName.element = ""
                val platform = Ref.IntRef()
                val os = Ref.ObjectRef<String>()
                os.element = ""
                val memory = Ref.LongRef()
                v.inner?.forEach(HomeNodeReader(deviceName, platform, os, memory, key))
                // Unknown platform codes show as "Device".
                infos.add(
                    HomeInfo(
                        key.element,
                        deviceName.element,
                        PLATFORM_NAMES.getOrElse(platform.element) { "Device" },
                        os.element,
                        memory.element
                    )
                )
            }

            4 -> {
                val node = Ref.ObjectRef<String>()
                node.element = ""
                val cpu = Ref.FloatRef()
                val offered = Ref.LongRef()
                val today = Ref.LongRef()
                val layerTokens = Ref.LongRef()
                v.inner?.forEach(HomeResourceReader(cpu, offered, today, layerTokens, node))
                // Entries are keyed by node, so a second entry for the same node replaces the
                // first. An entry with no node is stored under "".
                live[node.element] = HomeLive(cpu.element, offered.element, today.element, layerTokens.element)
            }

            // Layers and model are shared holders, not per-entry ones, so every field 5 writes
            // into the same map and string.
            5 -> v.inner?.forEach(HomeLayerReader(layers, model))

            6 -> v.inner?.forEach(HomeSelfReader(self))

            // Any nonzero number counts as true, here and in fields 13 and 14.
            7 -> canInvite.element = v.number != 0L

            10 -> {
                val node = Ref.ObjectRef<String>()
                node.element = ""
                val checked = Ref.LongRef()
                val alone = Ref.LongRef()
                val requestCount = Ref.LongRef()
                v.inner?.forEach(HomeCountReader(checked, alone, requestCount, node))
                // Counted is the sum of the two parts, so checked 3 and alone 2 give
                // HomeEarned(requests, 5).
                earned[node.element] = HomeEarned(requestCount.element, checked.element + alone.element)
            }

            11 -> {
                val node = Ref.ObjectRef<String>()
                node.element = ""
                val role = Ref.ObjectRef<String>()
                role.element = ""
                val department = Ref.ObjectRef<String>()
                department.element = ""
                val group = Ref.ObjectRef<String>()
                group.element = ""
                val left = Ref.LongRef()
                val machine = Ref.BooleanRef()
                v.inner?.forEach(HomeAccessReader(role, department, left, machine, group, node))
                // As with live figures, a later entry for the same node overwrites the earlier
                // Person.
                people[node.element] =
                    Person(role.element, department.element, group.element, left.element, machine.element)
            }

            12 -> reserve.element = v.number
            13 -> earn.element = v.number != 0L
            14 -> policy.element = v.number != 0L
            19 -> {
                val node = Ref.ObjectRef<String>()
                node.element = ""
                val tokens = Ref.LongRef()
                val reason = Ref.ObjectRef<String>()
                reason.element = ""
                val at = Ref.LongRef()
                v.inner?.forEach(HomeBudgetReader(tokens, reason, at, node))
                // Only asks that name a node are kept.
                if (node.element.length > 0) {
                    requests.add(TokenAsk(node.element, tokens.element, reason.element, at.element))
                }
            }

            // Both numbers are stored exactly as read.
            20 -> measureSince.element = v.number
            21 -> measured.element = v.number
        }
    }
}
