package org.syravex.app

/** Thrown while Syravex on this phone is still starting. */
class Starting : Exception("Syravex on this phone is still starting. Try again in a moment.")
