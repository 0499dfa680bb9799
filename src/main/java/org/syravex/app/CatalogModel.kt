package org.syravex.app

// A catalog entry: model size in billions of parameters (total and active), licence and available quants.
data class CatalogModel(val name: String, val totalB: Float, val activeB: Float, val license: String, val quants: List<Quant>) {
    // Prefer a single-part Q4_K_M quant, else any single-part quant, else none.
    val pick: Quant? get() = quants.firstOrNull { it.parts <= 1 && it.name.uppercase().startsWith("Q4_K_M") }
        ?: quants.firstOrNull { it.parts <= 1 }
}
