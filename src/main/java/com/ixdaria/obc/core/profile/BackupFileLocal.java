package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BackupFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * A source file as found on the local disk, with the attributes the index compares: size, last
 * modified time, the POSIX permission string (such as "rw-r--r--", "" where the file system has
 * none) and its checksum file once a task has made one.
 */
public class BackupFileLocal extends BackupFile {
    private final File file;
    private File checksumFile;

    public BackupFileLocal(File file, String fullPath) {
        super(null, file.isDirectory() ? "T" : "F", "", fullPath, file.getName(), file.lastModified(), "", true, "",
              file.length(), file.length(), "", 0, 0, "", "", "", "", "", "", "", "", "", "0", "",
              System.currentTimeMillis(), 0, -1, false, -1, "");
        this.file = file;
        setLastModified(Long.toString(file.lastModified()));
        setFileSystemObjectType((byte) (file.isDirectory() ? 0 : 2));
        try {
            setFilePermission(PosixFilePermissions.toString(
                    Files.getPosixFilePermissions(file.toPath(), LinkOption.NOFOLLOW_LINKS)));
        } catch (Exception e) {
            setFilePermission("");
        }
    }

    /** Encrypted (EFS) files exist only on Windows, which this build does not read natively. */
    public static boolean isEFSFile(byte fileSystemObjectType) {
        return false;
    }

    public File getFile() { return file; }
    public boolean isFile() { return !isDir(); }
    public String getFilePath() { return file.getPath(); }
    public File getChecksumFile() { return checksumFile; }
    public void setChecksumFile(File f) { checksumFile = f; }
    public String getFullBackupJob() { return inFullBackupJob; }
    public boolean isDeltaFile() { return "DI".equals(type) || "DD".equals(type); }
    public boolean isLocalFile() { return true; }
    /** A symbolic link, which a backup-server destination stores at the level "L". */
    public boolean isFileSystemObject() { return Files.isSymbolicLink(file.toPath()); }
    public String getRanges() { return ""; }
    public String getExMailId() { return ""; }
    public String getExMailFrom() { return ""; }
    public String getExMailTo() { return ""; }
    public String getExMailRecievedDate() { return ""; }
    public String getExMailSentDate() { return ""; }
    public String getExMailSubject() { return ""; }
}
