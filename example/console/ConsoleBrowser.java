package console;

import ice.scripters.js.TheScripter;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * The start: it plays the browser engine's part for one window. It loads a script file as the
 * page of a window named "main" on the stand-in engine, shows alerts, questions, script errors
 * and status-line changes on the console, and reads the answers from its input.
 * <P>
 * Usage: ConsoleBrowser page.js. The system property console.maxScriptTime sets how many
 * milliseconds a script may run on the event thread before the console asks whether to stop it
 * (default 5000, 0 for no limit).
 */
public class ConsoleBrowser implements ScripterCallback
{
    private final BufferedReader in;
    private final PrintStream out;

    ConsoleBrowser(InputStream in, PrintStream out)
    {
        this.in = new BufferedReader(new InputStreamReader(in));
        this.out = out;
    }

    public static void main(String[] args) throws Exception
    {
        if(args.length != 1)
        {
            System.err.println("usage: ConsoleBrowser page.js");
            System.exit(2);
        }
        run(args[0], System.in, System.out);
        System.exit(0);
    }

    /**
     * Returns when the window has closed or nothing is left to run on the event thread.
     */
    public static void run(String file, InputStream in, final PrintStream out) throws Exception
    {
        StormBase storm = new StormBase();
        storm.setScripterCallback(new ConsoleBrowser(in, out));
        TheScripter scripter = new TheScripter();
        scripter.init(storm);
        storm.setScripter(scripter);

        Viewport main = new Viewport(storm, "main");
        storm.configureViewport(main);
        main.getPilot().addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                if("statusLine".equals(e.getPropertyName()))
                    out.println("[status] " + e.getNewValue());
            }
        });
        storm.renderContent(new File(file).toURI().toString(), null, main.getId());
        storm.waitUntilClosedOrIdle(main);
    }

    /**
     * Null at the end of the input.
     */
    private String ask(String question)
    {
        out.print(question + " ");
        out.flush();
        try
        {
            return in.readLine();
        }
        catch(IOException e)
        {
            return null;
        }
    }

    public void reportScriptError(Viewport vp, boolean warning, String message,
        String sourceName, int line, String lineSource, int lineOffset)
    {
        out.println((warning ? "[warning] " : "[error] ") + sourceName + ":" + line + ": "
            + message);
    }

    public long getMaxScriptRunningTime()
    {
        return Long.getLong("console.maxScriptTime", 5000).longValue();
    }

    public void scriptAlert(Viewport vp, String message)
    {
        out.println("[alert] " + message);
    }

    public boolean scriptConfirm(Viewport vp, String message)
    {
        String answer = ask("[confirm] " + message + " (y/n)");
        return answer != null && answer.trim().startsWith("y");
    }

    public String scriptPrompt(Viewport vp, String message, String defaultValue)
    {
        String answer = ask("[prompt] " + message + " [" + defaultValue + "]");
        return (answer == null) ? defaultValue : answer;
    }

    public void scriptPrint(Viewport vp)
    {
        out.println("[print] " + vp.getLocation());
    }

    public boolean allowScriptClose(Viewport vp, boolean openedByScript)
    {
        return true;
    }

    public boolean interruptLongRunningScript(Viewport vp, long runningMillis)
    {
        String answer = ask("[script] running for " + runningMillis + " ms; stop it? (y/n)");
        return answer == null || answer.trim().startsWith("y");
    }
}
