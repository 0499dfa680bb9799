package org.syravex.app

/** Steps of an answer: `Piece` carries streamed text, `Done` closes with the
 *  token count and timings, `Failed` carries an error message. */
sealed interface AskStep {
    data class Piece(val text: String) : AskStep
    /**
     * Ends the stream, with the same millisecond timings as Answered.
     */
    data class Done(val tokens: Int, val ttftMs: Float, val tpotMs: Float) : AskStep
    data class Failed(val message: String) : AskStep
}
