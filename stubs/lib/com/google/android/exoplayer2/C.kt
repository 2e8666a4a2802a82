/*
 * Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.C (only the 2.14+ line is served, with
 * another API): the "unset" and "end of input" values the other stand-in pieces share.
 */
package com.google.android.exoplayer2

object C {
    /** A length (of a DataSpec or of what a DataSource can still give) that is not known. */
    const val LENGTH_UNSET = -1L

    /** A time (such as the duration of a source not yet read) that is not known. */
    const val TIME_UNSET = Long.MIN_VALUE + 1

    /** What DataSource.read returns once the input has ended. */
    const val RESULT_END_OF_INPUT = -1
}
