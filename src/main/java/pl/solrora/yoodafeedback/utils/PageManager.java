/*
 * Keeps Activities in a stack in the order they are pushed and finishes them on request.
 * getSharedPageManager lazily creates one shared instance under a class lock; the constructor is
 * public, so another instance would keep a separate stack. Each pop method calls finish() on the
 * Activities it drops from the stack, and popAllExcludeOnePage keeps only pages of one class.
 */
package pl.solrora.yoodafeedback.utils;

import android.app.Activity;

import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;

import java.util.Iterator;
import java.util.Stack;

/**
 *
 * PageManager 页面管理器，该类中保存了所有的activity
 *
 *
 */
public class PageManager {

    private static PageManager instance = null;
    private Stack<Activity> activityStack = null;
    private static final Logger Log = LoggerManager.getLogger(PageManager.class);


    public PageManager() {
        activityStack = new Stack<Activity>();
    }

    public static PageManager getSharedPageManager() {
        if (instance == null) {
            synchronized (PageManager.class) {
                if (instance == null) {
                    instance = new PageManager();
                }
            }
        }
        return instance;
    }

    public void push(Activity page) {
        // Null is ignored; the same Activity pushed twice takes two entries.
        if (page == null) {
            return;
        }
        activityStack.push(page);
    }

    public void pop(Activity page) {
        if (page == null) {
            return;
        }
        // Removes every entry equal to page, finishing it once per entry; removal goes through the
        // iterator so it is allowed during the walk.
        Iterator<Activity> it = activityStack.iterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            if (activity.equals(page)) {
                activity.finish();
                it.remove();
            }
        }
    }

    public void pop() {
        try {
            // Takes the most recently pushed Activity; on an empty stack the EmptyStackException
            // is only logged.
            Activity page = activityStack.pop();
            page.finish();
        } catch (Exception e) {
            Log.e("pop,%s", e.getMessage());
        }
    }

    public void popAll() {
        Iterator<Activity> it = activityStack.iterator();
        while (it.hasNext()) {
            Activity page = it.next();
            page.finish();
        }
        activityStack.clear();
    }

    public void popAllExcludeOnePage(Class<? extends Activity> cls) {
        Iterator<Activity> it = null;
        if (cls == null) {
            throw new NullPointerException("pageClass is null");
        }
        it = activityStack.iterator();
        while (it.hasNext()) {
            Activity page = it.next();
            // Exact class match only: a subclass of cls is finished too, while several pages of
            // cls itself all stay.
            if (!page.getClass().equals(cls)) {
                page.finish();
                it.remove();
            }
        }
    }
}
