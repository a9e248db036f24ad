/*
 * Cache key for a room id and a permission value. Equality compares both numbers, and the hash is
 * built from their decimal digits.
 */
package com.lanvadex.breeze.cache.key;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GuestPermissionKey implements Key {
	private static final Logger logger = LogManager.getLogger(GuestPermissionKey.class.getName());
    protected long roomId;
    protected long permission;

    public GuestPermissionKey(long room, long perm) {
        roomId = room;
        permission = perm; 
    }
    
    public long getRoomId(){
    	return roomId;
    }
    
    public long getPermission(){
    	return permission;
    }
    
    public boolean equals(Object o) {
      if (o == this){
        return true;
      }
      // instanceof also accepts subclasses such as DummyUserPermissionKey, and only room and
      // permission are compared here.
      if (!(o instanceof GuestPermissionKey)){
        return false;
      }
      GuestPermissionKey other = (GuestPermissionKey) o;
      if (other.roomId == roomId  && other.permission == permission){
        return true;
      }
      return false;
    }
    
    public int hashCode() {
       // Room 12 with permission 3 and room 1 with permission 23 both hash "123". This is allowed,
       // because equals still tells the two keys apart.
       return (String.valueOf(roomId) + String.valueOf(permission)).hashCode();

    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder("Guest -- ");
        sb.append("Room: "+ roomId);
        sb.append(", Perm: "+ permission);
        return sb.toString();
    }
}
