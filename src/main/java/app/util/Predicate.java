package app.util;

/**
 * Two-argument test that takes the element and an extra detail value supplied by the caller.
 */
public interface Predicate<T, E> {
   boolean test(T object, E detail);
}
