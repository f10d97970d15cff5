/*
 * Observers get one notification for each unzip that reads the whole archive without an
 * IOException, and none on failure; the zip itself stays until deleteZipFile is called.
 */
package jp.calbelix.Hanako.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * dir/zipName を destDir に展開し、終わったらObserverに通知する
 */
public class ZipUtil extends Observable {

	private String mZipName;
	private String mDir;
	private String mDestDir;

	public ZipUtil(String zipName, String dir, String destDir) {
		mZipName = zipName;
		mDir = dir;
		mDestDir = destDir;
	}

	public void unzip() {
		byte[] buf = new byte[8192];
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(new File(mDir, mZipName)));
			try {
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					File f = new File(mDestDir, entry.getName());
					if (entry.isDirectory()) {
						f.mkdirs();
						continue;
					}
					// A zip need not hold a directory entry before its files, so each file's
					// parent is created too; entry names like book1/index.html thus land under
					// mDestDir/book1.
					f.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(f);
					try {
						int n;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// 読めないzipは展開できない。ダウンロードのスレッドは止めない
			e.printStackTrace();
			return;
		}
		setChanged();
		notifyObservers();
	}

	public void deleteZipFile() {
		new File(mDir, mZipName).delete();
	}
}
