/*
 * Holds the result of a comparison as two lists of UpdateFile entries, one kept and one lost, plus
 * an old and a new location string and a flag for whether differences exist. Every field starts
 * null or false and changes only through its setter, which does no checks.
 */
package com.adobe.connectpro.config.action.holder;

import com.adobe.connectpro.config.update.UpdateFile;

import java.util.List;

public class DiffHolder {
    List<UpdateFile> listKept = null;
    List<UpdateFile> listLost = null;
    String oldLocation = null;
    String newLocation = null;
    /**
     * Stored apart from the two lists: setting either list leaves this flag unchanged, so callers
     * must set it themselves.
     */
    boolean hasDiffs = false;

    public List<UpdateFile> getListKept() {
        return listKept;
    }

    public void setListKept(List<UpdateFile> listKept) {
        this.listKept = listKept;
    }

    public List<UpdateFile> getListLost() {
        return listLost;
    }

    public void setListLost(List<UpdateFile> listLost) {
        this.listLost = listLost;
    }

    public String getOldLocation() {
        return oldLocation;
    }

    public void setOldLocation(String oldLocation) {
        this.oldLocation = oldLocation;
    }

    public String getNewLocation() {
        return newLocation;
    }

    public void setNewLocation(String newLocation) {
        this.newLocation = newLocation;
    }

    public boolean isHasDiffs() {
        return hasDiffs;
    }

    public void setHasDiffs(boolean hasDiffs) {
        this.hasDiffs = hasDiffs;
    }
}
