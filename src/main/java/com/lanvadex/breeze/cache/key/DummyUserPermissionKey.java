/*
 * Cache key made of a room id, a permission value and a name. It extends the guest key by adding
 * the name to equality, hashing and the string form. Two keys are equal only when all three fields
 * match.
 */
package com.lanvadex.breeze.cache.key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DummyUserPermissionKey extends GuestPermissionKey {
	private static final Logger logger = LogManager.getLogger(DummyUserPermissionKey.class.getName());
    protected String name;

    /**
     * The name must not be null, because hashCode and equals dereference it.
     */
    public DummyUserPermissionKey(long room, String name, long perm) {
        super(room,perm);
        this.name = name;
    }

    
    public String getName() {
      return this.name;
    }
    
    public boolean equals(Object o) {
      if (o == this){
        return true;
      }
      // Requires this subclass, so a plain GuestPermissionKey is never equal when compared from
      // this side.
      if (!(o instanceof DummyUserPermissionKey)){
        return false;
      }
      DummyUserPermissionKey other = (DummyUserPermissionKey) o;
      if (other.getRoomId() == roomId && other.getName().equals(this.name) && other.getPermission() == permission){
        return true;
      }
      return false;
    }
    
    public int hashCode() {
       // Room digits, the name's hash digits and the permission digits are joined and hashed. For
       // example, room 5, name "a" (hash 97) and permission 2 give "5972".hashCode().
       return (String.valueOf(roomId) + name.hashCode() + String.valueOf(permission)).hashCode();

    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Room: "+ roomId);
        sb.append(", Name: "+ name);
        sb.append(", Perm: "+ permission);
        return sb.toString();
    }
}
