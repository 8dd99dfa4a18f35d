/*
 * Runs a file set and a mail set against a backup-server destination whose stored files live in a
 * folder under the temporary root. setUp writes two profiles that share one source and one
 * destination, and registers a listener that gathers info, error and quota lines into the shared
 * log. The tests cover repeated BackupRunner runs and the index they leave behind, FileTreeHandler
 * parsing a remote file list into a BlockDB, and UpdateFileTask's error messages for each kind of
 * entry.
 */
package com.ixdaria.obc.core.bset.file;

import static org.junit.Assert.*;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupSetAdapter;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetProfile;
import com.ixdaria.obx.cxp.BackupServer;
import com.alrero.lotus.BackupRunner;
import com.alrero.lotus.CloudDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

/** Backup-server destinations: UpdateFileTask and the remote file list. */
public class BackupServerSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File src, home, server;
	private ProjectInfo info;
	final ArrayList log = new ArrayList();
	final BackupSetEvent event = new BackupSetEvent();

	/** Set 1001 (FILE) and 1002 (mail) back up src/ to the backup server folder of destination 2001. */
	private BackupSetProfile setUp(String id) throws Exception {
		src = tmp.newFolder("src");
		write(new File(src, "a.txt"), "alpha");
		home = tmp.newFolder("home");
		server = tmp.newFolder("server");
		// Shared tail of both backupSet elements: temp location, source src/, and destination 2001
		// of type SERVER rooted at the server folder.
		String set = "tempLocation=\"" + tmp.newFolder("t") + "\"><source path=\"" + src
				+ "\"/><destination id=\"2001\" name=\"S\" type=\"SERVER\" folder=\"" + server + "\"/></backupSet>";
		// 1001 is a FILE set and 1002 a mail set, so the same file can be updated under either
		// type.
		write(new File(home, "config/settings.sys"), "<settings><backupSet id=\"1001\" name=\"Docs\" type=\"FILE\" " + set
				+ "<backupSet id=\"1002\" name=\"Mail\" type=\"Microsoft Exchange Mail (MAPI)\" " + set + "</settings>");
		info = new ProjectInfo(home.getPath(), home.getPath(), true);
		event.addListener(new BackupSetAdapter() {
			public void onLogInfo(String msg) { log.add(msg); }
			public void onLogError(String msg) { log.add(msg); }
			public void onQuotaExceeded(String reply) { log.add(reply); }
		});
		return info.getProfileManager().getBackupSet(id);
	}

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	private CloudRemoteBDB open(BackupSetProfile p) {
		// Opens the destination index with its local copy under tmp/local; opening it loads the
		// remote file list, which is where the dangling-link case fails.
		return info.getRemoteBDB(p, p.getID(), tmp.getRoot() + "/local", event, p.getDestination("2001"));
	}

	@Test
	public void secondRunStoresTheChangeAndItsFileListHoldsIt() throws Exception {
		BackupSetProfile p = setUp("1001");
		File a = new File(src, "a.txt");
		// The server keeps set 1001's current files under files/Current, followed by the source's
		// absolute path.
		File stored = new File(server, "1001/files/Current" + a.getPath());
		BackupRunner runner = new BackupRunner(info, p, event) {};
		runner.execute(null, null);
		assertEquals("alpha", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
		write(a, "alpha, second version");
		runner.execute(null, null);
		assertEquals("alpha, second version", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
		// Only the modification time changes, with content and size the same, yet the third run
		// must still record it in the index.
		a.setLastModified(a.lastModified() - 100000); // a property change the server must keep
		runner.execute(null, null);
		CloudRemoteBDB bdb = open(p);
		BackupFile f = (BackupFile) bdb.getFile(a.getPath());
		bdb.close(false);
		// The index entry matches the source's checksum, its size, and its modification time as a
		// decimal string.
		assertEquals(CloudDatabase.checksum(a), f.getMd5());
		assertEquals(a.length(), f.getFileSize());
		assertEquals(Long.toString(a.lastModified()), f.getLastModified());
		assertFalse(log.toString(), log.toString().contains("Failed"));
	}

	/** Parses a file list into a fresh database; the result or the parse failure. */
	private Object parse(CloudRemoteBDB owner, String xml) throws Exception {
		BlockDB db = new BlockDB(null, tmp.newFolder(), "index", null, null, true, true, "rw", 0, 0, (short) 0, 0, (byte) 0, 0, 0);
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")),
					new FileTreeHandler(owner, db));
		} catch (Exception e) {
			// The failure is returned rather than thrown so that tests can check its type and
			// message.
			return e;
		}
		return db;
	}

	@Test
	public void fileListRules() throws Exception {
		CloudRemoteBDB owner = open(setUp("1001"));
		// The path is UTF-8 and Base64-encoded and flagged by E="Y"; the accented name read back
		// at the end shows the decoding.
		String enc = Base64.getEncoder().encodeToString("/d/\u00e9t\u00e9.txt".getBytes("UTF-8"));
		// A D element with Y="T" makes a directory entry, and an F carrying only FFULLPATH is
		// filled with defaults.
		BlockDB db = (BlockDB) parse(owner, "<ROOT><D N=\"/d\" Y=\"T\"/><F FFULLPATH=\"/d/x\"/><F E=\"Y\" FFULLPATH=\"" + enc
				+ "\" R=\"7\" S=\"\" FSIZE=\"3\" C=\"m\"/></ROOT>");
		BackupFile d = (BackupFile) db.get(new BackupFileKey("Current", "/d"));
		assertTrue(d.isDir());
		assertEquals(0, d.getFileSystemObjectType());
		BackupFile x = (BackupFile) db.get(new BackupFileKey("Current", "/d/x"));
		// Defaults for a bare F: modification time "0", size 0, object type 2, target type 1 and
		// an empty type.
		assertEquals("0", x.getLastModified());
		assertEquals(0, x.getFileSize());
		assertEquals(2, x.getFileSystemObjectType());
		assertEquals(1, x.getFileSystemObjectTargetType());
		assertEquals("", x.getType());
		BackupFile e = (BackupFile) db.get(new BackupFileKey("Current", "/d/\u00e9t\u00e9.txt"));
		// R, FSIZE and C map to modification time, size and checksum.
		assertEquals("7", e.getLastModified());
		assertEquals(3, e.getFileSize());
		assertEquals("m", e.getMd5());

		// An ERROR element ends the parse with a SAXException carrying its REASON.
		SAXException err = (SAXException) parse(owner, "<ROOT><F FFULLPATH=\"/a\"/><ERROR REASON=\"disk gone\"/></ROOT>");
		assertTrue(err.getMessage(), err.getMessage().endsWith("Failed to get the remote file list, reason=disk gone"));
		// A non-numeric FSIZE fails the parse, with the NumberFormatException wrapped inside the
		// SAXException.
		err = (SAXException) parse(owner, "<ROOT><F FFULLPATH=\"/a\" FSIZE=\"3k\"/></ROOT>");
		assertTrue(err.getException() instanceof NumberFormatException);
		// With the owner's interrupted flag set, even an empty list fails with a RuntimeException.
		owner.interrupted = true;
		assertEquals("User Interrupted", ((RuntimeException) parse(owner, "<ROOT/>")).getMessage());
		owner.close(false);

		// an entry the stand-in cannot read ends its list with an ERROR, which fails the load
		new File(server, "1001/list").mkdirs();
		// A dangling link in the server's list folder makes opening set 1001's index fail with the
		// remote-list message.
		Files.createSymbolicLink(new File(server, "1001/list/b").toPath(), new File(server, "none").toPath());
		try {
			open(info.getProfileManager().getBackupSet("1001"));
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Failed to get the remote file list, reason="));
		}
	}

	/** Runs an UpdateFileTask of the set on the file; the failure's log line. */
	private String update(CloudRemoteBDB bdb, String id, BackupFileLocal f) throws Exception {
		// Clears the log first so the returned string holds only this task's lines.
		log.clear();
		new UpdateFileTask(new BackupSet2(info, info.getProfileManager().getBackupSet(id), bdb, event, null), f, null, "j",
				null, null, null).run();
		return log.toString();
	}

	@Test
	public void updateFileTaskErrorsPerKind() throws Exception {
		CloudRemoteBDB bdb = open(setUp("1001"));
		File a = new File(src, "a.txt");
		// A server rooted at a regular file makes every update fail, and the message names the
		// entry kind: file, link, or mail for set 1002.
		bdb.server = new BackupServer(a);
		assertTrue(update(bdb, "1001", new BackupFileLocal(a, a.getPath())).startsWith("[Failed to update file " + a));
		File link = new File(src, "l");
		Files.createSymbolicLink(link.toPath(), a.toPath());
		assertTrue(update(bdb, "1001", new BackupFileLocal(link, link.getPath())).startsWith("[Failed to update link " + link));
		assertTrue(update(bdb, "1002", new BackupFileLocal(a, a.getPath())).startsWith("[Failed to update mail " + a));

		bdb.server = new BackupServer(server);
		// A .quota-full marker in the server folder makes the update report the quota reply
		// through onQuotaExceeded.
		write(new File(server, ".quota-full"), "");
		assertEquals("[<Reply><QUOTA_EXCEEDED/></Reply>]", update(bdb, "1001", new BackupFileLocal(a, a.getPath())));
		File gone = new File(src, "gone.txt");
		BackupFileLocal g = new BackupFileLocal(gone, gone.getPath());
		// A source file that does not exist is reported as removed after the backup started, for
		// both set types.
		assertTrue(update(bdb, "1001", g).contains("was removed after the backup started"));
		assertTrue(update(bdb, "1002", g).contains("was removed after the backup started"));
		bdb.close(false);
	}
}
