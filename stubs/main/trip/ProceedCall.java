// Stand-in for the AOP runtime (package trip, an AspectJ-style weaver's runtime): the closure that
// woven code hands to an around advice; proceed runs the original call with the given arguments.
package trip;

public abstract class ProceedCall {

    /** Runs the original join point with args in its own parameter order. */
    public abstract Object proceed(Object[] args);
}
