/*
 * Exercises the Lotus Notes backup path against a data folder built in a temporary directory.
 * LotusNotesBackup copies notes.ini, databases, plain files and links into the set's temp
 * location, and BackupRunner drives full runs to a local destination folder. LotusTagUtil,
 * LotusTagBuilder and LotusRootTagBackupSet build and merge the semicolon-separated key=value tags
 * kept in file permissions. Most tests call setUp first, which writes notes.ini and settings.sys
 * and loads profile 1001 through ProjectInfo. Each recorder event appends info and error lines to
 * the shared lists that the assertions read.
 */
package com.alrero.lotus;

import static org.junit.Assert.*;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupEvent;
import com.ixdaria.afc.event.BackupSetAdapter;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.UploadEvent;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudRemoteBDB;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetProfile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Lotus Notes backup over the Domino stand-in's data folder. */
public class LotusNotesBackupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by setUp in each test: the Notes data folder, the data home, the notes.ini beside them,
	 * and the file that mail/ext.nsf links to.
	 */
	private File data, home, ini, outside;
	private ProjectInfo info;
	/**
	 * Raw lists filled by every recorder event; the abort test clears them between its runs so
	 * each run's assertions see only its own lines.
	 */
	final ArrayList infos = new ArrayList(), errors = new ArrayList();

	/** A data folder: b.ntf, logdir/s1.txl (the transaction log), mail/a.nsf, mail/ext.nsf (link), readme.txt. */
	private BackupSetProfile setUp() throws Exception {
		data = tmp.newFolder("data");
		write(new File(data, "mail/a.nsf"), "Alice mail\nnotes");
		write(new File(data, "b.ntf"), "Template\n");
		write(new File(data, "readme.txt"), "plain");
		write(new File(data, "logdir/s1.txl"), "log");
		outside = new File(tmp.getRoot(), "outside/ext.nsf");
		write(outside, "External\n");
		Files.createSymbolicLink(new File(data, "mail/ext.nsf").toPath(), outside.toPath());
		ini = new File(tmp.getRoot(), "notes.ini");
		// Directory points Notes at the data folder and TRANSLOG_Path is given relative to it,
		// which is why getTransactionLogDir later resolves to data/logdir.
		write(ini, "[Notes]\nDirectory=" + data + "\nTRANSLOG_Path=logdir\n");
		home = tmp.newFolder("home");
		// Profile 1001 names this notes.ini, a temp location and a destination folder d under the
		// temporary root; sent() reads copies back from that folder.
		write(new File(home, "config/settings.sys"), "<settings language=\"en\"><backupSet id=\"1001\" name=\"Mail\""
				+ " type=\"Lotus Notes\" tempLocation=\"" + tmp.newFolder("t") + "\" notesIni=\"" + ini + "\">"
				+ "<source path=\"LotusNotes\"/><destination id=\"2001\" name=\"D\" folder=\"" + tmp.newFolder("d")
				+ "\"/></backupSet></settings>");
		// The home folder serves as both install and data home, so the profile manager reads the
		// settings.sys just written.
		info = new ProjectInfo(home.getPath(), home.getPath(), true);
		return info.getProfileManager().getBackupSet("1001");
	}

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** An event that records the info and error lines. */
	private BackupSetEvent recorder() {
		BackupSetEvent e = new BackupSetEvent();
		e.addListener(new BackupSetAdapter() {
			public void onLogInfo(String msg) { infos.add(msg); }
			public void onLogError(String msg) { errors.add(msg); }
		});
		return e;
	}

	/**
	 * Maps a source file to the place where backupAll puts its copy under the temp backup root.
	 */
	private File copy(LotusNotesBackup b, File f) {
		return new File(b.getTempBackupPath(f.getPath()));
	}

	@Test
	public void backupAllCopiesIniDatabasesFilesAndLinks() throws Exception {
		BackupSetProfile p = setUp();
		LotusNotesBackup b = new LotusNotesBackup("1001", 0, p, recorder());
		// With the second argument false nothing is staged, so the temp root must not exist
		// afterwards.
		b.backupAll(p, false);
		assertFalse(new File(b.getTempBackupRoot()).exists());

		b.backupAll(p, true);
		// The temp root is tempLocation/1001/LotusNotes, built from the set id and the source
		// path.
		assertEquals(new File(p.getTempLocation(), "1001/LotusNotes").getPath(), b.getTempBackupRoot());
		assertEquals(read(ini), read(copy(b, ini)));
		assertEquals("Alice mail\nnotes", read(copy(b, new File(data, "mail/a.nsf"))));
		assertEquals("Template\n", read(copy(b, new File(data, "b.ntf"))));
		assertEquals("plain", read(copy(b, new File(data, "readme.txt"))));
		// the link is saved as a file holding its target; the database it points to is copied too
		assertEquals(outside.getPath(), read(copy(b, new File(data, "mail/ext.nsf"))));
		assertEquals("External\n", read(copy(b, outside.getCanonicalFile())));
		// The transaction log folder named in notes.ini is left out of the copy.
		assertFalse(copy(b, new File(data, "logdir")).exists());

		assertEquals(errors.toString(), 0, errors.size());
		assertTrue(infos.contains("Backing up notes.ini to " + copy(b, ini)));
		assertTrue(infos.contains("Backed up database " + new File(data, "mail/a.nsf") + " of backup set Mail"));
		assertTrue(infos.contains("Copied file " + new File(data, "readme.txt") + " of backup set Mail"));
		// backupDbFiles is keyed by source path and ends with three database entries, while
		// linkFiles holds the one link.
		assertEquals(3, b.backupDbFiles.size());
		assertEquals(1, b.linkFiles.size());
		LotusFile a = (LotusFile) b.backupDbFiles.get(new File(data, "mail/a.nsf").getPath());
		// The description is the database content up to its first newline, so the two-line content
		// yields only its first line.
		assertEquals("Alice mail", a.getUserDescription());
		assertNotNull(a.getDBID());
		assertEquals(new File(data, "logdir").getPath(), b.getTransactionLogDir());
	}

	@Test
	public void databaseFailingTheCheckLeavesNoFile() throws Exception {
		BackupSetProfile p = setUp();
		// An empty .nsf fails the readability check: its copy is not kept and exactly one error
		// line is logged, while the other files still copy.
		write(new File(data, "mail/bad.nsf"), "");
		LotusNotesBackup b = new LotusNotesBackup("1001", 0, p, recorder());
		b.backupAll(p, true);
		assertFalse(copy(b, new File(data, "mail/bad.nsf")).exists());
		assertEquals("[Failed to back up " + new File(data, "mail/bad.nsf") + ", error=not a readable database]",
				errors.toString());
		assertTrue(copy(b, new File(data, "readme.txt")).exists());
	}

	/** The stored content of a copied data file on the destination, or null when it was not sent. */
	private String sent(String name) throws Exception {
		// Copies sent to the destination land under d/1001/files/Current/LotusNotes followed by
		// the source's absolute path.
		File f = new File(tmp.getRoot(), "d/1001/files/Current/LotusNotes" + new File(data, name).getPath());
		return f.isFile() ? read(f) : null;
	}

	@Test
	public void abortStopsTheWalkAndTheNextRunStartsClean() throws Exception {
		BackupSetProfile p = setUp();
		final BackupSetEvent event = recorder();
		event.addListener(new BackupSetAdapter() {
			public void onLogInfo(String msg) {
				// Fires an abort on the first database log line, so the walk stops before a.nsf is
				// reported.
				if (msg.startsWith("Backed up database")) event.fireAbortEvent(new BackupEvent());
			}
		});
		new BackupRunner(info, p, event).execute(null, null);
		// With the abort this early, the failure line carries an empty destination name, hence the
		// double space.
		assertEquals("Backup of Mail(1001) to destination  failed, error=Backup aborted", errors.get(errors.size() - 1));
		assertFalse(infos.contains("Backed up database " + new File(data, "mail/a.nsf") + " of backup set Mail"));
		// Nothing reached the destination's files folder, and the temp staging folder was removed.
		assertFalse(new File(tmp.getRoot(), "d/1001/files").exists());
		assertFalse(new File(p.getTempLocation(), "1001/LotusNotes").exists());

		// an abort while the copy is being sent stops the walk; the file sent is kept in the index
		errors.clear();
		final BackupSetEvent sending = recorder();
		sending.addListener(new BackupSetAdapter() {
			// Cancels on the first upload progress event, so the run stops while its first copy is
			// being sent.
			public void onLogUpload(UploadEvent e) { sending.fireCancelEvent(new BackupEvent()); }
		});
		new BackupRunner(info, p, sending).execute(null, null);
		assertEquals("Backup of Mail(1001) to destination D failed, error=Backup aborted", errors.get(errors.size() - 1));
		// Opens the destination index directly to list what the cancelled run recorded under
		// Current.
		CloudDatabase db = new CloudDatabase("1001", "1001", new File(tmp.getRoot(), "d/1001/index"), "rw", event, null, null);
		Iterator sent = db.listAll("Current", null);
		assertTrue(new File(tmp.getRoot(), "d/1001/files/Current/" + ((BackupFile) sent.next()).getFullPath()).isFile());
		// That one sent file is the only entry in the index.
		assertFalse(sent.hasNext());
		db.close(false);

		infos.clear();
		// A third run with a plain recorder completes and sends the databases, so the two stopped
		// runs left nothing that blocks a later run.
		new BackupRunner(info, p, recorder()).execute(null, null);
		assertEquals("Alice mail\nnotes", sent("mail/a.nsf"));
		assertEquals("Template\n", sent("b.ntf"));
		assertTrue(infos.toString(), infos.get(infos.size() - 1).toString().startsWith("Backup of Mail(1001) to destination D finished"));
	}

	@Test
	public void tagRoundTrip() {
		// Thirteen positional fields; values holding ';', '=' and backslashes still read back
		// unchanged, and the null last field reads back as null.
		String tag = LotusTagUtil.build("1.0", "Mail;DB", "C:\\notes\\data", "Title=x", "R1", "http://h/a", Boolean.TRUE,
				"desc", "DB1", "IID1", "REP1", "COMP1", null);
		assertEquals("1.0", LotusTagUtil.getVersion(tag));
		assertEquals("Mail;DB", LotusTagUtil.getRootName(tag));
		assertEquals("C:\\notes\\data", LotusTagUtil.getRootPath(tag));
		assertEquals("Title=x", LotusTagUtil.getRootTitle(tag));
		assertEquals("R1", LotusTagUtil.getRootId(tag));
		assertEquals("http://h/a", LotusTagUtil.getRootUrl(tag));
		assertEquals("DB1", LotusTagUtil.getDbId(tag));
		assertEquals("IID1", LotusTagUtil.getDbIid(tag));
		assertEquals("REP1", LotusTagUtil.getReplicaId(tag));
		assertEquals("COMP1", LotusTagUtil.getDbCompId(tag));
		assertNull(LotusTagUtil.getDomino(tag));
	}

	@Test
	public void tagBuilderTagsTheRootEntryAndNoteFilesOnly() throws Exception {
		BackupSetProfile p = setUp();
		LotusNotesBackup b = new LotusNotesBackup("1001", 0, p, recorder());
		b.backupAll(p, true);
		LotusTagBuilder tags = new LotusTagBuilder();
		// Gives the builder the root name, path, title and id, plus the database map collected by
		// backupAll.
		tags.configure("Mail", "/n", "Notes", "R1", null, b.backupDbFiles, null);
		BackupFileLocal root = new BackupFileLocal(data, "");
		assertTrue(tags.writeRootTag(root));
		// The root tag lists only the non-null fields, in build order, separated by semicolons.
		assertEquals("version=1.0;rootName=Mail;rootPath=/n;rootTitle=Notes;rootId=R1", root.getFilePermission());
		File a = new File(data, "mail/a.nsf"), txt = new File(data, "readme.txt");
		BackupFileLocal db = new BackupFileLocal(a, a.getPath()), plain = new BackupFileLocal(txt, txt.getPath());
		// writeRootTag returns false for any entry other than the root.
		assertFalse(tags.writeRootTag(db));
		tags.writeDatabaseTag(db);
		LotusFile f = (LotusFile) b.backupDbFiles.get(a.getPath());
		// A database tag carries noteFile=true plus the description, dbId and dbIid of the
		// LotusFile stored under the same path.
		assertEquals("version=1.0;noteFile=true;description=Alice mail;dbId=" + f.getDBID() + ";dbIid=" + f.getDBIID(),
				db.getFilePermission());
		String perm = plain.getFilePermission();
		tags.writeDatabaseTag(plain);
		// A file with no LotusFile in the map keeps its permission as it was.
		assertEquals(perm, plain.getFilePermission());
	}

	@Test
	public void applyRootTagTakesInputRootIdUnlessDatabase() throws Exception {
		BackupSetProfile p = setUp();
		BackupSetEvent event = new BackupSetEvent();
		CloudRemoteBDB bdb = info.getRemoteBDB(p, p.getID(), tmp.newFolder("idx").getPath(), event, p.getDestination("2001"));
		try {
			// Built with database type FILE; applyRootTag merges the input entry's root tag into
			// the output entry's tag.
			LotusRootTagBackupSet set = new LotusRootTagBackupSet(info, p, bdb, event, "FILE", true, null, data.getPath());
			BackupFileLocal out = new BackupFileLocal(data, "");
			out.setFilePermission(LotusTagUtil.build("1.0", "Out", "/o", "T", "OUT-ID", null, null, null, null, null, "REP", null, null));
			BackupFileLocal in = new BackupFileLocal(data, "");
			in.setFilePermission(LotusTagUtil.build("1.0", "In", "/i", "T", "IN-ID", null, null, null, null, null, null, null, null));
			set.applyRootTag(out, in);
			// For FILE the input's rootId replaces the output's, while the other output fields,
			// replicaId included, stay.
			assertEquals("version=1.0;rootName=Out;rootPath=/o;rootTitle=T;rootId=IN-ID;replicaId=REP", out.getFilePermission());
			assertTrue(LotusUtils.hasRootTag(out));

			// For DATABASE the output tag is left exactly as it was.
			set.setDatabaseType("DATABASE");
			out.setFilePermission("version=1.0;rootId=OUT-ID");
			set.applyRootTag(out, in);
			assertEquals("version=1.0;rootId=OUT-ID", out.getFilePermission());
		} finally {
			bdb.close(false);
		}
	}
}
