package com.alrero.lotus;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSetProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The profile, paths and results that a Lotus Notes backup works with. Each file is copied below the set's
 * temp backup root, &lt;temp location&gt;/&lt;set id&gt;/LotusNotes, under its own absolute path.
 */
public abstract class LotusBackupBase
{
	static final ObcRes messages = ObcRes.INSTANCE;

	protected String bfsKey;
	/** The databases backed up, keyed by database path. */
	protected HashMap backupDbFiles = new HashMap();
	/** The links backed up (LotusFile). */
	protected ArrayList linkFiles = new ArrayList();
	protected BackupSetProfile profile;

	public LotusBackupBase(String bfskey)
	{
		this.bfsKey = bfskey;
	}

	/** Keeps the profile and opens the backup manager for it. */
	public void initialize(BackupSetProfile profile)
	{
		this.profile = profile;
		initManager(profile);
	}

	protected abstract void initManager(BackupSetProfile profile);

	public abstract LotusFile getDataDirFile();

	/** The path with '/' and '\' as File.separator and no trailing separator; "" for null. */
	public String normalizePath(String path)
	{
		if(path == null)
			return "";
		String s = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		return s.length() > 1 && s.endsWith(File.separator) ? s.substring(0, s.length() - 1) : s;
	}

	public String getDataDirPath()
	{
		LotusFile dir = getDataDirFile();
		return dir == null ? null : dir.getBackupPath();
	}

	public String getNotesIniPath()
	{
		return profile.getNotesIniPath();
	}

	/** The folder that a run's copies go to: &lt;temp location&gt;/&lt;set id&gt;/LotusNotes. */
	String getTempBackupRoot()
	{
		return new File(new File(profile.getTempLocation(), profile.getID()), LotusFile.VIRTUAL_ROOT).getPath();
	}

	/** Where the copy of a file goes: its absolute path (without a drive colon) below the temp backup root. */
	public String getTempBackupPath(String path)
	{
		String p = normalizePath(new File(path).getAbsolutePath()).replace(":", "");
		return getTempBackupRoot() + (p.startsWith(File.separator) ? p : File.separator + p);
	}

	/** The readable text of an error code or message. */
	public String formatError(String res)
	{
		return res == null ? "" : messages.getMessage(res);
	}

	public String getBackupSetName()
	{
		return profile.getName();
	}
}
