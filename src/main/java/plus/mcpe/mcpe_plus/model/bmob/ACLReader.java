/*
 * Decides whether a user may read or write an object by checking a JSON access-control map keyed
 * by "*", role keys and user ids. Each key is expected to map to an object that may hold boolean
 * "read" and "write" flags. canRead and canWrite use the same lookup order. The "*" entry decides
 * first when it has the flag. Otherwise the first matching role or user entry met while iterating
 * the map decides. Anything else yields false.
 */
package plus.mcpe.mcpe_plus.model.bmob;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ACLReader
{
    JSONObject acl;
    Context context;
    
    public ACLReader(JSONObject acl,Context context)
    {
        this.acl = acl;
        this.context = context;
    }
    
    /**
     * userRoles is walked for each "role:" key, so a role listed several times is simply checked
     * again; the first entry in the map's key order that matches and carries "read" wins.
     */
    public boolean canRead(String userObjectID,String[] userRoles)
    {
        try
        {
            // A "*" entry with a "read" flag overrides every role and user entry, even when its
            // value is false.
            if(acl.has("*") && acl.getJSONObject("*").has("read"))
                return acl.getJSONObject("*").getBoolean("read");
            
            Iterator<String> keys = acl.keys();
            while(keys.hasNext())
            {
                try
                {
                    String key = keys.next();
                    if(key.equals("*"))
                        continue;
                    if(key.startsWith("role:"))
                    {
                        // For key "role:admin", a role given as "admin" or as "role:admin" both
                        // match.
                        for(int i = 0;i < userRoles.length;i++)
                            if(matchesRole(key,userRoles[i]) && acl.getJSONObject(key).has("read"))
                                return acl.getJSONObject(key).getBoolean("read");
                    }
                    else if(key.equals(userObjectID) && acl.getJSONObject(key).has("read"))
                    {
                        return acl.getJSONObject(key).getBoolean("read");
                    }
                }
                catch (JSONException e)
                {
                    // An entry that is not an object or whose flag is not a boolean is skipped
                    // instead of failing the whole check.
                    continue;
                }
            }
            // No entry granted or denied explicitly, so access is refused by default.
            return false;
        } catch (JSONException e)
        {
            // Reached when "*" exists but is not an object or holds a non-boolean flag.
            return false;
        }
    }
    
    /**
     * Null or empty role names never match, so blank entries in the role array cannot select a
     * key.
     */
    private static boolean matchesRole(String key,String role)
    {
        if(role == null || role.length() == 0)
            return false;
        return key.equals(role) || key.equals("role:" + role);
    }
    
    /**
     * Same lookup as canRead but on the "write" flag, so "*" with "write" overrides the rest.
     */
    public boolean canWrite(String userObjectID,String[] userRoles)
    {
        try
        {
            if(acl.has("*") && acl.getJSONObject("*").has("write"))
                return acl.getJSONObject("*").getBoolean("write");
            
            Iterator<String> keys = acl.keys();
            while(keys.hasNext())
            {
                try
                {
                    String key = keys.next();
                    if(key.equals("*"))
                        continue;
                    if(key.startsWith("role:"))
                    {
                        for(int i = 0;i < userRoles.length;i++)
                            if(matchesRole(key,userRoles[i]) && acl.getJSONObject(key).has("write"))
                                return acl.getJSONObject(key).getBoolean("write");
                    }
                    else if(key.equals(userObjectID) && acl.getJSONObject(key).has("write"))
                    {
                        return acl.getJSONObject(key).getBoolean("write");
                    }
                }
                catch (JSONException e)
                {
                    continue;
                }
            }
            return false;
        } catch (JSONException e)
        {
            return false;
        }
    }
}
