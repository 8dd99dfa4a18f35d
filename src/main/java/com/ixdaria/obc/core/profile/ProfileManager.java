package com.ixdaria.obc.core.profile;

import com.alrero.lotus.ProfileAccessException;
import com.alrero.lotus.ProfileOptions;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The profile read from the data home's settings.sys: language, login name, log switches,
 * options and backup sets. A missing file is an empty profile.
 */
public class ProfileManager
{
    private ProjectInfo info;
    private File settingsFile;
    private Element root;
    private ProfileOptions options;
    private ArrayList backupSets;

    public ProfileManager(ProjectInfo info, File settingsFile) throws IOException, SAXException
    {
        this.info = info;
        this.settingsFile = settingsFile;
        load();
    }

    private void load() throws IOException, SAXException
    {
        Element root = null;
        if(settingsFile.isFile())
        {
            try
            {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(settingsFile).getDocumentElement();
            }
            catch(ParserConfigurationException e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }
        Element opts = child(root, "options");
        ArrayList sets = new ArrayList();
        ArrayList list = children(root, "backupSet");
        for(int i = 0; i < list.size(); i++)
        {
            sets.add(new BackupSetProfile((Element)list.get(i), info.getRootDir().getPath()));
        }
        this.root = root;
        this.options = new ProfileOptions(flag(opts, "profileUpload", true), flag(opts, "remoteSync", true));
        this.backupSets = sets;
    }

    /**
     * The attribute's value, or def when the element or the attribute is missing.
     */
    static String attr(Element e, String name, String def)
    {
        return((e == null) || !e.hasAttribute(name) ? def : e.getAttribute(name));
    }

    static boolean flag(Element e, String name, boolean def)
    {
        return(Boolean.valueOf(attr(e, name, Boolean.toString(def))).booleanValue());
    }

    /**
     * The child elements with the given tag, in document order.
     */
    static ArrayList children(Element e, String tag)
    {
        ArrayList list = new ArrayList();
        NodeList nodes = (e == null) ? null : e.getChildNodes();
        for(int i = 0; (nodes != null) && (i < nodes.getLength()); i++)
        {
            Node n = nodes.item(i);
            if((n instanceof Element) && tag.equals(n.getNodeName()))
            {
                list.add(n);
            }
        }
        return(list);
    }

    static Element child(Element e, String tag)
    {
        ArrayList list = children(e, tag);
        return(list.isEmpty() ? null : (Element)list.get(0));
    }

    public String getLanguage()
    {
        return(attr(root, "language", "en"));
    }

    public String getLoginName()
    {
        return(attr(root, "loginName", ""));
    }

    public ArrayList getBackupSets()
    {
        return(backupSets);
    }

    /**
     * The backup set with the given id, null if there is none.
     */
    public BackupSetProfile getBackupSet(String id)
    {
        for(int i = 0; i < backupSets.size(); i++)
        {
            BackupSetProfile bsp = (BackupSetProfile)backupSets.get(i);
            if(bsp.getID().equals(id))
            {
                return(bsp);
            }
        }
        return(null);
    }

    public LogSettings getLogSettings()
    {
        return(new LogSettings(child(root, "log")));
    }

    /**
     * The logout backup period in milliseconds; the profile sets none (0).
     */
    public static long getLogoutPeriod()
    {
        return(0L);
    }

    /**
     * The common offline notify period in milliseconds; each set carries its own, so 0.
     */
    public static long getOfflinePeriod()
    {
        return(0L);
    }

    /**
     * With reload the settings file is read again; a failed read throws, carrying the options last
     * read.
     */
    public ProfileOptions getOptions(boolean reload) throws ProfileAccessException
    {
        if(reload)
        {
            try
            {
                load();
            }
            catch(Exception e)
            {
                throw new ProfileAccessException(new StringBuffer("Cannot read ").append(settingsFile.getPath()).append(": ").append(e.getMessage()).toString(), options, e);
            }
        }
        return(options);
    }

    /**
     * Writes the settings file's bytes; nothing when there is no file.
     */
    public void write(OutputStream out) throws IOException
    {
        if(settingsFile.isFile())
        {
            Files.copy(settingsFile.toPath(), out);
        }
    }

    /**
     * The log switches of the profile's log element; a missing switch is on.
     */
    public static class LogSettings
    {
        private Element log;

        LogSettings(Element log)
        {
            this.log = log;
        }

        private boolean is(String name)
        {
            return(flag(log, name, true));
        }

        public boolean isDefaultEnabled()
        {
            return(is("default"));
        }

        public boolean isErrorEnabled()
        {
            return(is("error"));
        }

        public boolean isWarnEnabled()
        {
            return(is("warn"));
        }

        public boolean isInfoEnabled()
        {
            return(is("info"));
        }

        public boolean isProfileEnabled()
        {
            return(is("profile"));
        }

        public boolean isBuyEnabled()
        {
            return(is("buy"));
        }

        public boolean isUtilitiesEnabled()
        {
            return(is("utilities"));
        }

        public boolean isBackupEnabled()
        {
            return(is("backup"));
        }

        public boolean isLicenseEnabled()
        {
            return(is("license"));
        }

        public boolean isLoginLogoutEnabled()
        {
            return(is("loginLogout"));
        }

        public boolean isRestoreEnabled()
        {
            return(is("restore"));
        }

        public boolean isSoftwareUpdateEnabled()
        {
            return(is("softwareUpdate"));
        }

        public boolean isServicesEnabled()
        {
            return(is("services"));
        }

        public boolean isReportEnabled()
        {
            return(is("report"));
        }
    }
}
