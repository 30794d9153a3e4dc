/*
 * Keeps its own stack of (type, Bundle) screen entries, separate from the FragmentManager back
 * stack, and turns stack changes into fragment transactions on the R.id.fContainer container. push
 * and showTop pass an entry to the listener's onPush. show and showFragment replace the
 * container's fragment and report it through onFragmentShown. The pop, clear and reset methods
 * change the stack and remove the current fragment without showing the new top; navigateBack and
 * resumeShow show it through showTop. The offset field records whether the last change was a push
 * or a clear and chooses which entry mergeBundle updates. saveStack and restoreStack hand the
 * stack over through a static field.
 */
package mr.dzianis.notee.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import mr.dzianis.notee.NoteListFragment;
import mr.dzianis.notee.R;
import mr.dzianis.notee.model.ObjectStack;

/**
 * Manages fragment back-stack navigation with in-memory tracking
 * (independent of {@link android.app.FragmentManager} back-stack).
 */
public class FragmentNavigator {

    /**
     * Implemented by the activity given to the constructor. onStackEmpty is called by showTop when
     * no entry is left to show.
     */
    public interface Listener {
        void onPush(int type, Bundle bundle);
        void onFragmentShown(Fragment fragment);
        void onStackEmpty();
    }

    /**
     * Set by resumeShow so that the next showFragment skips the slide-in animation, once.
     */
    private boolean pendingShow = false;

    private Listener listener;
    private ObjectStack<Entry> stack;
    /**
     * Static, so it outlives this navigator; restoreStack moves it into a later instance and
     * clears it.
     */
    private static ObjectStack<Entry> savedStack = null;
    /**
     * Distance from the top that mergeBundle targets: 2 after a push (the entry just below the
     * top), 1 after clearStack or resetToRoot (the top itself).
     */
    private int offset;
    private FragmentManager fragmentManager;

    public FragmentNavigator(Activity activity, FragmentManager fm) {
        // The activity must implement Listener, or this cast throws ClassCastException.
        listener = (Listener)activity;
        stack = new ObjectStack<>();
        fragmentManager = fm;
    }

    public void setBundle(Bundle bundle, int type) {
        // Looks at no more than the top two entries, top first, and replaces the bundle of the
        // first one whose type matches. With types [1, 2, 2] and type 2, only the top entry
        // changes.
        for (int i = 1; i <= 2 && stack.size() >= i; i++) {
            FragmentNavigator.Entry entry = stack.get(stack.size() - i);
            if (entry.type == type) {
                entry.bundle = bundle;
                break;
            }
        }
    }

    public void mergeBundle(Bundle bundle, int type) {
        if (!stack.isEmpty()) {
            // With 3 entries after a push, offset 2 gives index 1, the entry below the top. After
            // a clear, offset 1 gives the top. The clamping keeps a one-entry stack at index 0.
            int index = stack.size() - offset;
            if (index < 0) {
                index = 0;
            } else if (index >= stack.size()) {
                index = stack.size() - 1;
            }
            FragmentNavigator.Entry entry = stack.get(index);
            if (entry.type == type) {
                // putAll adds keys to the stored bundle instead of replacing it, so the entry
                // needs a non-null bundle.
                entry.bundle.putAll(bundle);
            }
        }
    }

    /**
     * Like mergeBundle, but it always targets the top entry and ignores offset.
     */
    public void mergeTopBundle(Bundle bundle, int type) {
        if (!stack.isEmpty()) {
            FragmentNavigator.Entry entry = stack.peek();
            if (entry.type == type) {
                entry.bundle.putAll(bundle);
            }
        }
    }

    public void push(int type, Bundle bundle) {
        // The listener runs before the entry is pushed, so during onPush the stack top is still
        // the previous screen.
        listener.onPush(type, bundle);
        stack.push(new Entry(type, bundle));
        offset = 2;
    }

    public void saveStack() {
        // Stores a reference, not a copy, so later changes to this stack also show in savedStack
        // until restoreStack takes it.
        savedStack = stack;
    }

    public void restoreStack() {
        // Keeps the current stack when nothing was saved.
        if (savedStack != null) {
            stack = savedStack;
            savedStack = null;
        }
    }

    public void pushWithoutShowing(int type, Bundle bundle) {
        // Same bookkeeping as push, without the onPush callback.
        stack.push(new Entry(type, bundle));
        offset = 2;
    }

