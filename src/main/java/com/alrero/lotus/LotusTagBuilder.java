package com.alrero.lotus;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds root and database tags for local backup files from the values given to configure.
 */
public final class LotusTagBuilder {
    
    /** set by {@link #markDone()} */
    private boolean done = false;
    
    private String rootName = null;
    
    private String rootPath = null;
    
    private String rootTitle = null;
    
    private String rootId = null;
    
    private String rootUrl = null;
    
    /** {@link LotusFile}(s) keyed by full path */
    private Map fileMap = null;
    
    /** list of {@link LotusFile} */
    private ArrayList fileList = null;
    
    /**
     * Determines whether or not this instance is marked as done.
     * @return <code>true</code> if marked as done; <code>false</code> otherwise.
     */
    public final boolean isDone() {
        return done;
    }
    
    /**
     * Marks this instance as done.
     */
    public final void markDone() {
        done = true;
    }
    
    /**
     * Retrieves the {@link LotusFile} with the specified physical path.
     * @param path the physical path to look for.
     * @return the matching file, or <code>null</code> if none is found.
     */
    public final LotusFile findFile(String path) {
        
        // Linear scan by physical path. A null path throws once the list is non-empty.
        if(fileList != null) {
            for(Iterator i = fileList.iterator(); i.hasNext();) {
                LotusFile file = (LotusFile)i.next();
                if(path.equals(file.getPhysicalPath())) {
                    return file;
                }
            }
        }
        return null;
    }
 
    /**
     * Configures the current instance.
     * @param rootName
     * @param rootPath
     * @param rootTitle
     * @param rootId
     * @param rootUrl
     * @param fileMap
     * @param fileList
     */
    public final void configure(String rootName, String rootPath, String rootTitle, String rootId, String rootUrl, Map fileMap, ArrayList fileList) {
       
        // The map and list are held by reference, so later changes made by the caller are seen
        // here.
        this.rootName = rootName;
        this.rootPath = rootPath;
        this.rootTitle = rootTitle;
        this.rootId = rootId;
        this.rootUrl = rootUrl;
        this.fileMap = fileMap;
        this.fileList = fileList;
        
    }
    
    /**
     * Writes the root tag on the supplied local backup file if its full path is blank.
     * @param bfl the target file to be written.
     * @return <code>true</code> if the tag was written; <code>false</code> otherwise.
     */
    public final boolean writeRootTag(BackupFileLocal bfl) {
        // A blank full path marks the root entry. Only that entry gets the root tag, with version
        // "1.0" and no database fields.
        if(LotusUtils.isBlank(bfl.getFullPath())) {
            bfl.setFilePermission(LotusTagUtil.build("1.0", rootName, rootPath, rootTitle, rootId, rootUrl, null, null, null, null, null, null, null));
            LotusUtils.logMessage("[LotusUtils.Backup.setRootTag] " + bfl.getFilePermission());
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Writes the database tag on the supplied local backup file.
     * @param bfl the target file to be written.
     */
    public final void writeDatabaseTag(BackupFileLocal bfl) {
        LotusFile f = null;
        String description = null;
        String dbId = null;
        String dbIid = null;
        // if the filemap is specified and the specified path exists in the filemap
        if((fileMap != null) && ((f = (LotusFile)fileMap.get(bfl.getFullPath())) != null)) {
            description = f.getUserDescription();
            dbId = f.getDBID();
            dbIid = f.getDBIID();
        }
        // Directories, unmapped files and files that are not note files keep their permission
        // string unchanged.
        if(bfl.isFile()) {
            boolean noteFile;
            if(f != null)
                noteFile = f.isNoteFile();
            else
                noteFile = false;
            if(noteFile) {
                // The root fields stay null here; only the note-file flag, the description and the
                // two database ids are set.
                bfl.setFilePermission(LotusTagUtil.build("1.0", null, null, null, null, null, new Boolean(true), description, dbId, dbIid, null, null, null));
                LotusUtils.logMessage("[LotusUtils.Backup.setDatabaseFile] " + bfl.getFilePermission());
            }
        }
    }
    
}
