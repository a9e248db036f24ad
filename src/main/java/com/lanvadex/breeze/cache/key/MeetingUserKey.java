/*
 * Cache key for a room id and user id pair. Both fields are private and have no setters, so the
 * key cannot change once it is created. Equality compares both ids.
 */
package com.lanvadex.breeze.cache.key;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeetingUserKey implements Key {
	private static final Logger logger = LogManager.getLogger(MeetingUserKey.class.getName());
    private long roomId;
    private long userId;

    public MeetingUserKey(long room, long user) {
        roomId = room;
        userId = user; 
    }
    
    public long getRoomId(){
    	return roomId;
    }
    
    public long getUserId(){
    	return userId;
    }
    
    public boolean equals(Object o) {
      if (o == this){
        return true;
      }
      if (!(o instanceof MeetingUserKey)){
        return false;
      }
      MeetingUserKey other = (MeetingUserKey) o;
      // Both ids must match.
      if (other.getRoomId() == this.roomId && other.getUserId() == this.userId){
        return true;
      }
      return false;
    }
    
    public int hashCode() {
       // Room 7 with user 42 hashes "742", the same as room 74 with user 2. equals still separates
       // the two keys.
       return (String.valueOf(roomId) + String.valueOf(userId)).hashCode();

    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Room: "+ roomId);
        // The string form is readable text for logs, not the hash input.
        sb.append(", User: "+ userId);
        return sb.toString();
    }
}
