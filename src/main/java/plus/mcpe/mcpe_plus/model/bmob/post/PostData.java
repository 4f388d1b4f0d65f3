/*
 * A tree node holding one string and child nodes keyed by name; setting a key again replaces its
 * child, and a missing key yields null.
 */
package plus.mcpe.mcpe_plus.model.bmob.post;

import java.util.HashMap;
import java.util.Map;

public class PostData {
    private Map<String, PostData> data = new HashMap<String, PostData>();
    private String str;
    public PostData(String data){
        this.str = data;
    }
    public void setData(String key,PostData data){
        this.data.put(key,data);
    }
    public PostData getData(String key){
        return data.get(key);
    }
    public String getData(){
        return str;
    }
}
