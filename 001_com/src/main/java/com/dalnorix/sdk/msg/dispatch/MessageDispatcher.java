/*
 * Keeps a static registry of MessageObserver instances and routes each SystemMessage to every
 * registered observer whose type equals the message's type. Registration, removal and delivery all
 * lock the observer set. Delivery posts each onMessage call to the app main looper, so observers
 * run there rather than on the dispatching thread. An exception thrown by an observer is printed
 * and swallowed, so it cannot stop later deliveries.
 */
package com.dalnorix.sdk.msg.dispatch;

import com.dalnorix.evs.App;

import java.util.HashSet;
import java.util.Set;

public class MessageDispatcher {
    private static Set<MessageObserver> observers = new HashSet<>();

    /**
     * Compares by identity, not equals, so only the very same instance counts as already
     * registered.
     */
    private static boolean contains(MessageObserver messageObserver) {
        synchronized (observers) {
            for (MessageObserver observer :
                    observers) {
                if (messageObserver == observer)
                    return true;
            }
        }
        return false;
    }

    public static void addMessageObserver(MessageObserver messageObserver) {
        if (!contains(messageObserver)) {
            synchronized (observers) {
                observers.add(messageObserver);
            }
        }
    }

    public static void removeMessageObserver(MessageObserver messageObserver) {
        if (contains(messageObserver)) {
            synchronized (observers) {
                for (MessageObserver observer :
                        observers) {
                    if (messageObserver == observer) {
                        // Breaking right after the removal stops the loop before it would continue
                        // iterating a set it has just modified.
                        observers.remove(observer);
                        break;
                    }
                }
            }
        }
    }

    public static void dispatch(SystemMessage message) {
        if (message != null) {
            synchronized (observers) {
                for (MessageObserver observer :
                        observers) {
                    // For example, a message whose getType is 3 reaches only observers constructed
                    // with type 3; a null message is ignored.
                    if (observer != null && observer.getType() == message.getType())
                        dispatchMessage(observer, message);
                }
            }
        }
    }

    /**
     * The posted Runnable holds the observer and message it was given, so a call already queued
     * still runs even if the observer is removed before the looper reaches it.
     */
    private static synchronized void dispatchMessage(final MessageObserver observer, final SystemMessage message) {
        if (observer != null && message != null) {
            App.getAppInstance().postToMainLooper(new Runnable() {
                @Override
                public void run() {
                    try {
                        observer.onMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
