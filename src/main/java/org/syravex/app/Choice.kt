package org.syravex.app

// A selectable option: display texts together with the model and quant it stands for.
data class Choice(val title: String, val tag: String, val line: String, val model: CatalogModel, val quant: Quant)
