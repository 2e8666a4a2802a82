/*
 * Stand-in for ExoPlayer 2.9's DataSource and DataSource.Factory (only the 2.14+ line is served,
 * with another API), in the form the app's EncryptedDataSource implements: open(DataSpec) returns
 * the byte count that can be read (or C.LENGTH_UNSET), read returns C.RESULT_END_OF_INPUT at the
 * end, close must be called after every open, successful or not.
 */
package com.google.android.exoplayer2.upstream

import android.net.Uri
import java.io.IOException

interface DataSource {

    interface Factory {
        fun createDataSource(): DataSource
    }

    fun addTransferListener(transferListener: TransferListener?)

    @Throws(IOException::class)
    fun open(dataSpec: DataSpec): Long

    @Throws(IOException::class)
    fun read(buffer: ByteArray, offset: Int, readLength: Int): Int

    fun getUri(): Uri?

    @Throws(IOException::class)
    fun close()
}
