package org.syravex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The home's brain: its state from the node, and the model being downloaded into it. */
object Brain {
    /** A model download: bytes done of total, then ready once it runs, or why it failed. */
    data class Pull(val model: String, val done: Long, val total: Long, val ready: Boolean = false, val error: String? = null)

    /** The latest download, as Compose state so screens follow its progress. */
    var pull by mutableStateOf<Pull?>(null)
        private set

    /** This node's view of the home (blocking); null when the agent cannot be read. */
    fun home(): Home? = fetchHome()

    /** The cluster under the home just read, with its plan, from a second GetCluster (blocking). */
    @Suppress("UNUSED_PARAMETER")
    fun cluster(home: Home): ClusterView? = fetchCluster()

    /** Downloads the chosen model in the background with its progress in [pull], then runs it. */
    fun start(choice: Choice) {
        val model = choice.model.name
        pull = Pull(model, 0, choice.quant.bytes)
        Thread {
            var added = model
            val error = pullModel(model, choice.quant.name, { _, done, total ->
                pull = Pull(model, done, if (total > 0) total else choice.quant.bytes)
            }) { added = it.ifEmpty { model } }
            val failed = error ?: runModel(added)
            pull = pull?.copy(ready = failed == null, error = failed)
        }.start()
    }
}

/** The catalog of models the agent can download. */
internal fun loadChoices(): Result<List<CatalogModel>> = CatalogLoader()

/** The models stored on this phone's agent. */
internal fun loadStored(): Result<List<StoredModel>> = ModelsLoader()

/** One choice per catalog model that has a quant to pick. */
internal fun choices(models: List<CatalogModel>): List<Choice> = models.mapNotNull { m ->
    m.pick?.let { q ->
        Choice(m.name, "%.0fB".format(m.totalB),
            listOf("%.1fB active".format(m.activeB), m.license).filter { it.isNotBlank() }.joinToString(" · "), m, q)
    }
}
