package org.syravex.app

/**
 * Each call requests a new ticket and returns its result, success or failure, unchanged.
 */
internal object AddDeviceSheetTicket : () -> Result<Any?> { override fun invoke(): Result<Any?> = createTicket(600) }
