/*
 * Plays encrypted local files through ExoPlayer by decrypting them as they are read. open builds a
 * decrypting stream over the file path of the DataSpec's URI, skips to the requested position and
 * works out how many bytes remain. read then hands out decrypted bytes while counting the
 * remainder down, and close releases the stream. open, read and close share the stream, URI,
 * opened flag and remaining count. The TransferListener given to the constructor receives the
 * start, per-read and end events.
 */
package com.daldadex.booklis.audio

import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener

import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

import javax.crypto.Cipher
import javax.crypto.CipherInputStream

class EncryptedDataSource(private val mCipher: Cipher, private val mTransferListener: TransferListener?) : DataSource {

    private var mDataSpec: DataSpec? = null
    private var mUri: Uri? = null
    private var mOpened: Boolean = false
    private var mInputStream: StreamingCipherInputStream? = null
    private var mBytesRemaining: Long = 0

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        //In case the method is called again
        if (mOpened) return mBytesRemaining
        mUri = dataSpec.uri
        mDataSpec = dataSpec
        // If setup, skipping or sizing throws IOException, the stream is closed and all three
        // steps run once more from the start of the file; a second failure propagates to the
        // caller.
        try {
            setupInputStream()
            skipToPosition(dataSpec)
            computeBytesRemaining(dataSpec)
        } catch (e: IOException) {
            //Retry once on failure
            mInputStream?.close()
            setupInputStream()
            skipToPosition(dataSpec)
            computeBytesRemaining(dataSpec)
        }

        // Set only after setup succeeds, so close reports a transfer end only for an open that
        // reported a start.
        mOpened = true
        mTransferListener?.onTransferStart(this, mDataSpec, false)
        return mBytesRemaining
    }

    /**
     * Ignores the given listener; events go only to the listener passed to the constructor.
     */
    override fun addTransferListener(transferListener: TransferListener?) {

    }

    @Throws(IOException::class)
    private fun setupInputStream() {
        // The URI's path is used directly as a file path, so the URI must carry one.
        val encryptedFile = File(mUri!!.path!!)
        val `is` = FileInputStream(encryptedFile)
        mInputStream = StreamingCipherInputStream(`is`, mCipher)

    }

    @Throws(IOException::class)
    private fun skipToPosition(dataSpec: DataSpec) {
        // Skipping goes through the decrypting stream, so dataSpec.position counts decrypted bytes
        // from the file's start.
        mInputStream!!.forceSkip(dataSpec.position)
    }

    private fun computeBytesRemaining(dataSpec: DataSpec) {

        // A known request length is used as is; otherwise the count comes from the stream's
        // available(), and Integer.MAX_VALUE there is treated as unknown and stored as -1.
        if (dataSpec.length != -1L) {
            mBytesRemaining = dataSpec.length
        } else {
            mBytesRemaining = mInputStream!!.available().toLong()
            if (mBytesRemaining == Integer.MAX_VALUE.toLong()) mBytesRemaining = -1L
        }
    }

    @Throws(IOException::class)

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {

        // A zero-length request returns 0 even when no bytes remain.
        if (readLength == 0) return 0

        if (mBytesRemaining == 0L) return C.RESULT_END_OF_INPUT

        val bytesToRead = getBytesToRead(readLength)

        var bytesRead = -1

        // A failed read is tried once more with the same arguments; a second IOException
        // propagates.
        try {
            bytesRead = mInputStream!!.read(buffer, offset, bytesToRead)
        } catch (e: IOException) {
            //Retry once on failure
            bytesRead = mInputStream!!.read(buffer, offset, bytesToRead)
        }

        if (bytesRead == -1) return C.RESULT_END_OF_INPUT

        // An unknown count (-1) is left as is, so later reads stay uncapped.
        if (mBytesRemaining != -1L) mBytesRemaining -= bytesRead.toLong()
        mTransferListener?.onBytesTransferred(this, mDataSpec, false, bytesRead)
        return bytesRead
    }


    override fun getUri(): Uri? {
        return mUri
    }

    @Throws(EncryptedFileDataSourceException::class)
    override fun close() {
        mUri = null

        // The URI, stream and opened flag are cleared even if closing throws; the IOException is
        // then rethrown wrapped in EncryptedFileDataSourceException.
        try {
            if (mInputStream != null) {
                mInputStream!!.close()
            }
        } catch (e: IOException) {
            throw EncryptedFileDataSourceException(e)
        } finally {
            mInputStream = null
            if (mOpened) {
                mOpened = false
                mTransferListener?.onTransferEnd(this, mDataSpec, false)
            }
        }
    }


    /**
     * Caps a read at the remaining count when known: with 300 bytes left and a request of 4096,
     * 300 is read; with -1 the full request passes through.
     */
    private fun getBytesToRead(bytesToRead: Int): Int {
        return if (mBytesRemaining != -1L) {
            Math.min(mBytesRemaining, bytesToRead.toLong()).toInt()
        } else {
            bytesToRead
        }
    }

    /**
     * Decrypting stream whose available() reports the size taken from the underlying stream at
     * construction, and whose forceSkip keeps going until the full count is consumed.
     */
    class StreamingCipherInputStream(inp: InputStream, c: Cipher) : CipherInputStream(inp, c) {

        private var mBytesAvailable: Int = 0

        init {
            try {
                // If the size can't be read, available() reports 0.
                mBytesAvailable = inp.available()
            } catch (e: IOException) {

            }

        }

        @Throws(IOException::class)
        fun forceSkip(bytesToSkip: Long): Long {
            var skipped: Long = 0
            // When skip returns 0, one byte is read to make progress, and end of stream throws
            // EOFException. Skipping 10 where skip gives 4 and then 0: 4, then 1 by read, then
            // skip(5) finishes at 10.
            while (skipped < bytesToSkip) {
                var count = skip(bytesToSkip - skipped)
                if (count == 0L) {
                    count = read().toLong()
                    if (count == -1L) throw EOFException()
                    else count = 1
                }
                skipped += count
            }
            return skipped
        }

        override fun available(): Int {
            return mBytesAvailable
        }
    }

    /**
     * Wraps an IOException thrown while closing the stream.
     */
    class EncryptedFileDataSourceException : IOException {
        constructor(cause: IOException) : super(cause)
    }
}
