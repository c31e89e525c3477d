/*
 * Fetches a file over HTTP into a partial file and moves it to the final location once it is
 * complete, resuming from the partial file's current length when that file exists. download blocks
 * the calling thread, calls onProgress after each chunk it writes, and throws IOException on every
 * failure it detects. Except when a 200 response resets it, the partial file is left in place for
 * a later attempt. finalizeFile does the replacement for both the normal path and the 416 path.
 */
package com.evbeto.app

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * HttpURLConnection-based resumable downloader:
 *
 * - Only appends bytes if the server confirms the exact same byte range (HTTP 206)
 * - Restarts download cleanly if server responds with HTTP 200 instead of 206
 * - Fails if the server returns a different range start than requested
 * - On HTTP 416, finalizes the partial file if it already has the full reported size
 * - Ensures APK completeness via `expectedTotalBytes`
 * - Writes to `partFile` and moves it to `finalFile` only after the download is complete
 */
internal object ResumableApkDownloader {

    fun download(
        url: String,
        partFile: File,
        finalFile: File,
        userAgent: String,
        onProgress: (Long, Long, Int) -> Unit
    ) {
        val parent = partFile.parentFile
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw IOException("Unable to create download directory")
        }

        // For example, a 4194304-byte partial file makes the request send Range: bytes=4194304-.
        val startFrom = if (partFile.exists()) partFile.length() else 0L
        var bytesDownloaded = startFrom

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            requestMethod = "GET"
            instanceFollowRedirects = true
            useCaches = false
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty("Accept", "application/vnd.android.package-archive,*/*")
            // Identity encoding keeps the bytes on the wire equal to the file bytes, so the counts
            // match Content-Length and Content-Range.
            setRequestProperty("Accept-Encoding", "identity")
            if (startFrom > 0) {
                setRequestProperty("Range", "bytes=$startFrom-")
            }
        }

        // A value of -1 means unknown. It stays -1 when a 200 response has no Content-Length,
        // which leaves progress at 0 and skips the completeness check.
        var expectedTotalBytes = -1L
        // This selects append mode over truncate mode when the output stream is opened.
        var resumeRequestedAndHonored = false

        try {
            connection.connect()

            when (val responseCode = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    // A 200 response carries the whole body, so the old partial bytes are
                    // discarded and counting starts over.
                    if (partFile.exists() && !partFile.delete()) {
                        throw IOException("Unable to reset partial file")
                    }
                    bytesDownloaded = 0L
                    expectedTotalBytes = connection.contentLengthLong
                }

                HttpURLConnection.HTTP_PARTIAL -> {
                    val contentRange = connection.getHeaderField("Content-Range")
                        ?: throw IOException("206 response without Content-Range")

                    // For "bytes 4194304-9999999/10000000" this parses 4194304.
                    val rangeStart = contentRange.substringAfter("bytes ").substringBefore("-").toLongOrNull()
                        ?: throw IOException("Invalid Content-Range: $contentRange")

                    if (rangeStart != startFrom) {
                        throw IOException("Range mismatch. Requested $startFrom, server returned $rangeStart")
                    }

                    // The total is the text after the last '/'; for the example above it is
                    // 10000000. An unknown total "*", or a header with no '/', fails to parse and
                    // throws.
                    val totalSize = contentRange.lastIndexOf('/').let {
                        if (it == -1) contentRange else contentRange.substring(it + 1)
                    }.toLongOrNull()
                        ?: throw IOException("Invalid total size: $contentRange")

                    expectedTotalBytes = totalSize
                    resumeRequestedAndHonored = true
                }

                416 -> {
                    val rangeHeader = connection.getHeaderField("Content-Range")
                    val reportedSize = rangeHeader
                        ?.substringAfter("*/")
                        ?.toLongOrNull()

                    if (reportedSize != null && partFile.exists() && partFile.length() == reportedSize) {
                        finalizeFile(partFile, finalFile)
                        return
                    }
                    throw IOException("Requested range is not satisfiable")
                }

                else -> {
                    throw IOException("Unexpected HTTP response: $responseCode")
                }
            }

            connection.inputStream.use { input ->
                FileOutputStream(partFile, resumeRequestedAndHonored).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        bytesDownloaded += read

                        // For example, 5000000 of 10000000 bytes gives 50.
                        val progress = if (expectedTotalBytes > 0) {
                            ((bytesDownloaded * 100) / expectedTotalBytes).toInt().coerceAtMost(100)
                        } else {
                            0
                        }

                        onProgress(bytesDownloaded, expectedTotalBytes, progress)
                    }
                    output.flush()
                    // sync forces the bytes to storage before the rename makes the file final.
                    output.fd.sync()
                }
            }

            if (expectedTotalBytes > 0 && bytesDownloaded != expectedTotalBytes) {
                throw IOException("Incomplete APK. Expected $expectedTotalBytes bytes, received $bytesDownloaded bytes")
            }

            finalizeFile(partFile, finalFile)

        } finally {
            connection.disconnect()
        }
    }

    /**
     * The old final file is deleted first. If the rename fails, for example across filesystems,
     * the data is copied instead and the partial file is deleted.
     */
    private fun finalizeFile(partFile: File, finalFile: File) {
        if (finalFile.exists() && !finalFile.delete()) {
            throw IOException("Unable to replace old APK")
        }
        if (!partFile.renameTo(finalFile)) {
            partFile.copyTo(finalFile)
            if (!partFile.delete()) {
                throw IOException("Unable to remove partial file")
            }
        }
    }
}
