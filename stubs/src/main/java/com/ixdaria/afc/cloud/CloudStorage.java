// Stand-in for the maker's cloud storage client: a destination is a local folder and every call does the file work there.
package com.ixdaria.afc.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Remote paths are '/'-separated and relative to the destination folder.
 */
public class CloudStorage
{
    private File root;

    public CloudStorage(File root)
    {
        this.root = root;
    }

    /**
     * Opens the folder the access info names, creating it when missing.
     */
    public static CloudStorage create(AccessInfo ai, File tempDir, CloudSettings settings, Object options) throws CloudException
    {
        File root = new File(ai.getFolder());
        if(!root.isDirectory() && !root.mkdirs())
        {
            throw new CloudConnectException(ai.getStorageName(), new IOException("Cannot create folder " + root.getPath()));
        }
        if(!root.canRead() || !root.canWrite())
        {
            throw new CloudLoginException("Access denied to folder " + root.getPath());
        }
        return(new com.ixdaria.afc.bfs.cloud.CloudStorage(root));
    }

    private File toFile(String path)
    {
        return(new File(root, path.replace('/', File.separatorChar)));
    }

    public boolean exists(String path)
    {
        return(toFile(path).exists());
    }

    public void createFolder(String path) throws CloudException
    {
        File dir = toFile(path);
        if(!dir.isDirectory() && !dir.mkdirs())
        {
            throw new CloudException("Cannot create folder " + dir.getPath());
        }
    }

    /**
     * Joins a folder (or none) and a name into a remote path.
     */
    public String getPath(String folder, String name)
    {
        return((folder == null) || "".equals(folder) ? name : folder + "/" + name);
    }

    /**
     * Copies a local file, or a folder's content, to the remote path. With sync, remote entries that
     * are missing locally are deleted.
     */
    public void upload(String localPath, String remotePath, boolean recursive, boolean overwrite, boolean sync) throws CloudException
    {
        checkQuota();
        try
        {
            copy(new File(localPath), toFile(remotePath), recursive, overwrite, sync);
        }
        catch(IOException e)
        {
            throw new CloudException("Failed to upload " + localPath + " to " + remotePath, e);
        }
    }

    /**
     * Copies the remote folder's content (or a remote file) into localFolder.
     */
    public void download(String remotePath, boolean recursive, boolean overwrite, String localFolder, boolean sync, boolean ignoreMissing) throws CloudException
    {
        File src = toFile(remotePath);
        if(!src.exists())
        {
            if(ignoreMissing)
            {
                return;
            }
            throw new CloudException("Remote path not found: " + remotePath);
        }
        try
        {
            copy(src, src.isDirectory() ? new File(localFolder) : new File(localFolder, src.getName()), recursive, overwrite, sync);
        }
        catch(IOException e)
        {
            throw new CloudException("Failed to download " + remotePath + " to " + localFolder, e);
        }
    }

    /**
     * Creates the parent folders; without overwrite an existing file is an error.
     */
    public OutputStream openOutputStream(String path, boolean overwrite, boolean mkdirs, Object option) throws CloudException
    {
        checkQuota();
        File f = toFile(path);
        if(!overwrite && f.exists())
        {
            throw new CloudException("Remote file exists: " + path);
        }
        if(mkdirs)
        {
            f.getParentFile().mkdirs();
        }
        try
        {
            return(new FileOutputStream(f));
        }
        catch(IOException e)
        {
            throw new CloudException("Cannot write " + path, e);
        }
    }

    public InputStream openInputStream(String path) throws IOException
    {
        return(new FileInputStream(toFile(path)));
    }

    public void delete(String path) throws IOException
    {
        File f = toFile(path);
        if(f.exists() && !delete(f))
        {
            throw new IOException("Cannot delete " + f.getPath());
        }
    }

    public void close()
    {
    }

    public String toString()
    {
        return(root.getPath());
    }

    private void checkQuota()
    {
        if(new File(root, ".quota-full").exists())
        {
            throw new CloudQuotaExceededException("Quota exceeded: " + root.getPath());
        }
    }

    private static boolean delete(File f)
    {
        File[] children = f.listFiles();
        for(int i = 0; (children != null) && (i < children.length); i++)
        {
            delete(children[i]);
        }
        return(f.delete());
    }

    private static void copy(File src, File dst, boolean recursive, boolean overwrite, boolean sync) throws IOException
    {
        if(src.isDirectory())
        {
            if(!dst.isDirectory() && !dst.mkdirs())
            {
                throw new IOException("Cannot create folder " + dst.getPath());
            }
            File[] list = src.listFiles();
            for(int i = 0; i < list.length; i++)
            {
                if(recursive || !list[i].isDirectory())
                {
                    copy(list[i], new File(dst, list[i].getName()), recursive, overwrite, sync);
                }
            }
            list = sync ? dst.listFiles() : new File[0];
            for(int i = 0; i < list.length; i++)
            {
                if(!new File(src, list[i].getName()).exists())
                {
                    delete(list[i]);
                }
            }
        }
        else if(!src.exists())
        {
            throw new IOException("File not found: " + src.getPath());
        }
        else if(overwrite || !dst.exists())
        {
            dst.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}
