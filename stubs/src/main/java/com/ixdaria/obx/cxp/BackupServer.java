// Stand-in for the backup server host: a folder that stores what a backup sends and answers the file list XML.
package com.ixdaria.obx.cxp;

import com.ixdaria.afc.cloud.CloudQuotaExceededException;
import com.ixdaria.afc.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Layout under the folder: <set>/files/<tree>/<path> (tree "Current" or a job id; ".chk" = checksum)
 * and <set>/list/<path>, the entry's file list attributes. A ".quota-full" file in the folder makes it
 * full.
 */
public class BackupServer
{
    private final File root;

    public BackupServer(File root)
    {
        this.root = root;
    }

    private static String rel(String fullPath)
    {
        String rel = fullPath.replace('\\', '/').replace(":", "");
        while(rel.startsWith("/"))
        {
            rel = rel.substring(1);
        }
        return(rel);
    }

    /**
     * Stores a local file as an entry's content (suffix ".chk": its checksum, which also sets C) and
     * sets the given attribute name/value pairs on the entry. New current content starts a new entry;
     * without a local file only the attributes change.
     */
    public synchronized void store(String setId, String tree, String fullPath, String suffix, File local, String[] attrs) throws IOException
    {
        File dst = new File(root, setId + "/files/" + tree + "/" + rel(fullPath) + suffix);
        if(local != null)
        {
            if(new File(root, ".quota-full").exists())
            {
                throw new CloudQuotaExceededException("Quota exceeded: " + root.getPath());
            }
            dst.getParentFile().mkdirs();
            Files.copy(local.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File recFile = new File(root, setId + "/list/" + rel(fullPath));
        Properties rec = recFile.exists() && !("Current".equals(tree) && "".equals(suffix) && (local != null))
            ? load(recFile) : new Properties();
        rec.setProperty("FFULLPATH", fullPath);
        for(int i = 0; i < attrs.length; i += 2)
        {
            rec.setProperty(attrs[i], attrs[i + 1]);
        }
        if(".chk".equals(suffix))
        {
            rec.setProperty("C", new String(Files.readAllBytes(dst.toPath()), "UTF-8").trim());
        }
        recFile.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(recFile);
        try
        {
            rec.store(out, null);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * The set's file list: ROOT holding a D (folder) before the F entries inside it, paths Base64 of
     * UTF-8 with E="Y"; an ERROR with REASON when an entry cannot be read.
     */
    public synchronized InputStream getFileList(String setId)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("ROOT");
            try
            {
                list(w, new File(root, setId + "/list"), new HashSet());
            }
            catch(IOException e)
            {
                w.writeEmptyElement("ERROR");
                w.writeAttribute("REASON", String.valueOf(e.getMessage()));
            }
            w.writeEndDocument();
            w.close();
        }
        catch(XMLStreamException e)
        {
            throw new IllegalStateException(e.toString(), e);
        }
        return(new ByteArrayInputStream(out.toByteArray()));
    }

    /** An entry's list attributes as stored by store(). */
    private static Properties load(File f) throws IOException
    {
        Properties rec = new Properties();
        InputStream in = new FileInputStream(f);
        try
        {
            rec.load(in);
        }
        finally
        {
            in.close();
        }
        return(rec);
    }

    private static void list(XMLStreamWriter w, File dir, HashSet dirs) throws IOException, XMLStreamException
    {
        String[] names = dir.list();
        if(names == null)
        {
            return;
        }
        Arrays.sort(names);
        for(int i = 0; i < names.length; i++)
        {
            File f = new File(dir, names[i]);
            if(f.isDirectory())
            {
                list(w, f, dirs);
                continue;
            }
            Properties rec = load(f);
            String path = rec.getProperty("FFULLPATH");
            String parent = TextUtil.getParentPath(path);
            if(dirs.add(parent))
            {
                w.writeEmptyElement("D");
                w.writeAttribute("N", encode(parent));
                w.writeAttribute("E", "Y");
                w.writeAttribute("Y", "T");
                w.writeAttribute("T", new File(parent).getName());
            }
            w.writeEmptyElement("F");
            w.writeAttribute("E", "Y");
            for(Iterator k = new TreeSet(rec.keySet()).iterator(); k.hasNext();)
            {
                String key = (String)k.next();
                String value = rec.getProperty(key);
                w.writeAttribute(key, "FFULLPATH".equals(key) ? encode(value) : value);
            }
        }
    }

    private static String encode(String s) throws IOException
    {
        return(Base64.getEncoder().encodeToString(s.getBytes("UTF-8")));
    }
}
