/*
 * Walks a Lotus Notes data directory and copies the Notes ini file, the databases and other
 * selected files into timestamped temporary backup paths, reporting each step through the shared
 * BackupSetEvent. backupAll is the entry point: it resets the static aborted flag, attaches the
 * abort listener, copies the ini file, then calls backupDir, which recurses through the
 * LotusBackupManager listing and hands each entry to verifyFile, backupDatabase or backupFile. The
 * manager, timestamp and event must be in place (through openNotesManager/initManager and setup)
 * before a backup runs. backupDir, verifyFile, backupDatabase and backupFile each check aborted on
 * entry, so a cancel stops further work but not a copy already under way.
 */
package com.alrero.lotus;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetListener;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.PathResolver;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.TextUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LotusNotesBackup extends LotusBackupBase {

	/**
	 * isNotesExtension matches these against a whole lowercased string, not against the suffix of
	 * a file name.
	 */
	private static String[] extensions = {"box", "nsf", "ntf"};
	private static List notesExtensions = Arrays.asList(extensions);
	
	private BackupSetListener listener = new LotusAbortListener(this);
	/**
	 * Static, so one abort or cancel stops every LotusNotesBackup instance in the process;
	 * backupAll sets it back to false when it starts.
	 */
	protected static boolean aborted = false;
	
	/**
	 * The only backup type offered; its key DATABASE is the same value LotusRootTagBackupSet
	 * checks to leave tags alone.
	 */
	private static BackupType[] backupTypes = new BackupType[]
	{
		new BackupType("DATABASE", messages.getMessage("BTYPE_LOTUS_NOTES_DB"))
	};

	protected String dataDir = "";
	protected String transactionLogDir = "";
	/**
	 * Normalized form of transactionLogDir, recomputed by both openNotesManager and setup.
	 */
	protected String transactionLogPath = "";
	/**
	 * Run time passed to PathResolver.resolve and to the manager, so every output of one run is
	 * resolved against the same value.
	 */
	protected long timestamp;
	protected BackupSetEvent event;
	protected LotusBackupManager backupManager;
	protected PathResolver pathResolver = new PathResolver();
	
	/**
	 * Convenience form with an empty key, the current time and a fresh BackupSetEvent.
	 */
	public LotusNotesBackup(BackupSetProfile profile)
	{
		this("", System.currentTimeMillis(), profile, new BackupSetEvent());
	}
	
	public LotusNotesBackup(String bfskey, long timestamp, BackupSetProfile profile, BackupSetEvent event)
	{
		super(bfskey);
		initialize(profile);
		setup(bfskey, timestamp, event);
	}

	/**
	 * Initializes the backup manager with the specified path. 
	 * @param dir the Lotus Notes path of the backup set profile.
	 * @return notes backup manager.
	 */
	protected LotusBackupManager openNotesManager(String dir) {
		// The second argument is true only when the client is not running in server mode.
		LotusBackupManager backupManager = LotusBackupManager.getNotesManager(dir, !RuntimeMode.serverMode);
		dataDir = backupManager.getDataDir();
		normalizePath(dataDir);
		// The raw directory is kept here for the File comparison in backupDir, while
		// transactionLogPath holds the normalized form.
		transactionLogDir = backupManager.getTransactionLogDir();
		transactionLogPath = normalizePath(transactionLogDir);
		return backupManager;
	}

	public LotusBackupManager getBackupManager() {
		return backupManager;
	}
	
	/**
	 * Touches the data directory.
	 * @param timestamp
	 */
	public final void touchDataDir(long timestamp) {
		String dataDirFullPath;
		// A null or empty data directory path means there is nothing to touch.
		if((dataDirFullPath = getDataDirPath()) != null && !"".equals(dataDirFullPath)) {
			File dataDirFile = new File(dataDirFullPath);
			TextUtil.setLastModified(dataDirFile, timestamp, false);
		}
	}
	
	/**
	 * Backups all files.
	 * @param profile the backup set profile.
	 * @param backupFiles <code>true</code> for backup all files, <code>false</code>
	 *            for ignoring all actual file backup.
	 * @throws LotusBackupException
	 */
	public final void backupAll(BackupSetProfile profile, boolean backupFiles) throws LotusBackupException
	{
		// Reset first so a cancel left over from an earlier run does not skip this one; the
		// listener is attached before the try so finally detaches it on every exit.
		aborted = false;
		event.addListener(listener);
		try
		{
			DebugLog.logInfo(getClass().getSimpleName(), "backup", "Lotus Backup Start");
			if(backupFiles)
			{
				String notesIniAbsPath;
				// Labeled block: if the ini file's backup folder cannot be created, break leaves
				// only this block, skipping the ini copy while the database walk below still runs.
				notesIni:
				if(!aborted && (notesIniAbsPath = getNotesIniPath()) != null && !"".equals(notesIniAbsPath))
				{
					// Maps the ini file's live path to its place in the temporary backup area.
					String notesIniBackupAbsPath = getTempBackupPath(notesIniAbsPath);
					String msg = messages.getMessage(localize("BS_LOTUS_NOTES_BACKUP_INI_START"), notesIniBackupAbsPath);
					event.fireLogInfoEvent(msg);
					event.fireLogLocalInfoEvent(msg);
					LogEvent logEvent = new LogEvent();
					logEvent.message = "";
					event.fireLogBackupEvent(logEvent);					
					
					File notesIniBackupPathFile = new File(notesIniBackupAbsPath).getParentFile();
					if(!TextUtil.exists(notesIniBackupPathFile))
					{
						try
						{ // Backup : AS an API
							// In API mode folders are created through the manager; otherwise
							// directly on the local file system. backupDatabase and backupFile
							// make the same choice.
							if(Constants.backupAsApi)
							{
								backupManager.mkdirs(notesIniBackupPathFile.getAbsolutePath());
							}
							else
							{
								TextUtil.mkdirs(notesIniBackupPathFile, true);
							}
						}
						catch(LotusExpt expt)
						{
							msg = messages.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), notesIniBackupPathFile.getAbsolutePath(), expt.getMessage());
							event.fireLogErrorEvent(msg);
							logEvent = new LogEvent();
							logEvent.message = "";
							event.fireLogBackupEvent(logEvent);
							event.fireLogLocalErrorEvent(msg);
							break notesIni;
						}
					}
					DebugLog.logInfo(getClass().getSimpleName(), "backupNotesIni", "backup ini file \"" + notesIniAbsPath + "\"");
					// The destination is resolved against the run timestamp, the same way database
					// and file outputs are.
					TextUtil.copyFile(notesIniAbsPath, pathResolver.resolve(notesIniBackupAbsPath, timestamp));
						
					msg = messages.getMessage(localize("BS_LOTUS_NOTES_BACKUP_INI_END"));
					event.fireLogInfoEvent(msg);
					event.fireLogLocalInfoEvent(msg);
					// Reuses the LogEvent created at the start of this block to send another empty
					// backup-log entry.
					logEvent.message = "";
					event.fireLogBackupEvent(logEvent);
				}
				String msg = messages.getMessage(localize("BS_LOTUS_NOTES_BACKUP_UPDATED_START"), getBackupSetName());
				event.fireLogInfoEvent(msg);
				LogEvent logEvent = new LogEvent();
				logEvent.message = "";
				event.fireLogBackupEvent(logEvent);
				event.fireLogLocalInfoEvent(msg);
				
				// Starts at the data directory root with checking on, so each database must pass
				// verifyFile before it is copied.
				backupDir(profile, getBackupManager().getLotusFileDataDir(), backupFiles, true);
				
				msg = messages.getMessage(localize("BS_LOTUS_NOTES_BACKUP_UPDATED_END"));
				event.fireLogInfoEvent(msg);
			}
			// Runs even when backupFiles is false so a subclass can act on the flag; here the hook
			// does nothing.
			onBackupDone(backupFiles);
		}
		catch(IOException ioe)
		{
			// An IOException from the ini copy or the walk is wrapped, and finally still removes
			// the listener.
			throw new LotusBackupException(ioe.getMessage(), ioe);
		}
		finally
		{			
			event.removeListener(listener);
		}
	}
	
	/**
	 * Verifies the integrity of the supplied file if it is selected in the backup set.
	 * @param profile
	 * @param file
	 * @return <code>true</code> if the file passed the integrity check.
	 */
	private boolean verifyFile(BackupSetProfile profile, LotusFile file) {

		// Gives false for an abort, a null entry, a directory, an unselected path or any failure;
		// true only once checkIntegrity returns without throwing.
		if (aborted) {
			return false;
		} else if ((file != null) && (!file.isDir())) {
			if(!profile.isSelected(file.getVirtualPath()))
				return false;
			
			String backupPath = file.getBackupPath();
			try {
				// throw exception for invalid Notes database file
				if(LotusBackupManager.isDatabase(file) && !file.isNoteFile()) {
					// A file the manager classes as a database but which is not a Notes file is
					// reported through the same catch path as an integrity failure.
					throw new Exception(file.getLogicalPath() + " is neither valid database nor database link.");
				}
				DebugLog.logInfo(getClass().getSimpleName(), "checkIntegrity", "check integrity on file \"" + backupPath + "\"");
				backupManager.checkIntegrity(backupPath);
			} catch (Exception ex) {
				
				String error = ex.getMessage();
				String msg = messages.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), backupPath, formatError(error));
				event.fireLogErrorEvent(msg);
				LogEvent le = new LogEvent();
				le.message = "";
				event.fireLogBackupEvent(le);
				event.fireLogLocalErrorEvent(msg);
				return false;
			}
		} else {
			return false;
		}

		return true;
	}
	
	/**
	 *  Backups all the sub directories and files within the target directory.
	 * @param profile the backup set profile.
	 * @param path the directory to back up.
	 * @param backupDatabase <code>true</code> for backup all files, <code>false</code>
	 *            for ignoring all actual file backup.
	 * @param check <code>true</code> to verify databases before backing them up.
	 */
	private void backupDir(BackupSetProfile profile, LotusFile path, boolean backupDatabase, boolean check)
	{
		// Stops at once on abort; the loop below checks again before every entry.
		if(aborted){
			return;
		}

		// A null path stands for the data directory root, whose relative path is empty.
		String relativeDirectoryPath = (path == null ? "" : path.getRelativeFilePath());
			
		File file = null;
		// The transaction log directory is never walked, even when it lies under the data
		// directory; the match uses File equality on dataDir plus the relative path.
		if((file = (relativeDirectoryPath == null ? null : new File(dataDir, relativeDirectoryPath))) != null
			&& file.equals(new File(transactionLogDir))){
			return;
		}

		String virtualDirectoryPath = path == null ? getDefaultVirtualPath() : path.getVirtualPath();
		String rootPath = StringUtil.trimTrailing(dataDir, File.separator);
		// With separator '/', dataDir '/notes/data/' and relative path 'mail' give filterPath
		// '/notes/data/mail'; a relative path that already starts with '/' gets no extra one.
		String relativePath = relativeDirectoryPath.startsWith(File.separator) ? relativeDirectoryPath : File.separator + relativeDirectoryPath;
		String filterPath = rootPath + relativePath;
		boolean filterMatched = Filter.isMatched(profile.getFilters(), filterPath);
		// The folder is entered if it is selected itself, holds a selected descendant or matches a
		// profile filter; otherwise the whole subtree is skipped.
		boolean containsInclusion = profile.isSelected(virtualDirectoryPath) || profile.containsSelected(virtualDirectoryPath) || filterMatched;
		if(!containsInclusion){
				return;
		}

		LotusFile[] files = null;
		
		// A null listing is handled like an empty folder.
		if((files = backupManager.listFiles(path)) != null) {
			for(int i = 0; i < files.length; i++) {
				if(aborted){
					return;
				}
				try {
					if(files[i].isDir())
					{
						// A directory link is first copied as a file entry and then still walked
						// as a folder.
						if(files[i].isDirLink()) {
							backupFile(profile, files[i]);
						}
						backupDir(profile, files[i], backupDatabase, check);
					}
					else if(LotusBackupManager.isDatabase(files[i]) || files[i].isNoteFile()) {
						
						// Databases and Notes files are skipped entirely when backupDatabase is
						// false; with check on they must pass verifyFile first.
						if(backupDatabase) {
							if(!check || verifyFile(profile, files[i]))	{
								// For a database link both the link itself and its target database
								// are saved.
								if(files[i].isDBLink()) {
									backupFile(profile, files[i]);//backup the link to a temp file
								}
								
								backupDatabase(profile, files[i]);
							}
						}
					} else if(!files[i].isNoteFile() && !files[i].getBackupPath().equals(getNotesIniPath())) {
						// Reached for ordinary files other than the Notes ini file, which
						// backupAll copies on its own.
						backupFile(profile, files[i]);
					}
				} catch(Exception e) {
					// An exception for one entry is logged and the loop carries on with the next
					// entry.
					event.fireLogErrorEvent("[" + getClass().getSimpleName() + ".backupDir] Error=" + e.getMessage());
				}
			}
		}
	}
	
	private void backupDatabase(BackupSetProfile profile, LotusFile file) {
		
		// Only Notes files whose virtual path is selected are backed up.
		if(!aborted && (file != null && file.isNoteFile())
			&& profile.isSelected(file == null ? getDefaultVirtualPath() : file.getVirtualPath())) {
			// A database link is backed up from its target, so both the output path and the
			// backupDbFiles key follow the target path.
			String dbPath = file.isDBLink() ? file.getLinkTargetPath() : file.getBackupPath();
			String tempBackupPath = getTempBackupPath(dbPath);
			String msg;
			File parentFile;
			// If the output folder cannot be created, only this database is dropped, after the
			// error is logged.
			if(!TextUtil.exists(parentFile = new File(tempBackupPath).getParentFile())) {
				try {
					
					// Backup : AS an API
					if(Constants.backupAsApi) {
						backupManager.mkdirs(parentFile.getAbsolutePath());
					} else {
						TextUtil.mkdirs(parentFile, true);
					}

				} catch(Exception e) {
					msg = messages.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), parentFile.getAbsolutePath(), e.getMessage());
					event.fireLogErrorEvent(msg);
					LogEvent le = new LogEvent();
					le.message = "";
					event.fireLogBackupEvent(le);
					event.fireLogLocalErrorEvent(msg);
					return;
				}
			}

			String outFile = pathResolver.resolve(tempBackupPath, timestamp);
			msg = messages.getMessage(localize("BS_LOTUS_NOTES_START_BACKUP_DB"), dbPath);
			event.fireLogInfoEvent(msg);
			LogEvent le = new LogEvent();
			le.message = "";
			event.fireLogBackupEvent(le);
			event.fireLogLocalInfoEvent(msg);
			DebugLog.logInfo(getClass().getSimpleName(), "backupDB", "backup database file \"" + dbPath + "\"");

			// The manager reports the outcome as a status string rather than by throwing.
			String result = backupManager.backupDB(dbPath, outFile, timestamp);
			if("AFC_LOTUS_SUCCESS".equals(result))
			{
				msg = messages.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_SUCCESS"), dbPath, getBackupSetName());
				event.fireLogInfoEvent(msg);
				le = new LogEvent();
				le.message = "";
				event.fireLogBackupEvent(le);
				event.fireLogLocalInfoEvent(msg);
				event.fireLogServerInfoEvent(msg);
			}
			else if("AFC_LOTUS_ERR_DB_NOT_LOGGED".equals(result))
			{
				// A database without transaction logging still counts as backed up and is logged
				// as info, not as an error.
				msg = messages.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_NOT_LOGGED"), dbPath, getBackupSetName());
				event.fireLogInfoEvent(msg);
				le = new LogEvent();
				le.message = "";
				event.fireLogBackupEvent(le);
				event.fireLogLocalInfoEvent(msg);
				event.fireLogServerInfoEvent(msg);
			}
			else
			{
				msg = messages.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), dbPath, formatError(result));
				event.fireLogErrorEvent(msg);
				le = new LogEvent();
				le.message = "";
				event.fireLogBackupEvent(le);
				event.fireLogLocalErrorEvent(msg);

				// For any other status the partial output is deleted so no incomplete copy is left
				// behind.
				File ofile = new File(outFile);
				if(TextUtil.exists(ofile))
				{
					TextUtil.delete(ofile);
				}
			}

			// Runs for every outcome, errors included, so DB info and the backupDbFiles entry
			// exist even for a failed database; a later file with the same dbPath replaces the
			// earlier entry.
			updateDbInfo(file);
			backupDbFiles.put(dbPath, file);
		}
	}
	
	private void backupFile(BackupSetProfile profile, LotusFile file) {
		
		// Accepts non-directories and directory links; a directory link is also kept when it is
		// not selected itself but holds a selected descendant.
		if(aborted) {
			return;
		} else if(file != null && (!file.isDir() || file.isDirLink())) {
			String virtualPath = (file == null ? getDefaultVirtualPath() : file.getVirtualPath());
			
			if(!profile.isSelected(virtualPath)) {
				if(!file.isDirLink() || !profile.containsSelected(virtualPath)) {					
					return;
				}
			}
		} else {
			
			return;
		}

		String backupPath = file.getBackupPath();
		String tempBackupPath = getTempBackupPath(backupPath);
		long lastModified = file.getLastModified();
		String msg;
		File parentFile;
		if(!TextUtil.exists(parentFile = new File(tempBackupPath).getParentFile())) {
			
			DebugLog.log(getClass().getSimpleName() + ".backupFile", "mkdirs " + parentFile.getAbsolutePath());
			try {
				
				// Backup : AS an API
				if(Constants.backupAsApi) {
					backupManager.mkdirs(parentFile.getAbsolutePath());
				} else {
					TextUtil.mkdirs(parentFile, true);
				}

			} catch(Exception e) {
				msg = messages.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), parentFile.getAbsolutePath(), e.getMessage());
				event.fireLogErrorEvent(msg);
				LogEvent le = new LogEvent();
				le.message = "";
				event.fireLogBackupEvent(le);
				event.fireLogLocalErrorEvent(msg);
				return;
			}
		}

		String outFile = pathResolver.resolve(tempBackupPath, timestamp);
		String result;		
		DebugLog.logInfo(getClass().getSimpleName(), "backupFile", "backup file \"" + backupPath + "\"");

		// Plain data files are copied by their path relative to the data directory, with their
		// last-modified time; links and linked files are copied from the absolute backup path.
		if(!file.isLinkedFile() && !file.isLink()) {
			msg = messages.getMessage(localize("BS_LOTUS_NOTES_START_BACKUP_DB"), file.getLogicalPath());
			event.fireLogInfoEvent(msg);

			// Backup : AS an API
			result = backupManager.copyDataFile(file.getRelativeFilePath(), outFile, lastModified);
		} else {
			
			msg = messages.getMessage(localize("BS_LOTUS_NOTES_START_BACKUP_DB"), backupPath);
			event.fireLogInfoEvent(msg);
			
			// Backup : AS an API
			result = backupManager.copyFileAbsolute(backupPath, outFile);
		}

		if("AFC_LOTUS_SUCCESS".equals(result))
		{
			msg = messages.getMessage(localize("BS_LOTUS_NOTES_COPY_FILE_SUCCESS"), backupPath, getBackupSetName());
			event.fireLogInfoEvent(msg);
			LogEvent le = new LogEvent();
			le.message = "";
			event.fireLogBackupEvent(le);
			event.fireLogLocalInfoEvent(msg);
			event.fireLogServerInfoEvent(msg);
		}
		else
		{
			msg = messages.getMessage(localize("BS_LOTUS_NOTES_COPY_FILE_UNKNOWN_ERROR"), backupPath, getBackupSetName(), formatError(result));
			event.fireLogErrorEvent(msg);
			LogEvent le = new LogEvent();
			le.message = "";
			event.fireLogBackupEvent(le);
			event.fireLogLocalErrorEvent(msg);

			// A failed copy has its partial output removed, as in backupDatabase.
			File ofile = new File(outFile);
			if(TextUtil.exists(ofile))
			{
				TextUtil.delete(ofile);
			}
		}

		// Links go into linkFiles whether or not the copy succeeded.
		if(file.isLink()) {
			linkFiles.add(file);
		}		
	}
	
	
	/**
	 * Hook called at the end of backupAll with its backupFiles flag; empty here.
	 */
	protected void onBackupDone(boolean verify)
	{
		
	}

	/**
	 * Checks if the name extension is nsf, ntf or box.
	 * @param name The name string
	 * @return true or false depending on if the extension is nsf or ntf or box
	 */
	public static boolean isNotesExtension(String name)
	{
		// Compares the whole lowercased string, so "NSF" gives true while "mail.nsf" gives false;
		// a null name throws NullPointerException.
		return notesExtensions.contains(name.toLowerCase());
	}
	
	/**
	 * Gets the transaction log directory path.
	 */
	public final String getTransactionLogDir()
	{
		// Delegates to the manager, so it throws NullPointerException until a manager has been
		// opened; getLogTime below works the same way.
		return backupManager.getTransactionLogDir();
	}
	
	/**
	 * Determines whether the given backup set profile
	 * is referring to the same NotesIni file as this instance.
	 * @param profile the backup set profile to be compared.
	 * @return true if using the same NotesIni as this backup set.
	 */
	public final boolean isSameProfile(BackupSetProfile profile)
	{
		if(profile != null)
		{
			String s;
			// getProfileName yields the profile's Notes ini path, so a profile pointing at the
			// same ini file counts as the same; a null path gives false.
			return (s = getProfileName(profile)) != null && s.equals(getNotesIniPath());
		}
		return false;
	}
	
	public static BackupType[] getBackupTypes()
	{
		return backupTypes;
	}

	
	/**
	 * Gets the transaction log time.
	 */
	public final String getLogTime() {
		return backupManager.getLogTime();
	}

	/**
	 * Update the database information for the selected LotusFile object.
	 * @param file the LotusFile object to be updated.
	 */
	public final void updateDbInfo(LotusFile file) {
		
		// Non-Notes files are left as they are; for a database link the info is read from the
		// target database.
		if(file.isNoteFile()) {
			String dbPath = file.isDBLink() ? file.getLinkTargetPath() : file.getBackupPath();
			file.setDBInfo(backupManager.getDBInfo(dbPath));
		}
	}
	
	protected String getDefaultVirtualPath() {
		return LotusFile.VIRTUAL_ROOT;
	}
	
	protected String getProfileName(BackupSetProfile profile) {
		return profile.getNotesIniPath();
	}

	
	/**
	 * Returns the key unchanged, so message keys are used as given unless a subclass overrides
	 * this.
	 */
	public String localize(String key) {
		return key;
	}

	public LotusFile getDataDirFile()
	{
		return getBackupManager().getLotusFileDataDir();		
	}
	
	protected void initManager(BackupSetProfile profile) {
		// Replaces the manager and refreshes the data and transaction log directory fields from
		// it.
		backupManager = openNotesManager(profile.getNotesIniPath());
	}

	/**
	 * Stores the per-run key, timestamp and event that every backup method uses; it must run
	 * before backupAll, which calls event.addListener.
	 */
	public final void setup(String name, long timestamp, BackupSetEvent event) {
		this.bfsKey = name;
		this.timestamp = timestamp;
		this.event = event;
		normalizePath(dataDir);
		transactionLogPath = normalizePath(transactionLogDir);
	}
	
}
