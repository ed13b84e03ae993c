// Stand-in for the AOP runtime (package trip): the signature of the method a join point calls.
package trip;

public class MethodSignature {
    private final Class<?> declaringType;
    private final String name;

    public MethodSignature(Class<?> declaringType, String name) {
        this.declaringType = declaringType;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return declaringType.getName() + "." + name;
    }
}
