/*
 * Static helpers for dropping a file extension and deleting a file tree.
 */
package jp.calbelix.Hanako.util;

import java.io.File;

public class FileUtil {

	// book.zip → book
	public static String getExtensionRemoved(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	// ディレクトリなら中身ごと削除する
	public static void deleteRecursive(File file) {
		// listFiles gives null for a plain file, which ends the recursion; children go first
		// because delete removes only an empty directory.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}
}
