// Stand-in for the AOP runtime (package trip): thrown by aspectOf when an aspect has no instance.
package trip;

public class AspectBindException extends RuntimeException {

    public AspectBindException(String aspectName, Throwable cause) {
        super(aspectName, cause);
    }
}
