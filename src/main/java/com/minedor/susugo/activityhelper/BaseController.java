/*
 * Registry of active screens. start appends a context and a handler to static lists shared by
 * every controller subclass, and end removes them by equality; subclasses reply to the last
 * handler.
 */
package com.minedor.susugo.activityhelper;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;

public class BaseController {

    public static LinkedList<Handler> mHandlers = new LinkedList<Handler>();
    public static LinkedList<Context> mContexts = new LinkedList<Context>();

    public void start(Context context, Handler handler) {
        mHandlers.add(handler);
        mContexts.add(context);
    }

    public void end(Context context, Handler handler) {
        mHandlers.remove(handler);
        mContexts.remove(context);
    }
}
