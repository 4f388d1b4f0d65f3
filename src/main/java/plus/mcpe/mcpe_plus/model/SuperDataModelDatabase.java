/*
 * Process-wide registry stored in MainApplication's dataBase instance, with one map for data
 * models and one for arbitrary objects. Keys are Class.toString(), which is "class " plus the full
 * name, optionally followed by an id. For example, DataModel with "Mine" gives "class
 * plus.mcpe.mcpe_plus.model.DataModelMine". Putting a value under an existing key replaces the old
 * one, and all access goes through plain HashMaps with no synchronization.
 */
package plus.mcpe.mcpe_plus.model;

import java.util.HashMap;
import java.util.Map;

import plus.mcpe.mcpe_plus.MainApplication;

public class SuperDataModelDatabase {
    /**
     * Set only by the id-taking addMap, and never reset to false here.
     */
    public static boolean loaded = false;
    private Map<String, BaseDataModel> map = new HashMap<>();
    private Map<String, Object> dataMap = new HashMap<>();

    public static void addMap(Class clazz, BaseDataModel baseDataModel) {
        MainApplication.getInstance().dataBase.map.put(clazz.toString(), baseDataModel);


    }

    public static BaseDataModel getMap(Class clazz) {
        return MainApplication.getInstance().dataBase.map.get(clazz.toString());
    }

    public static void addMap(Class clazz, String id, BaseDataModel baseDataModel) {
        // The id is concatenated with no separator, so different class and id pairs can produce
        // the same key.
        MainApplication.getInstance().dataBase.map.put(clazz.toString() + id, baseDataModel);
        loaded = true;
    }

    public static BaseDataModel getMap(Class clazz, String id) {
        return MainApplication.getInstance().dataBase.map.get(clazz.toString() + id);
    }

    public static void removeMap(Class clazz) {
        MainApplication.getInstance().dataBase.map.remove(clazz.toString());
    }

    public static void removeMap(Class clazz, String id) {
        MainApplication.getInstance().dataBase.map.remove(clazz.toString() + id);
    }


    /**
     * dataMap holds arbitrary objects. Callers must cast the result, and it is null when absent.
     */
    public static Object getData(Class clazz) {
        return MainApplication.getInstance().dataBase.dataMap.get(clazz.toString());
    }

    public static void addData(Class clazz, Object obj) {
        MainApplication.getInstance().dataBase.dataMap.put(clazz.toString(), obj);
    }

    public static void addData(Class clazz, String id, Object obj) {
        MainApplication.getInstance().dataBase.dataMap.put(clazz.toString() + id, obj);
    }

    public static Object getData(Class clazz, String id) {
        // Returns null when absent, and the caller casts the result, as StarModel does.
        return MainApplication.getInstance().dataBase.dataMap.get(clazz.toString() + id);
    }

    public static void removeData(Class clazz) {
        MainApplication.getInstance().dataBase.dataMap.remove(clazz.toString());
    }

    public static void removeData(Class clazz, String id) {
        MainApplication.getInstance().dataBase.dataMap.remove(clazz.toString() + id);
    }
}
