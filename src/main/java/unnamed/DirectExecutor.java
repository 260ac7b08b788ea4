/*
 * An Executor that runs each command synchronously on the calling thread. Both branches of the
 * mode switch do the same thing, so mode has no effect on behavior.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    
    public final byte mode;
    
    public DirectExecutor(byte mode) {
        this.mode = mode;
    }
    
    @Override
    public final void execute(Runnable command) {
        switch (mode) {
            case 0:
                command.run();
                break;
            default:
                command.run();
                break;
        }
    }
}
