/*
 * Holds named lists of strings, each stored under a key and read back by get. Every method is
 * synchronized on the instance, so threads can share one object.
 */
package dk.talrozo.vars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VarPredefined {
    
    private Map<String, List<String>> predefined = new HashMap<>();
    
    
    synchronized public void add(String predefine, List<String> list) {
        predefined.put(predefine, list);
    }

    synchronized public void add(String predefine, String list) {
        List<String>  temp = new ArrayList<>();
        
        // Splitting on CR or LF alone leaves empty pieces between \r\n pairs. Trimming and the
        // length check drop them, along with blank lines.
        for (String s : list.split("[\r\n]")) {
            s = s.trim();
            if (s.length()>0) {
                temp.add(s);
            }
        }
        
        predefined.put(predefine, temp);
    }
    
    synchronized public List<String> get(String predefine) {
        // Returns null for an unknown name, and returns the stored list itself.
        return predefined.get(predefine);
    }
    
    
}
