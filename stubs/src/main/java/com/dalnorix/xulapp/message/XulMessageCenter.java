// Stand-in for the UI engine's services (the message bus), written from the app's callers.
package com.dalnorix.xulapp.message;

import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xulapp.utils.XulLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Tag-based message bus. register(o) scans o's class and superclasses for @XulSubscriber methods (any
 * visibility) and hands them the sticky messages of their tags (posted, so they arrive after register()
 * returns). A message is delivered to every registered method of its tag: mode MAIN (the default) on the
 * Android main looper (directly when posted on it), mode ASYNC on a pooled worker thread, one subscriber's
 * messages one at a time in the order posted (a subscriber may block there without holding up others). The
 * data is the method's single argument; no data gives null (false/0 for a primitive parameter); data of a
 * type the parameter cannot take skips that method.
 * setDelay delays the first delivery; setRepeat(n) makes n deliveries, setInterval(ms) apart (timed on a
 * timer thread in real time). postSticky keeps the latest delivered message of the tag for later registrants.
 * After unregister(o) nothing more reaches o, not even deliveries already queued.
 */
public class XulMessageCenter {
    private static final String TAG = "XulMessageCenter";
    private static final XulMessageCenter DEFAULT = new XulMessageCenter();

    private final CopyOnWriteArrayList<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final Map<Integer, Message> stickyMessages = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("xul-msg-timer"));
    private final ExecutorService async = Executors.newCachedThreadPool(daemon("xul-msg-async"));
    private volatile Handler mainHandler;

    public static XulMessageCenter getDefault() {
        return DEFAULT;
    }

    public static MessageBuilder buildMessage() {
        return new MessageBuilder(DEFAULT);
    }

    public void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        for (Subscription s : subscriptions) {
            if (s.target == subscriber) {
                return;
            }
        }
        Set<String> seen = new HashSet<>();
        Serial serial = new Serial();
        for (Class<?> cls = subscriber.getClass(); cls != null; cls = cls.getSuperclass()) {
            if (cls.getName().startsWith("java.") || cls.getName().startsWith("android.")) {
                break; // framework classes have no subscribers
            }
            for (Method m : cls.getDeclaredMethods()) {
                XulSubscriber ann = m.getAnnotation(XulSubscriber.class);
                if (ann == null) {
                    continue;
                }
                String sig = m.getName() + Arrays.toString(m.getParameterTypes());
                if (!Modifier.isPrivate(m.getModifiers()) && !seen.add(sig)) {
                    continue; // overridden in a subclass: deliver once, to the override
                }
                m.setAccessible(true);
                Subscription s = new Subscription(subscriber, m, ann.tag(), ann.mode(), serial);
                subscriptions.add(s);
                Message sticky = stickyMessages.get(s.tag);
                if (sticky != null) {
                    deliver(s, sticky.data, false);
                }
            }
        }
    }

    public void unregister(Object subscriber) {
        for (Subscription s : subscriptions) {
            if (s.target == subscriber) {
                s.active = false;
                subscriptions.remove(s);
            }
        }
    }

    void post(final Message msg) {
        if (msg.delay <= 0 && msg.repeat <= 1) {
            dispatch(msg);
            return;
        }
        timer.schedule(new Runnable() {
            int left = Math.max(1, msg.repeat);

            @Override
            public void run() {
                dispatch(msg);
                if (--left > 0) {
                    timer.schedule(this, Math.max(0, msg.interval), TimeUnit.MILLISECONDS);
                }
            }
        }, Math.max(0, msg.delay), TimeUnit.MILLISECONDS);
    }

    private void dispatch(Message msg) {
        if (msg.sticky) {
            stickyMessages.put(msg.tag, msg);
        }
        for (Subscription s : subscriptions) {
            if (s.tag == msg.tag) {
                deliver(s, msg.data, true);
            }
        }
    }

    private void deliver(final Subscription s, final Object data, boolean directOnMain) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                invoke(s, data);
            }
        };
        if (s.mode == XulThreadMode.ASYNC) {
            s.serial.add(r);
        } else if (directOnMain && Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler().post(r);
        }
    }

    private Handler mainHandler() {
        if (mainHandler == null) {
            synchronized (this) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    private static void invoke(Subscription s, Object data) {
        if (!s.active) {
            return;
        }
        Class<?>[] params = s.method.getParameterTypes();
        Object[] args;
        if (params.length == 0) {
            args = new Object[0];
        } else {
            Class<?> p = params[0];
            if (data == null) {
                args = new Object[]{p.isPrimitive() ? defaultValue(p) : null};
            } else if (boxed(p).isInstance(data)) {
                args = new Object[]{data};
            } else {
                XulLog.w(TAG, "tag " + s.tag + ": " + data.getClass().getName() + " does not fit " + s.method);
                return;
            }
        }
        try {
            s.method.invoke(s.target, args);
        } catch (InvocationTargetException e) {
            XulLog.e(TAG, e.getCause());
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
    }

    private static Object defaultValue(Class<?> p) {
        if (p == boolean.class) return Boolean.FALSE;
        if (p == char.class) return (char) 0;
        if (p == byte.class) return (byte) 0;
        if (p == short.class) return (short) 0;
        if (p == int.class) return 0;
        if (p == long.class) return 0L;
        if (p == float.class) return 0f;
        return 0d;
    }

    private static Class<?> boxed(Class<?> p) {
        if (!p.isPrimitive()) return p;
        if (p == boolean.class) return Boolean.class;
        if (p == char.class) return Character.class;
        if (p == byte.class) return Byte.class;
        if (p == short.class) return Short.class;
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == float.class) return Float.class;
        return Double.class;
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    private static final class Subscription {
        final Object target;
        final Method method;
        final int tag;
        final XulThreadMode mode;
        final Serial serial;
        volatile boolean active = true;

        Subscription(Object target, Method method, int tag, XulThreadMode mode, Serial serial) {
            this.target = target;
            this.method = method;
            this.tag = tag;
            this.mode = mode;
            this.serial = serial;
        }
    }

    /** One subscriber's ASYNC deliveries: run one after another on the pool, in the order added. */
    private final class Serial implements Runnable {
        private final java.util.ArrayDeque<Runnable> queue = new java.util.ArrayDeque<>();
        private boolean running;

        synchronized void add(Runnable r) {
            queue.add(r);
            if (!running) {
                running = true;
                async.execute(this);
            }
        }

        @Override
        public void run() {
            while (true) {
                Runnable r;
                synchronized (this) {
                    r = queue.poll();
                    if (r == null) {
                        running = false;
                        return;
                    }
                }
                r.run();
            }
        }
    }

    static final class Message {
        int tag;
        Object data;
        long delay;
        long interval;
        int repeat = 1;
        boolean sticky;
    }

    /** Fluent message: setTag(..)[.setData(..)][.setDelay(..)][.setInterval(..).setRepeat(..)].post()/postSticky(). */
    public static class MessageBuilder {
        private final XulMessageCenter center;
        private final Message msg = new Message();

        MessageBuilder(XulMessageCenter center) {
            this.center = center;
        }

        public MessageBuilder setTag(int tag) {
            msg.tag = tag;
            return this;
        }

        public MessageBuilder setData(Object data) {
            msg.data = data;
            return this;
        }

        public MessageBuilder setDelay(long ms) {
            msg.delay = ms;
            return this;
        }

        public MessageBuilder setInterval(long ms) {
            msg.interval = ms;
            return this;
        }

        public MessageBuilder setRepeat(int n) {
            msg.repeat = n;
            return this;
        }

        public void post() {
            center.post(msg);
        }

        public void postSticky() {
            msg.sticky = true;
            center.post(msg);
        }
    }
}
