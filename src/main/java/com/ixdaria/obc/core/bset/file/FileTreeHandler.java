/*
 * Reads a remote file-list XML and turns each F (file) or D (directory) element into a BackupFile.
 * It Base64-decodes a field when that field's flag attribute is "Y" and registers the entry's
 * paths with the owning set. Each entry gets a filesystem object type and target details, is
 * announced by a log event carrying its full path, and is inserted into the block database under
 * the "Current" key. ROOT elements are skipped, and an ERROR element ends the parse with its
 * REASON. Each element first checks the owner's interrupted flag, and the database is committed
 * periodically so that a large list does not build up in memory.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.obc.core.DebugLog;
import com.alrero.lotus.Base64Decoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that inserts the backup file tree into a block database.
 */
final class FileTreeHandler extends org.xml.sax.helpers.DefaultHandler {
    /**
     * Counts every start element, including ROOT and ERROR, and drives the periodic commit.
     */
    private int elementCount = 0;
    private final BackupFileSet owner;
    private BlockDB blockDb;

    public FileTreeHandler(BackupFileSet owner, BlockDB blockDb) {
        this.owner = owner;
        if (DebugLog.enabled) DebugLog.debug("FileTreeHandler", "init", blockDb.toString());
        this.blockDb = blockDb;
    }

