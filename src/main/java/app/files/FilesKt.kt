/*
 * Lists a directory's entries matching a glob, default all, closing the stream.
 */
package app.files

import java.nio.file.Files
import java.nio.file.Path

fun Path.listDirectory(glob: String = "*"): List<Path> = Files.newDirectoryStream(this, glob).use { it.toList() }
