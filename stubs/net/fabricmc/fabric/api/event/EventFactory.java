// Stand-in for Fabric API's EventFactory (stubs/): only what Architect calls.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

/** Makes events backed by an array of listeners. */
public final class EventFactory {
    private EventFactory() {}

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, invokerFactory);
    }

    private static final class ArrayBacked<T> extends Event<T> {
        private final Function<T[], T> factory;
        private final Class<? super T> type;
        private T[] listeners;

        @SuppressWarnings("unchecked")
        ArrayBacked(Class<? super T> type, Function<T[], T> factory) {
            this.type = type;
            this.factory = factory;
            this.listeners = (T[]) Array.newInstance(type, 0);
            this.invoker = factory.apply(listeners);
        }

        @Override
        public synchronized void register(T listener) {
            if (listener == null) throw new NullPointerException("Tried to register a null listener");
            listeners = Arrays.copyOf(listeners, listeners.length + 1);
            listeners[listeners.length - 1] = listener;
            invoker = factory.apply(listeners);
        }

        /**
         * Fabric API's Event has no such method; here it drops every listener and rebuilds the
         * invoker, so later fires reach none.
         */
        @Override
        @SuppressWarnings("unchecked")
        public synchronized void clear() {
            listeners = (T[]) Array.newInstance(type, 0);
            invoker = factory.apply(listeners);
        }
    }
}
