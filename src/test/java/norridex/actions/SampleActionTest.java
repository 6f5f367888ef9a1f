/*
 * Exercises SampleAction's dialog by reflection, with a proxy workbench window whose shell is a
 * fresh Shell made for each test and disposed after it. openDialog sets the private warFile field,
 * calls the private takeInput and treats the window's last child shell as the dialog. texts, fill,
 * shown and click find its controls by type and order or by button label. The tests then check the
 * dialog fields, the saved kri-plugin.bin file, the captured console output and the stub server's
 * deploy folder.
 */
package norridex.actions;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Drives SampleAction as the workbench does: init with a window, then the dialog for a chosen WAR
public class SampleActionTest {
	private Shell window = new Shell(Display.getDefault());

	@After
	public void closeWindow() {
		window.dispose();
	}

	/**
	 * Seeding Random with the size makes the content repeatable for a given size. The path needs a
	 * parent folder, since getParentFile() is null for a bare name.
	 */
	static byte[] randomFile(File file, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	private Shell openDialog(String warFile) throws Exception {
		SampleAction action = new SampleAction();
		// The proxy answers getShell with the test window and returns null for every other method.
		action.init((IWorkbenchWindow) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IWorkbenchWindow.class },
				(proxy, method, args) -> method.getName().equals("getShell") ? window : null));
		Field war = SampleAction.class.getDeclaredField("warFile");
		war.setAccessible(true);
		war.set(action, warFile);
		Method takeInput = SampleAction.class.getDeclaredMethod("takeInput");
		takeInput.setAccessible(true);
		takeInput.invoke(action);
		// The dialog is taken to be the newest child shell of the window.
		return window.getShells()[window.getShells().length - 1];
	}

	// appId, userName, userPwd, host
	private List<Text> texts(Shell dialog) {
		// fill and shown rely on the Text fields coming back in this order.
		List<Text> texts = new ArrayList<Text>();
		for (Control c : dialog.getChildren())
			if (c instanceof Text)
				texts.add((Text) c);
		return texts;
	}

	private void fill(Shell dialog, String... values) {
		List<Text> texts = texts(dialog);
		// Only the first values.length fields are set. Passing more values than there are fields
		// throws IndexOutOfBoundsException.
		for (int i = 0; i < values.length; i++)
			texts.get(i).setText(values[i]);
	}

	private void click(Shell dialog, String label) {
		// Fires Selection on every button with this label. It does nothing if there is none.
		for (Control c : dialog.getChildren())
			if (c instanceof Button && ((Button) c).getText().equals(label))
				c.notifyListeners(SWT.Selection, null);
	}

	private String[] shown(Shell dialog) {
		List<Text> texts = texts(dialog);
		// Needs at least four Text fields in the dialog.
		return new String[] { texts.get(0).getText(), texts.get(1).getText(), texts.get(2).getText(), texts.get(3).getText() };
	}

	@Test
	public void dialogIsFilledFromSavedSettings() throws Exception {
		// The settings file sits in the working directory. The assertion expects the dialog to
		// show app7, ann, an empty password and cloud.host from this saved object.
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("kri-plugin.bin"));
		oos.writeObject(new Input("", "ann", "", "cloud.host", "app7", ""));
		oos.close();
		assertArrayEquals(new String[] { "app7", "ann", "", "cloud.host" }, shown(openDialog("shop.war")));
	}

	@Test
	public void saveStoresSettingsButNotThePassword() throws Exception {
		Shell dialog = openDialog("shop.war");
		fill(dialog, "app9", "bob", "secret", "kri.host");
		click(dialog, "Save");
		// Disposed so that the reopened dialog is the only child shell left.
		dialog.dispose();
		// The saved values come back with an empty password, and reading the file confirms that
		// userPwd was stored empty.
		assertArrayEquals(new String[] { "app9", "bob", "", "kri.host" }, shown(openDialog("shop.war")));
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream("kri-plugin.bin"));
		assertEquals("", ((Input) ois.readObject()).userPwd);
		ois.close();
	}

	@Test
	public void uploadDeploysTheWarAndRemovesThePackets() throws Exception {
		File war = new File("upload/shop.war");
		// The WAR is 3 MiB + 12345 bytes, which the checks below expect to go up as 6 packets.
		byte[] data = randomFile(war, 3 * 1024 * 1024 + 12345);
		File deploy = Files.createTempDirectory("deploy").toFile();
		HttpServer server = KriServer.start("ann", "secret", "app7", deploy);
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Messages fall back to standard output when no console plug-in runs, so capturing
		// System.out lets the test read them.
		System.setOut(new PrintStream(console, true));
		try {
			Shell dialog = openDialog(war.getAbsolutePath());
			// With a wrong password, the test expects the server's rejection in the output,
			// nothing deployed and no success line.
			fill(dialog, "app7", "ann", "wrong", "localhost");
			click(dialog, "Upload");
			assertTrue(console.toString().contains("java.lang.Exception: Exception : wrong user name"));
			assertFalse(new File(deploy, "app7/shop.war").exists());
			assertFalse(console.toString().contains("WAR UPLOADED"));

			// The same dialog is retried with the right password.
			fill(dialog, "app7", "ann", "secret", "localhost");
			click(dialog, "Upload");
			assertArrayEquals(data, Files.readAllBytes(new File(deploy, "app7/shop.war").toPath()));
			for (Control c : dialog.getChildren())
				if (c instanceof ProgressBar)
					assertArrayEquals(new int[] { 6, 6 }, new int[] { ((ProgressBar) c).getMaximum(), ((ProgressBar) c).getSelection() });
			// Expects a shop.war folder under java.io.tmpdir that is left empty. If the folder is
			// missing, list() returns null and this line throws.
			assertEquals(0, new File(System.getProperty("java.io.tmpdir"), "shop.war").list().length);
			assertTrue(console.toString().contains("NUMBER OF PACKET UPLOADED - 6"));
		} finally {
			// Restored in finally, so System.out and port 85 are freed even when an assertion
			// fails.
			System.setOut(out);
			server.stop(0);
		}
	}
}
