/*
 * Wraps one RestoreSetEntry as a checkable search-result row and derives its date, size, file name
 * and parent path from the entry. The name and path are split from the full path at the last
 * File.separatorChar on first request, then cached. The icon is chosen from the check-state index
 * inherited from CheckData, with the excluded flag taking priority.
 */
package com.jalvelio.agentconsole.search;

import com.jalvelio.agentframework.gui.CheckData;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.File;
import java.util.Date;

import javax.swing.ImageIcon;

class SearchTableModelItem extends CheckData {

    private RestoreSetEntry restoreSetEntry;

    private String name;
    private String path;
    /**
     * Scratch index shared by getName and getPath; each call overwrites it.
     */
    private int idx;

    public SearchTableModelItem(RestoreSetEntry restoreSetEntry) {
        super();
        
        // The entry is required because every getter reads from it.
        if (restoreSetEntry == null) {
            throw new ArgumentNullException("restoreSetEntry");
        }
        
        this.restoreSetEntry = restoreSetEntry;
    }

    public Date getDate() {
        // A new Date is built from the millisecond timestamp on every call.
        return new Date(restoreSetEntry.getLastModifiedTime());
    }//end getDate

    public long getLength() {
        return restoreSetEntry.getSize();
    }//end getLength

    /**
     * With '/' as separator, "/home/a/b.txt" gives "b.txt", and a path with no separator is
     * returned whole.
     */
    public String getName() {
        if (name == null) {
            String fullPath = restoreSetEntry.getFullPath();
            idx = fullPath.lastIndexOf(File.separatorChar);
            if(idx > -1) {
                name = fullPath.substring(idx + 1);
            } else {
                name = fullPath;
            }
        }
        return name;
    }
    
    /**
     * "/home/a/b.txt" gives "/home/a", "/x" gives "" because the index is 0, and a path with no
     * separator gives "".
     */
    public final String getPath() {
        if (path == null) {
            String fullPath = restoreSetEntry.getFullPath();
            idx = fullPath.lastIndexOf(File.separatorChar);
            if(idx > -1) {
                path = fullPath.substring(0, idx);
            } else {
                path = "";
            }
        }
        return path;
    }
    
    public RestoreSetEntry getRestoreSetEntry() {
        return restoreSetEntry;
    }

    /**
     * An excluded row always reports index 2, whatever the superclass computed.
     */
    @Override
    public int getIconIdx() {
        int iconIdx = super.getIconIdx();
        if (excluded) {
            iconIdx = 2;
        }
        return iconIdx;
    }

    public ImageIcon getIcon() {

        ImageIcon icon;
        // Index 2 selects the excluded icon, 3 the included icon, and any other index the plain
        // file icon.
        switch (getIconIdx()) {
            case 2:
                icon = ImageCache.getIcon(ImageCache.EXCLUDED_FILE);
                break;
            case 3:
                icon = ImageCache.getIcon(ImageCache.INCLUDED_FILE);
                break;
            default:
                icon = ImageCache.getIcon(ImageCache.FILE);
                break;
        }
        return icon;
    }
}
