/*
 * Workbench action that lets the user pick a WAR file, then opens a modal dialog to enter app id,
 * user name, password and host, and to upload the WAR. run asks for the file and builds the dialog
 * only when one was chosen; the dialog fields are pre-filled from a serialized Input in
 * kri-plugin.bin, which Save rewrites. Upload cuts the WAR into numbered temp pieces with split,
 * passes them and the dialog's progress bar to UploadWar, deletes the pieces and logs a summary.
 * init must run before run, because both dialogs are parented to the cached window's shell.
 */
package norridex.actions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class SampleAction implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;

	private Label warLbl = null;
	private Label warFileLbl = null;
	private Label appIdLbl = null;
	private Text appId = null;
	private Label userNameLbl = null;
	private Label passwordLbl = null;
	private Label hostLbl = null;
	private Text userName = null;
	private Text userPwd = null;
	private Text host = null;
	private Button upload = null;
	private Button save = null;
	private ProgressBar progressBar = null;

	/**
	 * Set by run; read by the dialog label, the Upload handler and split, so it must be set before
	 * takeInput.
	 */
	private String warFile = null;

	Image image = null;

	/**
	 * Builds the dialog with absolute bounds, loads saved settings into it and wires Save and
	 * Upload. It returns as soon as the shell is opened, and the handlers run on later clicks.
	 */
	private void takeInput() {
		final Shell dialog =
				new Shell(window.getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// Every x position is offset from this margin: labels at left, text fields at left+80,
		// buttons at left+200.
		int left = 40;

		warLbl = new Label(dialog, SWT.LEFT);
		warLbl.setText("War");
		warLbl.setBounds(left, 10, 70, 20);

		appIdLbl = new Label(dialog, SWT.LEFT);
		appIdLbl.setText("App Id");
		appIdLbl.setBounds(left, 43, 70, 20);

		userNameLbl = new Label(dialog, SWT.LEFT);
		userNameLbl.setText("User Name");
		userNameLbl.setBounds(left, 68, 70, 20);

		passwordLbl = new Label(dialog, SWT.LEFT);
		passwordLbl.setText("Password");
		passwordLbl.setBounds(left, 93, 70, 20);

		hostLbl = new Label(dialog, SWT.LEFT);
		hostLbl.setText("Host");
		hostLbl.setBounds(left, 120, 70, 20);

		warFileLbl = new Label(dialog, SWT.LEFT);
		warFileLbl.setText(warFile);
		warFileLbl.setBounds(80 + left, 10, 310, 20);

		appId = new Text(dialog, SWT.SINGLE | SWT.BORDER);
		appId.setBounds(80 + left, 40, 100, 20);

		userName = new Text(dialog, SWT.SINGLE | SWT.BORDER);
		userName.setBounds(80 + left, 65, 100, 20);

		userPwd = new Text(dialog, SWT.SINGLE | SWT.BORDER);
		userPwd.setBounds(80 + left, 90, 100, 20);
		// The password is masked as typed, and it is never loaded from or written to the settings
		// file.
		userPwd.setEchoChar('*');

		host = new Text(dialog, SWT.SINGLE | SWT.BORDER);
		host.setBounds(80 + left, 115, 100, 20);

		// Settings are read from kri-plugin.bin relative to the process working directory. Any
		// failure, such as a missing or unreadable file, is caught and only logged, and the dialog
		// still opens.
		try {
			ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : Loading configuration", 1);
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream("kri-plugin.bin"));
			Input input = (Input) ois.readObject();
			ois.close();
			userName.setText(input.userName);
			host.setText(input.host);
			appId.setText(input.appId);
			ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : Configuration loaded successfully", 1);
		} catch (Exception e1) {
			ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : Configuration loaded error", 2);
		}

		save = new Button(dialog, SWT.PUSH);
		save.setBounds(200 + left, 50, 100, 30);
		save.setText("Save");
		save.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("kri-plugin.bin"));
					// Only user name, host and app id are saved; action, password and war name are
					// written as empty strings.
					oos.writeObject(new Input("", userName.getText(), "", host.getText(), appId.getText(), ""));
					oos.close();
					ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : Configuration saved successfully", 1);
				} catch (Exception e1) {
					ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : Configuration save error", 3);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});

		// The Upload handler captures this local bar and sizes it from the piece count before
		// uploading.
		final ProgressBar progressBar = new ProgressBar(dialog, SWT.NONE);
		progressBar.setBounds(10, 150, 375, 15);

		upload = new Button(dialog, SWT.PUSH);
		upload.setBounds(200 + left, 90, 100, 30);
		upload.setText("Upload");
		upload.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// The console is cleared so that each upload shows only its own log.
					ConsoleDisplayMgr.getDefault("KriCloud Console").clear();
					ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : Creating packages for upload", 1);
					List<File> fileList = split(warFile);
					ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : Packages created successfully", 1);
					progressBar.setMinimum(0);
					// The maximum equals the piece count because UploadWar advances the selection
					// by one per uploaded piece.
					progressBar.setMaximum(fileList.size());
					boolean uploaded = false;
					// Upload errors, including server replies that start with Exception, are
					// caught here so the temporary pieces are still deleted; only a successful run
					// prints the summary.
					try {
						new UploadWar(progressBar, userName.getText(), userPwd.getText(), host.getText(), appId.getText(), new File(warFile).getName(),
								fileList);
						uploaded = true;
					} catch (Exception err) {
						ConsoleDisplayMgr.getDefault("KriCloud Console").println(err.toString(), 2);
					}
					ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : cleaning temporary files", 1);
					// Only the piece files are deleted; the temp directory created by split is
					// left in place.
					for (File file : fileList) {
						file.delete();
					}
					if (uploaded) {
						StringBuffer summary = new StringBuffer();
						summary.append("************************* SUMARRY *************************\n");
						summary.append("WAR UPLOADED              - " + warFile + "\n");
						summary.append("APP ID                    - " + appId.getText() + "\n");
						summary.append("HOST                      - " + host.getText() + "\n");
						summary.append("NUMBER OF PACKET UPLOADED - " + fileList.size() + "\n");
						summary.append("***********************************************************");
						ConsoleDisplayMgr.getDefault("KriCloud Console").println(summary.toString(), 1);
					}
				} catch (IOException err) {
					// An IOException from split lands here, skipping both the upload and the
					// cleanup.
					ConsoleDisplayMgr.getDefault("KriCloud Console").println(err.toString(), 2);
				}
				// Printed after every Upload click, whatever the outcome.
				ConsoleDisplayMgr
						.getDefault("KriCloud Console")
						.println(
								"Incase of any issue, Please feel free to talk to us at +00 0000000000 or you can write us at support@helpdesk.example",
								1);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// The null layout keeps the setBounds positions; the 400x210 size leaves room for the
		// progress bar, which ends at y 165.
		dialog.setLayout(null);
		dialog.setSize(400, 210);
		dialog.open();
	}

	/**
	 * The action has been activated. The argument of the method represents the
	 * 'real' action sitting in the workbench UI.
	 * 
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		// getWar yields null when the user cancels the file dialog, so no input dialog is shown.
		warFile = getWar(window.getShell());
		if (warFile != null)
			takeInput();
	}

	private String getWar(Shell shell) {
		FileDialog fileDialog = new FileDialog(shell, SWT.SINGLE);
		// Browsing starts in the working directory and shows only .war files.
		fileDialog.setFilterPath(new File(".").getAbsolutePath());
		fileDialog.setFilterExtensions(new String[] { "*.war" });
		fileDialog.setFilterNames(new String[] { "Web Archive (*.war)" });

		String warFile = fileDialog.open();
		// This also logs on cancel, printing null as the path.
		ConsoleDisplayMgr.getDefault("KriCloud Console").println("Selected War file - " + warFile, 1);
		return warFile;
	}

	// Splits the war into numbered pieces in a temp directory named after it
	private List<File> split(String warFile) throws IOException {
		List<File> fileList = new ArrayList<File>();

		// The piece count is the integer quotient of the length by 524188 (512*1024-100). For
		// example, len 1,500,000 gives 2 pieces of 750,000 bytes each, while anything up to 524188
		// bytes stays a single piece.
		int numberOfPieces = 1;
		long len = new File(warFile).length();
		if (len > 512 * 1024 - 100) {
			numberOfPieces = (int) len / (512 * 1024 - 100);
		}

		BufferedInputStream input = new BufferedInputStream(new FileInputStream(new File(warFile)));
		// available() is taken as the file size. splitFileSize rounds up so that numberOfPieces
		// pieces cover every byte; for example, 1,500,001 bytes over 2 pieces gives 750,001 per
		// piece and a last piece of 750,000.
		long fileSize = input.available();
		int splitFileSize = (int) Math.ceil(1.0 * fileSize / numberOfPieces);

		String warName = new File(warFile).getName();
		// Pieces go under the system temp dir in a folder named after the WAR, so uploading the
		// same WAR again reuses and overwrites the same paths.
		String tempDir = System.getProperty("java.io.tmpdir") + "/" + warName;
		new File(tempDir).mkdirs();
		ConsoleDisplayMgr.getDefault("KriCloud Console").println("Temp directory (" + tempDir + ") created successfully", 1);
		for (int i = 1; i <= numberOfPieces; i++) {
			// A four-digit zero-padded suffix (7 becomes 0007) keeps the names sorting in piece
			// order.
			String suffix = StringUtils.leftPad("" + i, 4, '0');
			File file = new File(tempDir + "/" + warName + "." + suffix);
			fileList.add(file);
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
			int count = 0;
			int value;
			// count is checked before read, so a full piece never consumes a byte that belongs to
			// the next one; a piece ends early only at end of file.
			while (count++ < splitFileSize && (value = input.read()) != -1) {
				output.write(value);
			}
			output.close();
		}
		input.close();

		return fileList;
	}

	/**
	 * Selection in the workbench has been changed. We can change the state of
	 * the 'real' action here if we want, but this can only happen after the
	 * delegate has been created.
	 * 
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * We can use this method to dispose of any system resources we previously
	 * allocated.
	 * 
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * We will cache window object in order to be able to provide parent shell
	 * for the dialogs.
	 * 
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		// The window is kept for its shell, which parents both the file dialog and the input
		// dialog.
		this.window = window;
	}
}
