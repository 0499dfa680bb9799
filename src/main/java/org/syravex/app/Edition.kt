package org.syravex.app

/** The build edition and the ports it uses. */
object Edition {
    val organization = BuildConfig.ORGANIZATION

    /**
     * With organization false, this is 7600 and listenPort is 7700.
     */
    val apiPort = if (organization) 7602 else 7600

    val listenPort = if (organization) 7702 else 7700
}
