/*
 * Lists the five tabs, in order, each with its upper-case label.
 */
package org.syravex.app

enum class Tab(val label: String) { Home("HOME"), Chat("CHAT"), Explore("EXPLORE"), Earn("EARN"), Me("ME") }
