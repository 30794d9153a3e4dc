/*
 * Keeps items in an ArrayList whose end is the top: push, pop and peek work at the last index,
 * while get counts from the bottom.
 */
package mr.dzianis.notee.model;

import java.util.ArrayList;

/**
 * A last-in first-out stack with indexed access, plus a process-wide level value.
 */
public class ObjectStack<T> {

    /**
     * Static, so every stack shares one value.
     */
    private static int level = 0;

    private final ArrayList<T> items = new ArrayList<>();

    public static Object valueFor(int value) {
        return Integer.valueOf(value);
    }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public void push(T item) {
        items.add(item);
    }

    /**
     * On an empty stack the index is -1 and this throws.
     */
    public T pop() {
        return items.remove(items.size() - 1);
    }

    public T peek() {
        return items.get(items.size() - 1);
    }

    public T get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }
}
