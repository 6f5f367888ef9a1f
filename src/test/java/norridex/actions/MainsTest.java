/*
 * Runs the command-line mains SplitingFiles, CombiningFiles and UploadWar on data the tests write
 * at the fixed paths those mains use, then compares the bytes they produce. packets builds
 * numbered part files and returns their joined bytes as the expected result. The upload test
 * starts the KriServer stub and routes HTTP to it through proxy properties.
 */
package norridex.actions;

import static norridex.actions.SampleActionTest.randomFile;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// The command-line mains, run in the test's working directory, where their fixed paths are relative folders
public class MainsTest {
	/**
	 * Packet i is 1000 + i bytes seeded by its size, so all packets differ. For example,
	 * packets(p, 2) writes p.0001 (1001 bytes) and p.0002 (1002 bytes) and returns 2003 bytes in
	 * number order.
	 */
	private byte[] packets(String prefix, int count) throws Exception {
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		for (int i = 1; i <= count; i++)
			whole.write(randomFile(new File(String.format("%s.%04d", prefix, i)), 1000 + i));
		return whole.toByteArray();
	}

	@Test
	public void splitingFilesGivesBackTheSameFile() throws Exception {
		// The file is 3 MiB + 777 bytes, and the test expects the split to reach a part numbered
		// .0006.
		byte[] data = randomFile(new File("e:/eclipse/lc.zip"), 3 * 1024 * 1024 + 777);
		// Without this delete, an output left by an earlier run could make the comparison pass.
		new File("e:/eclipse/new.zip").delete();
		SplitingFiles.main(new String[0]);
		assertTrue(new File("e:/eclipse/lc.zip.0006").exists());
		assertArrayEquals(data, Files.readAllBytes(new File("e:/eclipse/new.zip").toPath()));
	}

	@Test
	public void combiningFilesJoinsElevenPacketsInOrder() throws Exception {
		byte[] whole = packets("E:/home/someuser/temp/lc.zip", 11);
		CombiningFiles.main(new String[0]);
		// The joined bytes are expected in the file named for the last packet.
		assertArrayEquals(whole, Files.readAllBytes(new File("E:/home/someuser/temp/lc.zip.0011").toPath()));
	}

	@Test
	public void uploadWarMainDeploysTheElevenPackets() throws Exception {
		byte[] whole = packets("E:/eclipse/lc.zip", 11);
		File deploy = Files.createTempDirectory("deploy").toFile();
		// The stub listens on port 85. The proxy properties below send HTTP made through Java URL
		// connections to localhost:85, whatever host the main names.
		HttpServer server = KriServer.start("YOUR_USER_NAME", "YOUR_PASSWORD", "YOUR_APP_ID", deploy);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "85");
		try {
			UploadWar.main(new String[0]);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
		assertArrayEquals(whole, Files.readAllBytes(new File(deploy, "YOUR_APP_ID/lc.zip").toPath()));
	}
}
