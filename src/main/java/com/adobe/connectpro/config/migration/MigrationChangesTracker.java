/*
 * Records, for one feature type, which files a migration touched and a list of version-tagged
 * notes per file. addFile registers a file with an empty list, and logFileMigration appends an
 * Info stamped with the version set at that moment, so setCurrentVersion must precede the notes of
 * each version. fileProcessed reports whether a file was registered either way.
 */
package com.adobe.connectpro.config.migration;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MigrationChangesTracker implements Serializable{
	private static final long serialVersionUID = -6877227791905959298L;
	private String featureType;
	private String currentVersion;
	/**
	 * Returns the internal map itself, so changes made through it show in the tracker.
	 */
	public Map<File, List<Info>> getMap() {
		return map;
	}

	public Set<File> getKeys(){
		return map.keySet();
	}
	
	public List<Info> getInfos(File key){
		return map.get(key);
	}
	
	public void setMap(Map<File, List<Info>> map) {
		this.map = map;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setFeatureType(String featureType) {
		this.featureType = featureType;
	}

	/**
	 * Keys compare with File.equals, which compares paths, so a relative and an absolute path to
	 * the same file are separate entries.
	 */
	private Map<File, List<Info>> map = new HashMap<File, List<Info>>();
	public MigrationChangesTracker(String featureType){
		this.featureType = featureType;
	}
	
	public void setCurrentVersion(String version){
		this.currentVersion = version;
	}
	
	
	public String getFeatureType(){
		return this.featureType;
	}
	
	public void addFile(File saveFile){
		List<Info> infoList = map.get(saveFile);
		// An existing list is kept, so re-adding a file does not drop its notes.
		if (infoList == null){
			infoList = new ArrayList<Info>();
			map.put(saveFile, infoList);
		}
	}
	
	/**
	 * Records a migration note for the given file under the current version.
	 * @param savePath
	 * @param comment
	 */
	public void logFileMigration(File savePath, String comment){
		List<Info> infoList = map.get(savePath);
		if (infoList == null){
			infoList = new ArrayList<Info>();
			map.put(savePath, infoList);
		}
		Info info = new Info();
		info.comment = comment;
		info.version = this.currentVersion;
		
		infoList.add(info);
	}
	
	public boolean fileProcessed(File savePath){
		return map.containsKey(savePath);
	}
	
	public String toString(){
		StringBuilder builder = new StringBuilder("\nfeature: " + featureType +"\nversion: "+currentVersion+"\n");
		// Files appear in HashMap order, which is not the order they were added.
		for (File key: map.keySet()){
			builder.append("\n");
			builder.append("File: " + key.getAbsolutePath() + "\n");
			List<Info> infoList = map.get(key);
			for(Info info: infoList){
				builder.append(info.toString());
				builder.append("\n");
			}
		}
		return builder.toString();
	}
}
