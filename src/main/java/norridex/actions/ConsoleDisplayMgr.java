/*
 * Keeps one Eclipse message console per title and prints colored lines to it, falling back to
 * standard output when no console plug-in is running. getDefault hands out the shared manager for
 * a title. println and clear both go through getConsole, which creates and registers the console
 * on first use.
 */
package norridex.actions;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class ConsoleDisplayMgr {
	/**
	 * Keyed by title and touched only inside the synchronized getDefault, so asking twice for the
	 * same title returns the same manager.
	 */
	private static Map<String, ConsoleDisplayMgr> consoles = new HashMap<String, ConsoleDisplayMgr>();

	private String title;
	/**
	 * Stays null while no console plug-in exists, so every later call checks again.
	 */
	private MessageConsole console = null;

	private ConsoleDisplayMgr(String title) {
		this.title = title;
	}

	public static synchronized ConsoleDisplayMgr getDefault(String title) {
		ConsoleDisplayMgr mgr = consoles.get(title);
		if (mgr == null) {
			mgr = new ConsoleDisplayMgr(title);
			consoles.put(title, mgr);
		}
		return mgr;
	}

	// Outside a workbench there is no console plug-in: the lines go to standard output
	private MessageConsole getConsole() {
		if (console == null && ConsolePlugin.getDefault() != null) {
			console = new MessageConsole(title, null);
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		}
		return console;
	}

	public void println(String message, int kind) {
		if (getConsole() == null) {
			System.out.println(message);
			return;
		}
		// Each message gets its own stream, so the color set below applies only to this line.
		MessageConsoleStream stream = console.newMessageStream();
		// Kind 2 gives red and 3 dark yellow; any other value, for example 0 or 1, gives blue.
		int color = kind == 2 ? SWT.COLOR_RED : kind == 3 ? SWT.COLOR_DARK_YELLOW : SWT.COLOR_BLUE;
		stream.setColor(Display.getDefault().getSystemColor(color));
		stream.println(message);
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
	}

	public void clear() {
		if (getConsole() != null)
			console.clearConsole();
	}
}
