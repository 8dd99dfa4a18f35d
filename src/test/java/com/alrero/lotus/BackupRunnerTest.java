/*
 * Runs BackupRunner over set 1001, built by setUp in a temporary data home, into folder
 * destinations. The tests inspect what lands on disk: content under dest/1001/files/<tree>, the
 * index at 1001/index/index.bdb, the profile folder, and statistics read through
 * BackupStatsReader. run overrides the runner's four hooks to collect reported paths and messages
 * into the shared lists, clearing them first, so each assertion sees only the latest run. Some
 * tests also reopen the index through CloudDatabase or drive a single CloudUpdateFileTask by hand.
 */
package com.alrero.lotus;

import static org.junit.Assert.*;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSet2;
import com.ixdaria.obc.core.bset.file.CloudRemoteBDB;
import com.ixdaria.obc.core.bset.file.CloudUpdateFileTask;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetProfile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Backup runs of a file set into folder destinations. */
public class BackupRunnerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File src, home;
	/** A file deleted once a.txt has been sent, as if removed while the run goes on. */
	private File vanishing;
	/**
	 * infos and errors hold the paths passed to onInfo and onError; out holds messages from both
	 * output hooks in the order they arrive.
	 */
	final ArrayList infos = new ArrayList(), errors = new ArrayList(), out = new ArrayList();

	/** A data home whose set 1001 backs up src/ (a.txt, b.txt, sub/c.txt) to the given destinations. */
	private BackupSetProfile setUp(String options, String destinations) throws Exception {
		// setUp creates folders with fixed names (src, home, t), so it can be called only once per
		// test.
		src = tmp.newFolder("src");
		write(new File(src, "a.txt"), "alpha");
		write(new File(src, "b.txt"), "bravo");
		write(new File(src, "sub/c.txt"), "charlie");
		home = tmp.newFolder("home");
		// The options text goes inside settings ahead of the backupSet element; tempLocation gives
		// the set a fresh temporary folder.
		write(new File(home, "config/settings.sys"), "<settings language=\"en\" loginName=\"alice\">" + options
				+ "<backupSet id=\"1001\" name=\"Docs\" type=\"FILE\" tempLocation=\"" + tmp.newFolder("t") + "\">"
				+ "<source path=\"" + src + "\"/>" + destinations + "</backupSet></settings>");
		return new ProjectInfo(home.getPath(), home.getPath(), true).getProfileManager().getBackupSet("1001");
	}

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * The name is D plus the id, so id 2001 appears in messages as destination D2001.
	 */
	private static String dest(File d, String id) {
		return "<destination id=\"" + id + "\" name=\"D" + id + "\" folder=\"" + d + "\"/>";
	}

	/** The stored content of a source file in a tree ("Current" or a job id) of a destination. */
	private File stored(File dest, String tree, String name) {
		// The absolute source path, without its leading separator, is nested under the tree. For
		// example, /tmp/j/src/a.txt in Current becomes dest/1001/files/Current/tmp/j/src/a.txt.
		return new File(dest, "1001/files/" + tree + "/" + new File(src, name).getPath().substring(1));
	}

	private void run(BackupSetProfile p) throws Exception {
		infos.clear();
		errors.clear();
		out.clear();
		new BackupRunner(new ProjectInfo(home.getPath(), home.getPath(), true), p, null) {
			protected void onOutput(String msg, BackupSetEvent bse) { out.add(msg); }
			protected void onErrorOutput(String msg, BackupSetEvent bse) { out.add(msg); }
			protected void onInfo(String path, String op, String msg) {
				infos.add(path);
				// Acts only while vanishing is set; the deletion happens inside the runner's own
				// report of a.txt.
				if (vanishing != null && path.endsWith("a.txt")) vanishing.delete();
			}
			protected void onError(String path, String op, String msg) { errors.add(path); }
		}.execute(null, null);
	}

	/**
	 * The list's toString wraps messages as [m1, m2], which is why the expected message endings
	 * below close with ].
	 */
	private String outText() {
		return out.toString();
	}

	@Test
	public void filterTopsAreWalkedAndOverlapsSendOnce() throws Exception {
		File other = tmp.newFolder("other");
		write(new File(other, "deep/y.txt"), "yankee");
		write(new File(other, "z.dat"), "zulu");
		File d = tmp.newFolder("dest");
		String sub = new File(tmp.getRoot(), "src/sub").getPath();
		// One filter takes only .txt files under other; the second takes everything under src/sub,
		// which the set's source already covers.
		run(setUp("", "<filter top=\"" + other + "\" pattern=\"*.txt\"/><filter top=\"" + sub + "\" pattern=\"*\"/>"
				+ dest(d, "2001")));
		File current = new File(d, "1001/files/Current");
		assertEquals("yankee", read(new File(current, new File(other, "deep/y.txt").getPath().substring(1))));
		assertFalse(new File(current, new File(other, "z.dat").getPath().substring(1)).exists());
		// c.txt lies under both the source and the sub filter, yet it is reported exactly as often
		// as a.txt, which only the source covers.
		assertEquals(Collections.frequency(infos, new File(src, "a.txt").getPath()),
				Collections.frequency(infos, new File(src, "sub/c.txt").getPath()));
	}

	@Test
	public void twoRunsSendNewThenOnlyChanges() throws Exception {
		File d = tmp.newFolder("dest");
		BackupSetProfile p = setUp("", dest(d, "2001"));
		run(p);
		assertEquals("alpha", read(stored(d, "Current", "a.txt")));
		assertEquals("charlie", read(stored(d, "Current", "sub/c.txt")));
		assertTrue(new File(d, "1001/index/index.bdb").isFile());
		assertEquals(1, new File(d, "profile").list().length);
		BackupStatsReader stats = new BackupStatsReader(home);
		String job1 = stats.readStat("BACKUP_STATISTICS", "1001");
		// The job id has four digits followed by five dash-led pairs of digits. The same id is
		// recorded for destination 2001, and an unknown destination gives "".
		assertTrue(job1.matches("\\d{4}(-\\d\\d){5}"));
		assertEquals(job1, stats.readDestinationStat("BACKUP_STATISTICS", "1001", "2001"));
		assertEquals("", stats.readDestinationStat("BACKUP_STATISTICS", "1001", "9999"));

		write(new File(src, "a.txt"), "alpha, second version");
		File b = new File(src, "b.txt");
		// Only b.txt's permissions change, yet it is reported again and its stored permission is
		// updated, while the untouched sub/c.txt is not reported.
		Files.setPosixFilePermissions(b.toPath(), PosixFilePermissions.fromString("rw-------"));
		run(p);
		String job2 = stats.readStat("BACKUP_STATISTICS", "1001");
		assertEquals("alpha, second version", read(stored(d, "Current", "a.txt")));
		// The replaced content moves to the tree named by the second job id; its size of 5 is the
		// length of "alpha".
		assertEquals("alpha", read(stored(d, job2, "a.txt")));
		assertFalse(infos.contains(new File(src, "sub/c.txt").getPath()));
		assertTrue(infos.contains(b.getPath()));
		CloudDatabase db = new CloudDatabase("1001", "1001", new File(d, "1001/index"), "rw", new BackupSetEvent(), null, null);
		assertEquals("rw-------", db.getFile("Current", b.getPath()).getFilePermission());
		BackupFile hist = db.getFile(job2, new File(src, "a.txt").getPath());
		assertEquals(5, hist.getFileSize());
		assertEquals(errors.toString(), 0, errors.size());
	}

	@Test
	public void deltaGoesToItsJobAndLeavesTheFullContent() throws Exception {
		File d = tmp.newFolder("dest");
		BackupSetProfile p = setUp("", dest(d, "2001"));
		run(p);
		ProjectInfo info = new ProjectInfo(home.getPath(), home.getPath(), true);
		// Opens the index for destination 2001 with home/1001 as the local path, then builds a
		// backup set object on it so that one file can be handed to CloudUpdateFileTask.
		CloudRemoteBDB bdb = info.getRemoteBDB(p, "1001", new File(home, "1001").getPath(), new BackupSetEvent(), p.getDestination("2001"));
		BackupSet2 bs = new BackupSet2(info, p, bdb, new BackupSetEvent(), null);
		File delta = tmp.newFile("a.delta");
		write(delta, "delta");
		String md5 = CloudDatabase.checksum(delta);
		BackupFileLocal f = new BackupFileLocal(delta, new File(src, "a.txt").getPath());
		// With type DD the local file is treated as a delta of a.txt: the assertions show it
		// stored in the job tree, while the Current content is left whole.
		f.setType("DD");
		new CloudUpdateFileTask(bs, f, "", bdb.getDest2Cloud().getCloud(0), null, null, null).run();
		bdb.finish();
		assertEquals("alpha", read(stored(d, "Current", "a.txt")));
		// Each stored file has a .chk sibling holding its checksum: Current keeps the source's
		// checksum, and the job tree gets the delta's.
		assertEquals(CloudDatabase.checksum(new File(src, "a.txt")), read(new File(stored(d, "Current", "a.txt") + ".chk")));
		assertEquals("delta", read(stored(d, bs.getJobId(), "a.txt")));
		assertEquals(md5, read(new File(stored(d, bs.getJobId(), "a.txt") + ".chk")));
	}

	@Test
	public void pooledDestinationGetsIndexAndFilesOnEveryMember() throws Exception {
		File d1 = tmp.newFolder("d1"), d2 = tmp.newFolder("d2");
		// Pool 3001 has members 2002 and 2003; both get the index and the files, and statistics
		// are recorded under the pool id.
		BackupSetProfile p = setUp("", "<pool id=\"3001\" name=\"Pool\">" + dest(d1, "2002") + dest(d2, "2003") + "</pool>");
		run(p);
		for (int i = 0; i < 2; i++) {
			File d = i == 0 ? d1 : d2;
			assertTrue(new File(d, "1001/index/index.bdb").isFile());
			assertEquals("bravo", read(stored(d, "Current", "b.txt")));
		}
		assertTrue(new BackupStatsReader(home).readDestinationStat("BACKUP_STATISTICS", "1001", "3001").length() > 0);

		// a full member keeps every member's current copies as their indexes name them, and fails the run
		write(new File(src, "a.txt"), "alpha, second version");
		// A .quota-full marker in one member fails the whole pool run with a quota message, and
		// both members still hold alpha, size 5, in Current and in their indexes.
		write(new File(d2, ".quota-full"), "");
		run(p);
		assertTrue(outText(), outText().endsWith("Backup of Docs(1001) to destination Pool failed, error=Destination storage quota exceeded]"));
		for (int i = 0; i < 2; i++) {
			File d = i == 0 ? d1 : d2;
			assertEquals("alpha", read(stored(d, "Current", "a.txt")));
			CloudDatabase db = new CloudDatabase("1001", "1001", new File(d, "1001/index"), "rw", new BackupSetEvent(), null, null);
			assertEquals(5, db.getFile("Current", new File(src, "a.txt").getPath()).getFileSize());
		}

		// With the marker gone, the next run finishes and both members take the new content.
		new File(d2, ".quota-full").delete();
		run(p);
		assertTrue(outText(), outText().contains("Backup of Docs(1001) to destination Pool finished"));
		assertEquals("alpha, second version", read(stored(d1, "Current", "a.txt")));
		assertEquals("alpha, second version", read(stored(d2, "Current", "a.txt")));
	}

	@Test
	public void fullDestinationStopsTheRun() throws Exception {
		File d = tmp.newFolder("dest");
		write(new File(d, ".quota-full"), "");
		run(setUp("", dest(d, "2001")));
		// The full destination stops the run after a single reported path, before any files folder
		// or statistics are written.
		assertEquals(1, infos.size());
		assertTrue(outText(), outText().endsWith("Backup of Docs(1001) to destination D2001 failed, error=Destination storage quota exceeded]"));
		assertFalse(new File(d, "1001/files").exists());
		assertEquals("", new BackupStatsReader(home).readStat("BACKUP_STATISTICS", "1001"));
	}

	@Test
	public void fileRemovedDuringTheRunIsReported() throws Exception {
		File d = tmp.newFolder("dest");
		BackupSetProfile p = setUp("", dest(d, "2001"));
		vanishing = new File(src, "b.txt");
		run(p);
		// The vanished file gives one error, yet the run goes on and still stores sub/c.txt.
		assertTrue(outText().contains("File " + vanishing.getPath() + " was removed after the backup started"));
		assertEquals(1, errors.size());
		assertTrue(stored(d, "Current", "sub/c.txt").isFile());
	}

	@Test
	public void unreadableIndexClosesWithoutCommit() throws Exception {
		File d = tmp.newFolder("dest");
		File index = new File(d, "1001/index/index.bdb");
		// Junk in place of index.bdb fails the run. The file is left byte for byte, and no files,
		// profile or statistics are written.
		write(index, "not an index");
		run(setUp("", dest(d, "2001")));
		assertTrue(outText(), outText().contains("Backup of Docs(1001) to destination D2001 failed"));
		assertEquals("not an index", read(index));
		assertFalse(new File(d, "1001/files").exists());
		assertFalse(new File(d, "profile").exists());
		assertEquals("", new BackupStatsReader(home).readStat("BACKUP_STATISTICS", "1001"));
	}

	@Test
	public void profileUploadSwitchedOff() throws Exception {
		File d = tmp.newFolder("dest");
		// With profileUpload false, no profile folder is made on the destination, while the index
		// and the log folder are still written.
		run(setUp("<options profileUpload=\"false\" remoteSync=\"true\"/>", dest(d, "2001")));
		assertFalse(new File(d, "profile").exists());
		assertTrue(new File(d, "1001/index/index.bdb").isFile());
		assertTrue(new File(d, "1001/log").isDirectory());
	}
}
