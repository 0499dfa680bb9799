package org.syravex.app

internal object InitialFormatter : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        // An empty name gives an empty initial; uppercasing "ß" yields "SS".
        return it.take(1).uppercase()
    }
}
