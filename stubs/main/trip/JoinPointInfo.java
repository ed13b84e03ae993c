// Stand-in for the AOP runtime (package trip): what woven code hands to a before advice for one
// call: its arguments, the called method's signature and its receiver.
package trip;

public class JoinPointInfo {
    private final Object[] args;
    private final MethodSignature signature;
    private final CallTarget callTarget;

    public JoinPointInfo(Object[] args, MethodSignature signature, CallTarget callTarget) {
        this.args = args;
        this.signature = signature;
        this.callTarget = callTarget;
    }

    public Object[] getArgs() {
        return args;
    }

    public MethodSignature getSignature() {
        return signature;
    }

    public CallTarget getCallTarget() {
        return callTarget;
    }
}
