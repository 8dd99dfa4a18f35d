import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Builds an install folder with one data home whose settings hold the given backup sets. */
final class CdpFixture {
    static File install(File root, String sets) throws IOException {
        File install = new File(root, "install");
        File home = new File(root, "home");
        write(new File(install, "config.ini"), "productCode=cbp\n");
        write(new File(install, "home.txt"), home.getAbsolutePath() + "\n");
        write(new File(home, "config/settings.sys"), "<settings language=\"en\">" + sets + "</settings>");
        return install;
    }

    /** A file set reading source, backed up to dest, with the given CDP switch and interval. */
    static String set(String id, boolean cdp, String interval, File source, File dest) {
        return "<backupSet id=\"" + id + "\" name=\"S" + id + "\" type=\"FILE\" cdp=\"" + cdp + "\" cdpInterval=\"" + interval
                + "\"><source path=\"" + source.getAbsolutePath() + "\"/><destination id=\"2" + id + "\" name=\"D\" folder=\""
                + dest.getAbsolutePath() + "\"/></backupSet>";
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static String read(File f) throws IOException {
        return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Waits up to 20 s for the CDP log under install to hold text. */
    static String awaitLog(File install, String text) throws Exception {
        File log = new File(install, "log/cdp.log");
        for (int i = 0; i < 200 && read(log).indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        return read(log);
    }
}
