package org.syravex.app

// The account call itself.
class SecurityActWork(private val block: () -> Result<*>) {
    /**
     * block does not suspend, so it runs on whatever dispatcher calls this.
     */
    suspend operator fun invoke() = block()
}
