package mr.dzianis.notee;

/**
 * Attribute arrays of the app's own custom views, taken from the declare-styleables in res/values.
 */
public final class AppAttrs {

    public static final class Styleable {
        /** Index 0: the maximum height of a ScrollViewM. */
        public static final int[] ScrollViewM = R.styleable.ScrollViewM;
    }
}
