/*
 * Reads values from nested IData or Java maps by slash-separated paths and converts between the
 * two nested forms. Each of the two get methods walks one path segment per nesting level, and the
 * typed getters only cast the result. mapToIData and idataToMap recurse through nested maps and
 * lists of maps, turning them into IData and IData arrays and back.
 */
package norsazo.onehub.test.util.collections;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtil {

    public static Object get(IData idata, String path) {
        // Leading and trailing slashes are dropped, so "/a/b/" and "a/b" both split into the keys
        // a and b; every key except the last must name nested IData.
        path = path.replaceFirst("^/+","");
        path = path.replaceFirst("/+$","");
        String[] keys = path.split("/");
        Object value = null;
        IData currentIData = idata;

        for (int i=0; i<keys.length; i++) {
            // A missing intermediate level ends the walk with the value still null.
            if (currentIData == null)
                break;
            IDataCursor currentCursor = currentIData.getCursor();
            if (i == keys.length-1) {
                value = IDataUtil.get(currentCursor, keys[i]);
            } else {
                currentIData = IDataUtil.getIData(currentCursor,keys[i]);
            }
            // Each cursor is destroyed after its single lookup, before the walk moves down a
            // level.
            currentCursor.destroy();
        }
        return value;
    }

    /**
     * The typed getters only cast, so a value of another type throws ClassCastException.
     */
    public static String getString(IData idata, String path) {
        return (String) get(idata,path);
    }

    public static IData getIData(IData idata, String path) {
        return (IData) get(idata, path);
    }

    public static IData[] getIDataArray(IData idata, String path) {
        return (IData[]) get(idata, path);
    }

    public static Integer getInt(IData idata, String path) {
        return (Integer) get(idata,path);
    }

    public static Object get(Map<String, Object> map, String path) {
        path = path.replaceFirst("^/+","");
        path = path.replaceFirst("/+$","");
        String[] keys = path.split("/");
        Object value = null;
        Map<String,Object> currentMap = map;

        for (int i=0; i<keys.length; i++) {
            if (currentMap == null)
                break;
            if (i == keys.length-1) {
                value = currentMap.get(keys[i]);
            } else {
                // An intermediate value that is not a Map throws ClassCastException here.
                currentMap = (Map) currentMap.get(keys[i]);
            }
        }
        return value;
    }

    public static String getString(Map<String, Object> map, String path) {
        return (String) get(map,path);
    }

    public static Map<String, Object> getMap(Map<String, Object> map, String path) {
        return (Map<String, Object>) get (map, path);
    }

    public static Integer getInt(Map<String, Object> map, String path) {
        return (Integer) get(map,path);
    }

    public static IData mapToIData(Map<String, Object> map) {
        IDataMap idataMap = new IDataMap();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof List) {
                List valueList = (List) value;
                int size = valueList.size();
                // An empty list becomes an empty IData array, since there is no element to decide
                // the element type.
                if (size == 0) {
                    idataMap.put(key, new IData[0]);
                    continue;
                }
                // Only the first element decides: a list of maps becomes an IData array with every
                // element cast to Map, and any other list becomes an Object array.
                if (valueList.get(0) instanceof Map) {
                    IData[] idataList = new IData[size];
                    for(int i=0; i<size; i++) {
                        idataList[i] = mapToIData((Map) valueList.get(i));
                    }
                    idataMap.put(key, idataList);
                    continue;
                } else {
                    idataMap.put(key, valueList.toArray());
                    continue;
                }
            } else if (value instanceof Map){
                idataMap.put(key, mapToIData((Map) value));
                continue;
            } else {
                idataMap.put(key, value);
            }
        }
        return idataMap.getIData();
    }

    public static Map idataToMap(IData idata) {
        IDataMap idataMap = new IDataMap(idata);
        // LinkedHashMap keeps the key order in which the IData entries are iterated.
        Map map = new LinkedHashMap();
        for (String key : idataMap.keySet()) {
            Object value = idataMap.get(key);
            // Only IData arrays become lists; other arrays stay arrays, so a list of strings given
            // to mapToIData comes back as an Object array.
            if (value instanceof IData[]) {
                IData[] valueArray = (IData[]) value;
                ArrayList<Map> mapList = new ArrayList<>();
                for (int i=0; i < valueArray.length; i++) {
                    mapList.add(idataToMap(valueArray[i]));
                }
                map.put(key, mapList);
                continue;
            } else if (value instanceof IData) {
                map.put(key, idataToMap((IData) value));
                continue;
            } else {
                map.put(key,value);
            }
        }
        return map;
    }

}
