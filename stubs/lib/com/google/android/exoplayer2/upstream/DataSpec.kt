/*
 * Stand-in for ExoPlayer 2.9's DataSpec (only the 2.14+ line is served, with another API): which
 * bytes of a URI a DataSource is to open, from byte [position], [length] bytes or to the end
 * (C.LENGTH_UNSET).
 */
package com.google.android.exoplayer2.upstream

import android.net.Uri

class DataSpec(val uri: Uri, val position: Long, val length: Long)
