package pl.solrora.yoodafeedback;

import android.os.Handler;

import java.util.HashMap;

public class HandlerOfLong extends Handler {
    private static HashMap<Long, Object> handlerObjects = new HashMap<>();

    public void sendMessageDelayed(int what, long id, long holdTime) {
        Object obj = handlerObjects.get(id);
        // Every message for an id carries one kept boxed object: removeMessages(what, obj) matches
        // obj by identity, and re-boxing the same id may give another object.
        if (obj == null) {
            obj = id;
            handlerObjects.put(id, obj);
        }
        super.sendMessageDelayed(obtainMessage(what, obj), holdTime);
    }

    public void removeMessages(int what, long id) {
        Object obj = handlerObjects.get(id);
        if (obj != null) {
            super.removeMessages(what, obj);
        }
    }

    public void removeAllMessages(int what) {
        removeMessages(what);
    }
}
