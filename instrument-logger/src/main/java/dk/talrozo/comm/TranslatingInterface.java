/*
 * Hands out text messages that other code puts into a synchronized list, oldest first. read polls
 * the list instead of blocking on it.
 */
package dk.talrozo.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TranslatingInterface extends LayerInterface
    {
    protected List<String> message = Collections.synchronizedList(new ArrayList<>());
    
    protected TranslatingInterface(CommInterface ci)
        {
        super(ci);
        }
    
    public boolean isData()
        {
        if (message.size()>0) return true;
        return false;
        }
    
    public String read()
        {
        return read(300);
        }
    
    public synchronized String read(int timeout)
        {
        // Polls every 2 ms. A timeout of 0 checks once, and 300 allows about 151 checks; when the
        // time runs out it returns null.
        while (timeout>=0)
            {
            if (message.size()>0)
                {
                String s = message.remove(0);
                log("vRx:",s);
                return s;
                }
            sleep(2);
            timeout-=2;
            }
        return null;
        }
    }
