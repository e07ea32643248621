/*
 * Decodes the Base64 text given to the writer into bytes and saves them as a .pdf file with a
 * timestamp in its name in shared storage. It returns a Uri for that file, or null if anything
 * fails. On Android Q and later the file is registered through MediaStore in the external files
 * collection and opened via the ContentResolver. On older versions it is written straight into the
 * public Downloads directory, and its Uri comes from FileProvider. Both branches set one output
 * stream, and a single write step fills it.
 */
package io.syvirex.connect

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Base64FileWriter(val context: Context, val stringRepresentation: String) {

    fun save(): Uri? {
        // Locale.US keeps the digits ASCII, so names look like exampleapp_YYYY_MM_dd_HH_mm_ss.pdf.
        // Two saves in the same second produce the same name.
        val date = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(Date()) + ".pdf"
        val filename: String = "exampleapp_$date"
        var outputStream: OutputStream? = null
        var fileUri: Uri? = null
        try {
            // Bad input throws before any file is created, is caught below, and null is returned.
            val pdfAsBytes: ByteArray = Base64.decode(stringRepresentation, Base64.DEFAULT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentResolver: ContentResolver = context.contentResolver
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                fileUri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues)
                // If the insert yields no Uri, no stream is opened, the write step is skipped and
                // null is returned.
                if(fileUri != null) {
                    outputStream = contentResolver.openOutputStream(fileUri)
                }
            } else {
                val path: String =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                val file: File = File(path, filename)
                val authority: String = context.packageName + ".provider"
                // The authority must match a FileProvider declared as the package name plus
                // ".provider". Otherwise getUriForFile throws, and the catch below turns that into
                // null.
                fileUri = FileProvider.getUriForFile(context, authority, file)
                if(file.exists()) {
                    // Replace any existing file with the same name.
                    file.delete()
                }
                outputStream = FileOutputStream(file)
            }
            // Write the decoded bytes to the output stream, which is closed even when writing fails
            outputStream?.use {
                it.write(pdfAsBytes)
                it.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Nothing usable was saved
            fileUri = null
        }
        return fileUri
    }
}
