package com.shop.chaozhi.util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberMethod;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's event bus (EventBus). Subscribers are objects with public @Subscribe methods; each
 * event is delivered on the thread mode its method asks for (POSTING by default, i.e. on the
 * posting thread). Posting an event nobody listens to does nothing.
 */
public class EventDispatcher {
    private static final String TAG = "EventDispatcher";

    /**
     * Built with an index that hands EventBus accessible methods. Without it EventBus invokes the
     * reflected method as is, which a JVM refuses for a public method of a private class (the
     * subscribers here are private inner classes).
     */
    private static final EventBus sBus = EventBus.builder()
            .addIndex(new AccessibleSubscriberIndex())
            .build();

    private EventDispatcher() {
    }

    /**
     * Registers the subscriber's @Subscribe methods; registering it again does nothing.
     */
    public static void register(Object subscriber) {
        if (!sBus.isRegistered(subscriber)) {
            sBus.register(subscriber);
        }
    }

    /**
     * Unregisters the subscriber; an unknown subscriber is ignored.
     */
    public static void unregister(Object subscriber) {
        if (sBus.isRegistered(subscriber)) {
            sBus.unregister(subscriber);
        }
    }

    /**
     * Delivers the event to every registered subscriber method taking its type.
     */
    public static void post(Object event) {
        sBus.post(event);
    }

    /**
     * Finds the public, non-static one-argument @Subscribe methods a class declares, as EventBus
     * itself does, and makes them accessible. A class with none is left to EventBus (null).
     */
    private static class AccessibleSubscriberIndex implements SubscriberInfoIndex {
        @Override
        public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
            final List<SubscriberMethod> methods = new ArrayList<>();
            for (Method method : subscriberClass.getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                int modifiers = method.getModifiers();
                if (subscribe == null || method.isBridge() || method.isSynthetic()
                        || !Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)
                        || Modifier.isAbstract(modifiers) || method.getParameterTypes().length != 1) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                } catch (RuntimeException e) {
                    Log.w(TAG, "cannot make " + method + " accessible", e);
                }
                methods.add(new SubscriberMethod(method, method.getParameterTypes()[0],
                        subscribe.threadMode(), subscribe.priority(), subscribe.sticky()));
            }
            if (methods.isEmpty()) {
                return null;
            }
            final Class<?> clazz = subscriberClass;
            return new SubscriberInfo() {
                @Override
                public Class<?> getSubscriberClass() {
                    return clazz;
                }

                @Override
                public SubscriberMethod[] getSubscriberMethods() {
                    return methods.toArray(new SubscriberMethod[0]);
                }

                @Override
                public SubscriberInfo getSuperSubscriberInfo() {
                    return null;
                }

                @Override
                public boolean shouldCheckSuperclass() {
                    return true;
                }
            };
        }
    }
}
