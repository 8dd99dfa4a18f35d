// Stand-in for the maker's afc.util file and text helpers: plain java.io file operations.
package com.ixdaria.afc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public final class TextUtil {
	/** Sets the permission given as octal digits, such as "755", where the file system has POSIX permissions. */
	public static void setPermission(File f, String octal) {
		int mode = Integer.parseInt(octal, 8);
		Set perms = new HashSet();
		PosixFilePermission[] all = PosixFilePermission.values();
		for (int i = 0; i < all.length; i++) if ((mode & (0400 >> i)) != 0) perms.add(all[i]);
		try {
			Files.setPosixFilePermissions(f.toPath(), perms);
		} catch (Exception e) {
		}
	}

	/** The part of a '/'- or separator-delimited path before its last name, "" when there is none. */
	public static String getParentPath(String path) {
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		return i < 0 ? "" : path.substring(0, i);
	}

	public static void deleteFile(File f) {
		delete(f);
	}

	/** Deletes a file or a whole folder tree. */
	public static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	public static boolean exists(File f) {
		return f != null && f.exists();
	}

	public static boolean isExist(File f) {
		return exists(f);
	}

	/** Creates the folder, with its missing parents when asked; a failure shows as a missing folder. */
	public static void makeDirs(File dir, boolean parents) {
		if (parents) {
			dir.mkdirs();
		} else {
			dir.mkdir();
		}
	}

	public static void mkdirs(File dir, boolean parents) {
		makeDirs(dir, parents);
	}

	public static void createDir(File dir) {
		makeDirs(dir, true);
	}

	/** Copies a file, creating the target's folder, and keeps its last-modified time. */
	public static void copyFile(String src, String dst) throws IOException {
		File target = new File(dst);
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[65536];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		target.setLastModified(new File(src).lastModified());
	}

	/** Sets the last-modified time; with recursive, also on everything beneath a folder. */
	public static void setLastModified(File f, long time, boolean recursive) {
		f.setLastModified(time);
		File[] children = recursive ? f.listFiles() : null;
		for (int i = 0; children != null && i < children.length; i++) {
			setLastModified(children[i], time, true);
		}
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}
}
