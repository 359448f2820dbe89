/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.v4.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The fragments of one host, an activity or (for its child fragments) a fragment. Each fragment
 * follows the host's state; one removed by a transaction on the back stack stays created, without
 * a view, until Back adds it again.
 */
final class FragmentManagerImpl extends FragmentManager {
    private static final int ADD = 1;
    private static final int REMOVE = 2;
    private static final int REPLACE = 3;
    private static final int[] FRAGMENT_ATTRS = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};

    private final FragmentActivity activity;
    private final Fragment parent;
    int state = Fragment.INITIALIZING;
    /** Every fragment this manager holds, at its index; null at a free index. */
    final ArrayList<Fragment> active = new ArrayList<>();
    private final ArrayList<Fragment> added = new ArrayList<>();
    private final ArrayList<Record> backStack = new ArrayList<>();
    private final ArrayList<Record> pending = new ArrayList<>();
    private final ArrayList<OnBackStackChangedListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable execPending = this::execPending;
    private boolean executing;
    private int nextBackStackId;
    /** Saved states of the fragments of layout tags, by id, for when the layout makes them again. */
    private Bundle layoutStates;

    FragmentManagerImpl(FragmentActivity activity, Fragment parent) {
        this.activity = activity;
        this.parent = parent;
    }

    @Override
    public FragmentTransaction beginTransaction() {
        return new Record();
    }

    @Override
    public Fragment findFragmentById(int id) {
        // Only added fragments are searched in this stub; the support library also searches the
        // active ones, such as fragments removed onto the back stack.
        for (int i = added.size() - 1; i >= 0; i--) {
            if (added.get(i).id == id) {
                return added.get(i);
            }
        }
        return null;
    }

    @Override
    public Fragment findFragmentByTag(String tag) {
        for (int i = added.size() - 1; i >= 0; i--) {
            // A null tag throws NullPointerException in this stub; the support library returns
            // null for it.
            if (tag.equals(added.get(i).tag)) {
                return added.get(i);
            }
        }
        for (Fragment f : active) {
            if (f != null && tag.equals(f.tag)) {
                return f;
            }
        }
        return null;
    }

    @Override
    public void addOnBackStackChangedListener(OnBackStackChangedListener listener) {
        listeners.add(listener);
    }

    /** Runs the pending transactions, then brings every fragment to the host's new state. */
    void moveTo(int newState) {
        state = newState;
        execPending();
        for (Fragment f : new ArrayList<>(active)) {
            if (f != null) {
                moveToState(f, added.contains(f) ? addedTarget(f) : Math.min(state, Fragment.CREATED));
            }
        }
    }

    /** A fragment from a layout tag has its view as soon as it is created. */
    private int addedTarget(Fragment f) {
        return f.fromLayout && state == Fragment.CREATED ? Fragment.VIEW_CREATED : state;
    }

    private void moveToState(Fragment f, int target) {
        while (f.state < target) {
            if (f.state == Fragment.INITIALIZING) {
                f.activity = activity;
                f.parent = parent;
                f.manager = this;
                f.onAttach((Context) activity);
                f.onCreate(f.savedState);
            } else if (f.state == Fragment.CREATED) {
                if (!f.fromLayout) {
                    f.container = f.containerId == 0 ? null : (ViewGroup) activity.findViewById(f.containerId);
                }
                f.view = f.performCreateView(activity.getLayoutInflater(), f.container, f.savedState);
                if (!f.fromLayout && f.container != null && f.view != null) {
                    f.container.addView(f.view);
                }
                f.savedState = null;
            } else if (f.state == Fragment.VIEW_CREATED) {
                f.performStart();
            } else {
                f.onResume();
            }
            f.state++;
            if (f.childManager != null) {
                f.childManager.moveTo(f.state);
            }
        }
        while (f.state > target) {
            if (f.childManager != null) {
                f.childManager.moveTo(f.state - 1);
            }
            if (f.state == Fragment.RESUMED) {
                f.onPause();
            } else if (f.state == Fragment.STARTED) {
                f.performStop();
            } else if (f.state == Fragment.VIEW_CREATED) {
                f.performDestroyView();
                if (f.container != null && f.view != null) {
                    f.container.removeView(f.view);
                }
                f.view = null;
            } else {
                f.performDestroy();
                f.onDetach();
                f.activity = null;
                f.childManager = null;
            }
            f.state--;
        }
    }

    private void addFragment(Fragment f) {
        if (f.index < 0) {
            f.index = active.indexOf(null);
            if (f.index < 0) {
                f.index = active.size();
                active.add(f);
            } else {
                active.set(f.index, f);
            }
        }
        added.add(f);
        moveToState(f, addedTarget(f));
    }

    /** Keeps the fragment created, without its view, while the back stack may add it again. */
    private void removeFragment(Fragment f, boolean keep) {
        added.remove(f);
        if (keep) {
            moveToState(f, Math.min(state, Fragment.CREATED));
        } else {
            moveToState(f, Fragment.INITIALIZING);
            active.set(f.index, null);
            f.index = -1;
        }
    }

    void remove(Fragment f) {
        Record record = new Record();
        record.ops.add(new Op(REMOVE, f));
        record.commitAllowingStateLoss();
    }

    void execPending() {
        if (executing) {
            return;
        }
        executing = true;
        try {
            while (!pending.isEmpty()) {
                execute(pending.remove(0));
            }
        } finally {
            executing = false;
        }
    }

    private void execute(Record record) {
        ArrayList<Op> done = new ArrayList<>();
        for (Op op : record.ops) {
            if (op.cmd == REPLACE) {
                for (Fragment old : new ArrayList<>(added)) {
                    if (old.containerId == op.fragment.containerId && old != op.fragment) {
                        done.add(new Op(REMOVE, old));
                        removeFragment(old, record.addToBackStack);
                    }
                }
                op = new Op(ADD, op.fragment);
            }
            if (op.cmd == ADD) {
                addFragment(op.fragment);
            } else {
                removeFragment(op.fragment, record.addToBackStack);
            }
            done.add(op);
        }
        record.ops = done;
        if (record.addToBackStack) {
            backStack.add(record);
            backStackChanged();
        }
    }

    /** Undoes the last transaction put on the back stack; false when there is none. */
    boolean popBackStack() {
        execPending();
        if (backStack.isEmpty()) {
            return false;
        }
        Record record = backStack.remove(backStack.size() - 1);
        for (int i = record.ops.size() - 1; i >= 0; i--) {
            Op op = record.ops.get(i);
            if (op.cmd == ADD) {
                removeFragment(op.fragment, false);
            } else {
                addFragment(op.fragment);
            }
        }
        backStackChanged();
        return true;
    }

    private void backStackChanged() {
        for (OnBackStackChangedListener listener : new ArrayList<>(listeners)) {
            listener.onBackStackChanged();
        }
    }

    /** Makes the fragment of a {@code <fragment>} layout tag and returns its view. */
    View inflate(View parent, Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, FRAGMENT_ATTRS);
        String name = attrs.getAttributeValue(null, "class");
        Fragment f = instantiate(name != null ? name : a.getString(0));
        // A layout fragment with no id and no tag, or with an id already in use, is accepted here;
        // the support library throws for these.
        f.id = a.getResourceId(1, 0);
        f.tag = a.getString(2);
        a.recycle();
        f.fromLayout = true;
        f.container = (ViewGroup) parent;
        if (layoutStates != null) {
            f.savedState = layoutStates.getBundle(String.valueOf(f.id));
        }
        addFragment(f);
        f.view.setId(f.id);
        return f.view;
    }

    private Fragment instantiate(String className) {
        try {
            return (Fragment) activity.getClassLoader().loadClass(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to instantiate fragment " + className, e);
        }
    }

    /** The fragments, their states and the back stack, for the activity's saved state. */
    Bundle save() {
        execPending();
        ArrayList<Bundle> states = new ArrayList<>();
        Bundle layout = new Bundle();
        for (Fragment f : active) {
            Bundle s = null;
            if (f != null) {
                Bundle saved = new Bundle();
                // Only the bundle from onSaveInstanceState is kept; the support library also saves
                // each fragment's view hierarchy state and its child fragments' state.
                f.onSaveInstanceState(saved);
                if (f.fromLayout) {
                    layout.putBundle(String.valueOf(f.id), saved);
                } else {
                    s = new Bundle();
                    s.putString("class", f.getClass().getName());
                    s.putInt("id", f.id);
                    s.putInt("container", f.containerId);
                    s.putString("tag", f.tag);
                    s.putBundle("arguments", f.arguments);
                    s.putBundle("state", saved);
                }
            }
            states.add(s);
        }
        Bundle out = new Bundle();
        out.putParcelableArrayList("active", states);
        out.putBundle("layout", layout);
        ArrayList<Integer> addedIndexes = new ArrayList<>();
        for (Fragment f : added) {
            if (!f.fromLayout) {
                addedIndexes.add(f.index);
            }
        }
        out.putIntegerArrayList("added", addedIndexes);
        out.putInt("backStack", backStack.size());
        for (int i = 0; i < backStack.size(); i++) {
            ArrayList<Op> ops = backStack.get(i).ops;
            int[] saved = new int[2 * ops.size()];
            for (int j = 0; j < ops.size(); j++) {
                saved[2 * j] = ops.get(j).cmd;
                saved[2 * j + 1] = ops.get(j).fragment.index;
            }
            out.putIntArray("backStack" + i, saved);
        }
        return out;
    }

    /** Makes again the fragments of a saved state; the host's onCreate then creates them. */
    void restore(Bundle in) {
        ArrayList<Bundle> states = in.getParcelableArrayList("active");
        for (int i = 0; i < states.size(); i++) {
            Bundle s = states.get(i);
            Fragment f = null;
            if (s != null) {
                f = instantiate(s.getString("class"));
                f.index = i;
                f.id = s.getInt("id");
                f.containerId = s.getInt("container");
                f.tag = s.getString("tag");
                f.arguments = s.getBundle("arguments");
                f.savedState = s.getBundle("state");
            }
            active.add(f);
        }
        for (int i : in.getIntegerArrayList("added")) {
            added.add(active.get(i));
        }
        for (int i = 0; i < in.getInt("backStack"); i++) {
            Record record = new Record();
            record.addToBackStack = true;
            int[] saved = in.getIntArray("backStack" + i);
            for (int j = 0; j < saved.length; j += 2) {
                record.ops.add(new Op(saved[j], active.get(saved[j + 1])));
            }
            backStack.add(record);
        }
        layoutStates = in.getBundle("layout");
    }

    private static final class Op {
        final int cmd;
        final Fragment fragment;

        Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    private final class Record extends FragmentTransaction {
        ArrayList<Op> ops = new ArrayList<>();
        boolean addToBackStack;

        @Override
        public FragmentTransaction add(int containerViewId, Fragment fragment) {
            return add(containerViewId, fragment, null);
        }

        @Override
        public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
            return op(ADD, containerViewId, fragment, tag);
        }

        @Override
        public FragmentTransaction add(Fragment fragment, String tag) {
            return op(ADD, 0, fragment, tag);
        }

        @Override
        public FragmentTransaction replace(int containerViewId, Fragment fragment) {
            return replace(containerViewId, fragment, null);
        }

        @Override
        public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
            return op(REPLACE, containerViewId, fragment, tag);
        }

        @Override
        public FragmentTransaction addToBackStack(String name) {
            // The name is ignored in this stub; the support library keeps it so the back stack can
            // be popped up to a named entry.
            addToBackStack = true;
            return this;
        }

        @Override
        public int commit() {
            // This commit never checks the host's state; the support library's commit throws
            // IllegalStateException once the state has been saved.
            return commitAllowingStateLoss();
        }

        @Override
        public int commitAllowingStateLoss() {
            // A transaction committed twice is queued twice in this stub; the support library
            // throws IllegalStateException on a second commit.
            pending.add(this);
            if (pending.size() == 1) {
                handler.post(execPending);
            }
            return addToBackStack ? nextBackStackId++ : -1;
        }

        private FragmentTransaction op(int cmd, int containerViewId, Fragment fragment, String tag) {
            // Tag and container id are overwritten without a check here; the support library
            // throws IllegalStateException when a fragment's tag or container id would change.
            fragment.id = containerViewId;
            fragment.containerId = containerViewId;
            fragment.tag = tag;
            ops.add(new Op(cmd, fragment));
            return this;
        }
    }
}
