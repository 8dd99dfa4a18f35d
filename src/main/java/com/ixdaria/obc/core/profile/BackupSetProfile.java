package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.cloud.AccessInfo;
import com.ixdaria.obc.core.bset.file.FileBackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.Filter;
import com.ixdaria.obx.cxp.cloud.PooledDestination;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * One backupSet element of settings.sys: its sources, filters, destinations, schedules and
 * switches.
 */
public class BackupSetProfile extends BackupSet
{
    private Element xml;
    private String home;
    private ArrayList selectedPaths = new ArrayList();
    private ArrayList filters = new ArrayList();
    private ArrayList schedules = new ArrayList();

    BackupSetProfile(Element xml, String home)
    {
        super(xml.getAttribute("id"), xml.getAttribute("name"), ProfileManager.attr(xml, "type", "FILE"));
        this.xml = xml;
        this.home = home;
        ArrayList list = ProfileManager.children(xml, "source");
        for(int i = 0; i < list.size(); i++)
        {
            selectedPaths.add(((Element)list.get(i)).getAttribute("path"));
        }
        list = ProfileManager.children(xml, "filter");
        for(int i = 0; i < list.size(); i++)
        {
            Element e = (Element)list.get(i);
            filters.add(new Filter(e.getAttribute("top"), e.getAttribute("pattern")));
        }
        list = ProfileManager.children(xml, "schedule");
        for(int i = 0; i < list.size(); i++)
        {
            Element e = (Element)list.get(i);
            schedules.add(new AbstractSchedule(e.getAttribute("name"), Integer.parseInt(e.getAttribute("hour")), Integer.parseInt(e.getAttribute("minute"))));
        }
        destinations.addAll(toDestinations(ProfileManager.children(xml, "destination")));
        list = ProfileManager.children(xml, "pool");
        for(int i = 0; i < list.size(); i++)
        {
            Element e = (Element)list.get(i);
            destinations.add(new PooledDestination(e.getAttribute("id"), e.getAttribute("name"), toDestinations(ProfileManager.children(e, "destination"))));
        }
    }

    private static ArrayList toDestinations(ArrayList elements)
    {
        ArrayList list = new ArrayList();
        for(int i = 0; i < elements.size(); i++)
        {
            Element e = (Element)elements.get(i);
            list.add(new AbstractDestination(e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("folder"), e.getAttribute("type")));
        }
        return(list);
    }

    /**
     * The data home the profile was loaded from.
     */
    public String getHome()
    {
        return(home);
    }

    public String getTempLocation()
    {
        return(ProfileManager.attr(xml, "tempLocation", new File(home, "temp").getPath()));
    }

    public boolean isRunOnLogout()
    {
        return(ProfileManager.flag(xml, "runOnLogout", false));
    }

    public boolean isOfflineBackup()
    {
        return(ProfileManager.flag(xml, "offlineBackup", false));
    }

    /**
     * How long the computer may stay without a backup before the user is reminded.
     */
    public Period getOfflineNotifyPeriod()
    {
        return(new Period(Integer.parseInt(ProfileManager.attr(xml, "notifyDays", "0")), Integer.parseInt(ProfileManager.attr(xml, "notifyHours", "0"))));
    }

    /**
     * "name(id)".
     */
    public String getNameAndId()
    {
        return(new StringBuffer(getName()).append("(").append(getID()).append(")").toString());
    }

    /**
     * The selected sources: absolute paths, or virtual paths for a Lotus Notes set.
     */
    public ArrayList getSelectedPaths()
    {
        return(selectedPaths);
    }

    private static String norm(String path)
    {
        return(path.replace(File.separatorChar, '/'));
    }

    private static String asFolder(String path)
    {
        return(path.endsWith("/") ? path : path + "/");
    }

    /**
     * True when the path is a selected path or lies under one.
     */
    public boolean isSelected(String path)
    {
        path = norm(path);
        for(int i = 0; i < selectedPaths.size(); i++)
        {
            String sel = norm((String)selectedPaths.get(i));
            if(path.equals(sel) || path.startsWith(asFolder(sel)))
            {
                return(true);
            }
        }
        return(false);
    }

    /**
     * True when a selected path lies strictly under the path.
     */
    public boolean containsSelected(String path)
    {
        path = asFolder(norm(path));
        for(int i = 0; i < selectedPaths.size(); i++)
        {
            String sel = norm((String)selectedPaths.get(i));
            if(sel.startsWith(path) && (sel.length() > path.length()))
            {
                return(true);
            }
        }
        return(false);
    }

    public ArrayList getFilters()
    {
        return(filters);
    }

    public ArrayList getSchedules()
    {
        return(schedules);
    }

    public boolean isCdpEnabled()
    {
        return(ProfileManager.flag(xml, "cdp", false));
    }

    /**
     * The CDP interval in milliseconds; settings.sys gives it in seconds.
     */
    public long getCdpInterval()
    {
        return(1000L * Long.parseLong(ProfileManager.attr(xml, "cdpInterval", "600")));
    }

    public boolean isFileCacheEnabled()
    {
        return(ProfileManager.flag(xml, "fileCache", false));
    }

    public String getNotesIniPath()
    {
        return(ProfileManager.attr(xml, "notesIni", ""));
    }

    /**
     * The set's name on its destinations: its id.
     */
    public String getCloudId()
    {
        return(getID());
    }

    public String getCloudKey()
    {
        return(getID());
    }

    /**
     * Mail sets are not kept by this profile, so there is no mailbox.
     */
    public String getMailboxName()
    {
        return("");
    }

    /**
     * A top-level destination or a pool member with the given id, null if there is none.
     */
    public AbstractDestination getDestination(String id)
    {
        for(int i = 0; i < destinations.size(); i++)
        {
            AbstractDestination d = (AbstractDestination)destinations.get(i);
            if(d.getId().equals(id))
            {
                return(d);
            }
            ArrayList members = (d instanceof PooledDestination) ? ((PooledDestination)d).getDestinations() : new ArrayList();
            for(int j = 0; j < members.size(); j++)
            {
                if(((AbstractDestination)members.get(j)).getId().equals(id))
                {
                    return((AbstractDestination)members.get(j));
                }
            }
        }
        return(null);
    }

    /**
     * The access info of the destination with the given id.
     */
    public AccessInfo getDestinationConfig(String id)
    {
        return(getDestination(id).getAccessInfo());
    }

    /**
     * The set's cloud options; a folder destination needs none.
     */
    public Object getCloudOptions()
    {
        return(null);
    }

    /**
     * The destination's temp folder under base.
     */
    public static String getTempPath(AbstractDestination d, String base)
    {
        return(new StringBuffer(base).append(File.separator).append(d.getId()).toString());
    }

    public FileBackupSet openFileBackupSet()
    {
        return(new FileBackupSet(this));
    }

    /**
     * A period of days and hours.
     */
    public static class Period
    {
        private int days;
        private int hours;

        Period(int days, int hours)
        {
            this.days = days;
            this.hours = hours;
        }

        public int getDays()
        {
            return(days);
        }

        public int getHours()
        {
            return(hours);
        }
    }
}
