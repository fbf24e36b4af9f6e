package cz.dorvezo.ali;

/** A place in the source, taken where it is created; {@link #up()} moves to the caller's frame. */
public class Location {
    private final StackTraceElement[] mStack = new Throwable().getStackTrace();
    // Frame 0 is this constructor.
    private int mFrame = 1;

    public Location up() {
        if (mFrame < mStack.length - 1) {
            mFrame++;
        }
        return this;
    }

    @Override
    public String toString() {
        return mFrame < mStack.length ? mStack[mFrame].toString() : "?";
    }
}
