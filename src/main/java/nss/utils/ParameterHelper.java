/*
 * Out and Ref each wrap one value of type T with get and set. Out may start empty as null, while
 * Ref always takes an initial value. A callee's set is seen by the caller through the shared
 * holder.
 */
package nss.utils;

/**
 * Holders for passing out/ref style parameters.
 */
public class ParameterHelper {
    public static class Out<T> {
        /**
         * Package-private, so other classes in nss.utils can read or write it directly as well as
         * through get and set.
         */
        T value;
        public Out() {
            this.value = null;
        }
        public T get(){return value;}
        public void set(T v){value = v;}
        public Out(T value) {
            this.value = value;
        }
    }
    public static class Ref<T> {
        T value;
        public Ref(T value) {
            this.value = value;
        }
        public T get(){return value;}
        public void set(T v){value = v;}
    }
}
