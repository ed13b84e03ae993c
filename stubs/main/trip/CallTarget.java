// Stand-in for the AOP runtime (package trip): the receiver of a called method; its string form
// names the receiver's class and identity.
package trip;

public class CallTarget {
    private final Object target;

    public CallTarget(Object target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return target == null ? "static" : target.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(target));
    }
}