    public void popAndShow() {
        if (!stack.isEmpty()) {
            stack.pop();
            // The new top is not passed to the listener here; only the container's fragment is
            // removed.
            removeCurrentFragment(false);
        }
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /**
     * Navigates back in the stack.
     *
     * @return {@code true} if navigation succeeded, {@code false} if
     *         the stack holds only the root entry of type 1
     */
    public boolean navigateBack() {
        // false only for a stack of exactly one root entry of type 1. An empty stack gives true;
        // neither pop runs, and showTop reports onStackEmpty.
        boolean hasMore = !(stack.size() == 1 && stack.peek().type == 1);

        if (hasMore) {
            // Between them, the two branches pop one entry whenever the stack is not empty. A lone
            // non-root entry is popped, so showTop then calls onStackEmpty.
            if (stack.size() == 1 && stack.peek().type != 1) {
                stack.pop();
            } else if (stack.size() > 1) {
                stack.pop();
            }

            showTop();
        }

        return hasMore;
    }

    private void showTop() {
        if (stack.isEmpty()) {
            listener.onStackEmpty();
        } else {
            Entry entry = stack.peek();
            // Shows the top again by replaying onPush with its stored bundle.
            listener.onPush(entry.type, entry.bundle);
        }
    }

    public void resumeShow() {
        // Set before showTop so that the fragment shown in response appears without the slide-in
        // animation.
        pendingShow = true;
        showTop();
    }

    public void show(Fragment fragment) {
        showFragment(fragment, true);
    }

    public void showFragment(Fragment fragment, boolean animate) {
        if (pendingShow) {
            pendingShow = false;
            animate = false;
        }
        listener.onFragmentShown(fragment);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // NoteListFragment gets no custom animations. Other fragments slide in, or use anim_no
        // when animate is false, and slide out.
        if (!(fragment instanceof NoteListFragment)) {
            ft.setCustomAnimations(animate ? R.animator.slide_fr_in : R.animator.anim_no, R.animator.slide_fr_out);
        }
        ft.replace(R.id.fContainer, fragment);
        ft.commit();
    }

    /**
     * size is the number of entries to keep. When size is at least the current size, the stack is
     * unchanged but the fragment is still removed.
     */
    public void popTo(int size) {
        while (stack.size() > size) {
            stack.pop();
        }
        removeCurrentFragment(false);
    }

    public void clearAndShow() {
        clearStack(true);
    }

    /**
     * forward chooses slide-in over anim_no for the removal. offset 1 makes the next mergeBundle
     * target the top.
     */
    public void clearStack(boolean forward) {
        stack.clear();
        offset = 1;
        removeCurrentFragment(forward);
    }

    public void resetToRoot() {
        // Leaves the stack untouched; it only resets offset and removes the displayed fragment.
        offset = 1;
        removeCurrentFragment(false);
    }

    private void removeCurrentFragment(boolean forward) {
        Fragment fragment = fragmentManager.findFragmentById(R.id.fContainer);
        // Does nothing when the container holds no fragment.
        if (fragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.setCustomAnimations(forward ? R.animator.slide_fr_in : R.animator.anim_no, R.animator.slide_fr_out);
            ft.commit();
        }
    }

    public void popToPrevious() {
        // Pops only when the top has type 2; any other top, or an empty stack, falls back to
        // resetToRoot.
        if (stack.isEmpty() || stack.peek().type != 2) {
            resetToRoot();
            return;
        }

        stack.pop();

        // Removes the run of type 2 and 3 entries below the popped one. Types [1, 3, 2, 2] become
        // [1].
        while(!stack.isEmpty()) {
            int type = stack.peek().type;
            if (type != 2 && type != 3) {
                break;
            }
            stack.pop();
        }

        removeCurrentFragment(false);
    }

    public void popToPreviousOfTypes() {
        int type = -1;
        if (!stack.isEmpty()) {
            type = stack.peek().type;
        }

        // && binds tighter than ||, so this resets unless the top type is 2 or 0; -1 marks an
        // empty stack. Types [1, 0, 2] become [1].
        if (type <= -1 || type != 2 && type != 0) {
            resetToRoot();
            return;
        }

        stack.pop();

        while(!stack.isEmpty()) {
            int nextType = stack.peek().type;
            if (nextType != 2 && nextType != 0) {
                break;
            }
            stack.pop();
        }

        removeCurrentFragment(false);
    }

    /**
     * Pops every consecutive type 2 (note view) entry from the top. A different top type resets to root
     * instead.
     */
    public void popNoteViews() {
        int type = -1;
        if (!stack.isEmpty()) {
            type = stack.peek().type;
        }

        if (type <= -1 || type != 2) {
            resetToRoot();
            return;
        }

        // Removes the whole run of type 2 entries. Types [1, 3, 2, 2] become [1, 3].
        while(!stack.isEmpty()) {
            type = stack.peek().type;
            if (type != 2) {
                break;
            }

            stack.pop();
        }

        removeCurrentFragment(false);
    }

    /**
     * An inner class; setBundle and the merge methods change its bundle in place.
     */
    class Entry {
        Bundle bundle;
        int type;

        public Entry(int type, Bundle bundle) {
            this.type = type;
            this.bundle = bundle;
        }
    }
}