    public final void startElement(String uri, String lName, String qName, Attributes attributes) throws SAXException {
        String ps = BackupFileSet.isDebug()? "[RemoteBDB.FileTreeHandler.startElement] ": "";
        // Thrown before the try block, so the interruption reaches the parser's caller as a
        // RuntimeException and is not wrapped in a SAXException.
        if (owner.interrupted) throw new RuntimeException("User Interrupted");

        // commit and free memory on the first element and every 1024 elements after it
        if ((elementCount++ & 1023) == 0) {
            // The test uses the count before the increment, so counts 0, 1024, 2048 and so on
            // trigger it. A failed commit is ignored, and the forced garbage collection still
            // runs.
            try { blockDb.commit(); } catch (Exception ex) {}
            System.gc();
            System.runFinalization();
        }

        try {
            String tag = lName;
            if (DebugLog.enabled) DebugLog.debug("FileTreeHandler", "startElement qName",
                                                                   qName);
            if (DebugLog.enabled) DebugLog.debug("FileTreeHandler", "startElement lName",
                                                                   lName);

            // A parser that is not namespace-aware can report an empty local name, so the
            // qualified name is used instead.
            if ("".equals(tag)) tag = qName;
            if ("ROOT".equals(tag)) {
                if (DebugLog.enabled) DebugLog.debug("FileTreeHandler", "startElement",
                                                                       "ROOT");
                return;
            }
            if (("F".equals(tag)) || ("D".equals(tag))) {
                if (DebugLog.enabled) DebugLog.debug("FileTreeHandler", "startElement Tag is",
                                                                       "F");
                // The E flag covers only the path; each mail field and target path below has its
                // own flag attribute.
                boolean isEncoded = "Y".equals(attributes.getValue("E"));
                String path;
                // Directories take their path from N and files from FFULLPATH.
                if ("D".equals(tag)) {
                    path = attributes.getValue("N");
                } else {
                    path = attributes.getValue("FFULLPATH");
                }
                if (isEncoded) path = new String(Base64Decoder.decode(path), "UTF8");
                // Directories are registered as directories here, and every entry, file or
                // directory, is registered as a path further down.
                if ("D".equals(tag)) owner.registerDirectory(path);
                String name = attributes.getValue("T");
                long revision;
                String revStr=attributes.getValue("R");
                // A missing R attribute gives revision 0.
                revision=revStr==null?0: Long.parseLong(revStr);
                String version = attributes.getValue("V");
                String md5 = attributes.getValue("C");
                String sizeValue;
                // A missing or empty S gives a compressed size of -1, while a missing FSIZE below
                // gives 0.
                long compSize=(sizeValue=attributes.getValue("S"))==null || "".equals(sizeValue)?-1:Long.parseLong(sizeValue);
                int dirDepth;
                String sDepth=attributes.getValue("D");
                // The D attribute is read separately from the D tag name; a missing or empty value
                // gives depth 0.
                dirDepth = sDepth==null || "".equals(sDepth)?
                        0 : Integer.parseInt(sDepth);
                int blockCount;
                String sBlockCount = attributes.getValue("B");
                blockCount = sBlockCount==null || "".equals(sBlockCount)?
                        0 : Integer.parseInt(sBlockCount);
                String dName = attributes.getValue("MID") == null ? "" : attributes.getValue("MID");
                String mailFrom = attributes.getValue("MFROM") == null ? "" : attributes.getValue("MFROM");
                // isEncoded is reused for each mail field, so every field is decoded according to
                // its own flag only.
                isEncoded = "Y".equals(attributes.getValue("EMFROM"));
                if (isEncoded) mailFrom = new String(Base64Decoder.decode(mailFrom), "UTF8");
                String mailTo = attributes.getValue("MTO") == null ? "" : attributes.getValue("MTO");
                isEncoded = "Y".equals(attributes.getValue("EMTO"));
                if (isEncoded) mailTo = new String(Base64Decoder.decode(mailTo), "UTF8");
                isEncoded = "Y".equals(attributes.getValue("EMSUB"));
                String mailSub = attributes.getValue("MSUB") == null ? "" : attributes.getValue("MSUB");
                if (isEncoded) mailSub = new String(Base64Decoder.decode(mailSub), "UTF8");
                String recvDateStr = attributes.getValue("MRDATE") == null || "".equals(
                                attributes.getValue("MRDATE")) ? "" : attributes
                                .getValue(
                                                "MRDATE");
                String sendDateStr = attributes.getValue("MSDATE") == null || "".equals(
                                attributes.getValue("MSDATE")) ? "" : attributes
                                .getValue(
                                                "MSDATE");
                String fbackupPath = attributes.getValue("FPMIT") == null ? "" : attributes.getValue("FPMIT");
                String entryType = attributes.getValue("ETYPE") == null ? "" : attributes.getValue("ETYPE");
                String sAppendOffset = attributes.getValue("AOSIZE");
                // A missing or empty AOSIZE gives offset 0, which is passed to BackupFile as the
                // string "0".
                long appendOffset = sAppendOffset == null || "".equals(sAppendOffset)?
                        0 : Long.parseLong(attributes.getValue("AOSIZE"));
                String backupJob;
                backupJob=attributes.getValue("BJOB")==null?"":attributes.getValue("BJOB");
                String sFileSize;
                long fileSize=(sFileSize=attributes.getValue("FSIZE"))==null || "".equals(sFileSize)
                        ?0:Long.parseLong(sFileSize);
                String inBackupJob;
                inBackupJob=attributes.getValue("INBJOB")==null?"":attributes.getValue("INBJOB");
                String inFullbackupJob;
                inFullbackupJob=attributes.getValue("FULLINBJOB")==null?
                        "":attributes.getValue("FULLINBJOB");
                String flag = attributes.getValue("Y")==null?"":attributes.getValue("Y");
                owner.registerPath(path);

                String encodedDataName = attributes.getValue("EDN") == null ? "" : attributes.getValue("EDN");

                // EDN is always Base64-decoded; unlike the other encoded fields, it has no flag
                // attribute.
                String dataName = new String(Base64Decoder.decode(encodedDataName),"UTF8");

                BackupFile bf = new BackupFile(null, flag, backupJob, path, name, revision,
                        md5, true, version, fileSize,
                        compSize, inBackupJob, dirDepth,
                        blockCount, inFullbackupJob,
                        dName, mailFrom, mailTo,
                        mailSub, recvDateStr, sendDateStr, fbackupPath, entryType, Long.toString(appendOffset), "" ,
                        System.currentTimeMillis()
                        ,0
                        ,-1
                        ,false, -1, dataName);
                String sFSOType = attributes.getValue("FILE_SYSTEM_OBJECT_TYPE");
                String sTargetPath = attributes.getValue("FILE_SYSTEM_OBJECT_TARGET_PATH");
                String sTargetCanonicalPath = attributes.getValue("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
                String sTargetType = attributes.getValue("FILE_SYSTEM_OBJECT_TARGET_TYPE");
                // Reads the same attribute as sTargetCanonicalPath, but before any decoding, so
                // canonicalPath stays in its raw form even when ESLTARC is Y.
                String canonicalPath = attributes.getValue("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
                String target = attributes.getValue("TARGET");
                String reverseLink = attributes.getValue("REVERSELINK");
                byte type;
                if ((sFSOType == null || "".equals(sFSOType))) type = -1;
                 else type = Byte.parseByte(sFSOType);
                // With no type given, the type is taken from the entry: 0 for a directory, 2 for
                // anything else.
                if (type == -1) {
                    if (bf.isDir()) type = 0;
                    else type = 2;
                }
                byte targetType;
                // The target type defaults to 1 when there is no target path or the given type is
                // missing or empty.
                if (sTargetPath == null || sTargetType == null || "".equals(sTargetType)) {
                    targetType = 1;
                }
                else targetType = Byte.parseByte(sTargetType);

                bf.setFileSystemObjectType(type);
                // The target path and the canonical target path each have their own encoding flag.
                boolean isTargetPathEncoded = "Y".equals(attributes.getValue("ESLTAR"));
                boolean isTargetCanonicalPathEncoded = "Y".equals(attributes.getValue("ESLTARC"));

                if (isTargetPathEncoded) sTargetPath = new String(Base64Decoder.decode(sTargetPath), "UTF8");
                if(isTargetCanonicalPathEncoded) sTargetCanonicalPath = new String(Base64Decoder.decode(sTargetCanonicalPath), "UTF8");

                bf.setFileSystemObjectTargetPath(sTargetPath);
                bf.setFileSystemObjectTargetCanonicalPath(sTargetCanonicalPath);
                bf.setFileSystemObjectTargetType(targetType);
                bf.setCanonicalPath(canonicalPath);

                bf.setTarget(target);
                bf.setReverseLink(reverseLink);


                // One backup log event is fired per entry, carrying its full path.
                LogEvent le = new LogEvent();
                le.message = bf.getFullPath();
                owner.task.fireLogBackupEvent(le);

                // Every entry read by this handler is keyed under "Current".
                BackupFileKey key = new BackupFileKey("Current", bf);
                blockDb.insert(key, bf);

            } else if ("ERROR".equals(tag)) {
                if (DebugLog.enabled) DebugLog.debug("RemoteBDB.FileTreeHandler", "startElement Tag is",
                                      "ERROR");
                String reason = attributes.getValue("REASON");
                String msg=ps+owner.messages.getMessage("FAIL_TO_GET_REMOTE_FILE_LIST", reason);
                throw new SAXException(msg);
            }
        } catch (SAXException sax) {
            throw sax;
        } catch (Exception ex) {
            throw new SAXException(ps+"Unknown exception", ex);
        }
    }

    /**
     * Nothing is tracked per element, so closing tags need no handling.
     */
    public final void endElement(String uri, String lName, String qName) {
    }
}
