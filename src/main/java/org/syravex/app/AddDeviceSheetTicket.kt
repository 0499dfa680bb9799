/*
 * Stateless function object that creates a ticket, passing 600 to createTicket.
 */
package org.syravex.app

internal object AddDeviceSheetTicket : () -> Result<Ticket> { override fun invoke(): Result<Ticket> = createTicket(600) }
