/*
 * Sets up a Rhino Context for one TheScripter: interpreted mode, the scripter's wrap factory and
 * error reporter, and an instruction observer about every 10000 instructions. Under "ie" emulation
 * it forces three parser features on. Each observation aborts with TheScripter.Interruptor if the
 * thread was interrupted or the scripter is suspended. On the AWT event thread with a non-zero
 * limit, it also times the script. A task posted to the event queue sets startTime to -1 once the
 * current dispatch yields, so each timing interval restarts when control returns to the script.
 * When the limit is exceeded, the callback decides whether to stop.
 */
package ice.scripters.js;

import ice.storm.CallbackAdapter;
import ice.storm.ScripterCallback;
import ice.util.Emulation;
import ice.util.security.SecurityKit;

import org.mozilla.javascript.Context;

final class CustomContext extends Context
{

    private TheScripter scripter;

    private boolean ieEmulation;
    private boolean onAwtThread;
    /**
     * 0 means no time limit; it is only consulted when onAwtThread is true.
     */
    private long maxScriptExecTime;

    /**
     * Milliseconds at the start of the current interval, or -1 once the posted task has run,
     * meaning the clock restarts at the next observation.
     */
    long startTime;

    CustomContext(TheScripter scripter)
    {
        this.scripter = scripter;
        this.ieEmulation = "ie".equals(Emulation.getEmulationMode());
        // turn off optimization
        setOptimizationLevel(-1);
        setWrapFactory(scripter.wrapFactory);
        setErrorReporter(scripter);

        // Makes Rhino call observeInstructionCount roughly every 10000 interpreted instructions,
        // which is where interruption and timing are checked.
        setInstructionObserverThreshold(10000);

        // Decided once at construction; the timing logic relies on it rather than rechecking the
        // thread.
        onAwtThread = scripter.storm.isEventThread();
        if(onAwtThread)
        {
            ScripterCallback sc = scripter.storm.getScripterCallback();
            if(sc != null)
            {
                maxScriptExecTime = sc.getMaxScriptRunningTime();
                if(maxScriptExecTime != 0)
                {
                    this.startTime = System.currentTimeMillis();
                    postAwtDispatchCheck();
                }
            }
        }
    }

    /**
     * Runs while on the event thread, so the posted task can only execute after the current
     * dispatch yields; its -1 then tells observeInstructionCount that the queue was serviced.
     */
    private void postAwtDispatchCheck()
    {
        // we are on event thread
        scripter.storm.runOnEventThreadLater(new Runnable()
        {
            public void run()
            {
                // undo this
                startTime = -1;
            }
        }, 0);
    }

    void prepareForExec()
    {
    }

    public boolean hasFeature(int feature)
    {
        // Under "ie" emulation these three features are forced on. All others use the default.
        switch(feature)
        {
            default:
                break;
            case FEATURE_NON_ECMA_GET_YEAR:
                if(ieEmulation)
                    return true;
                break;
            case FEATURE_MEMBER_EXPR_AS_FUNCTION_NAME:
                if(ieEmulation)
                    return true;
                break;
            case FEATURE_RESERVED_KEYWORD_AS_IDENTIFIER:
                if(ieEmulation)
                    return true;
                break;
        }
        return super.hasFeature(feature);
    }

    protected void observeInstructionCount(int instructionCount)
    {
        if(Thread.interrupted() || scripter.suspended)
        {
            throw new TheScripter.Interruptor();
        }

        if(onAwtThread)
        {
            if(maxScriptExecTime == 0)
                // no time check
                return;

            long ctm = System.currentTimeMillis();

            long startTime = this.startTime;
            // The queue was serviced since the last check, so the interval restarts now and a new
            // marker task is posted.
            if(startTime == -1)
            {
                // we are just after waiting on dispatch queue
                this.startTime = startTime = ctm;
                postAwtDispatchCheck();
            }
            else if(ctm - startTime > maxScriptExecTime)
            {
                // call the user
                ScripterCallback sc = scripter.storm
                    .getScripterCallback();
                // For example, with a limit of 5000, startTime 1000 and ctm 7000, the elapsed 6000
                // exceeds the limit and the callback is asked.
                long execTime = ctm - startTime;

                Object option = SecurityKit.doPrivileged(CallbackAdapter
                    .box_interruptLongRunningScript(
                        sc, scripter.contextViewport(), execTime));

                // Only the exact Boolean.TRUE instance stops the script; any other answer, null
                // included, lets it continue with a fresh interval.
                if(option == Boolean.TRUE)
                {
                    // stop
                    throw new TheScripter.Interruptor();
                }

                // if stop==false renew the time
                this.startTime = System.currentTimeMillis();
            }
        }
    }
}
