/*
 * Keeps files under a "site" folder in the app's private storage, with leading slashes stripped
 * from each path. Call init before the other methods, which resolve paths through the lateinit
 * root.
 */
package com.zenrodex

import android.content.Context
import java.io.File

object Store {
    lateinit var root: File

    fun init(context: Context) {
        root = File(context.filesDir, "site").apply { mkdirs() }
    }

    fun file(path: String): File = File(root, path.trimStart('/'))

    fun read(path: String): ByteArray? {
        val f = file(path)
        // Both a missing path and a directory yield null.
        return if (f.isFile) f.readBytes() else null
    }

    fun write(data: ByteArray, path: String) {
        val f = file(path)
        f.parentFile?.mkdirs()
        // Write to a temporary file first, then move it into place
        val tmp = File(f.path + ".tmp")
        tmp.writeBytes(data)
        tmp.renameTo(f)
    }

    fun remove(path: String) {
        file(path).delete()
    }

    fun size(path: String): Long = file(path).length()
}
