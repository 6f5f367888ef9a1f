/*
 * Reassembles a file from its numbered pieces by writing every piece, in list order, into the path
 * of the last piece. The last piece's bytes are first held in memory as a list of ints, and after
 * its file is truncated they are appended behind the others.
 */
package norridex.actions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CombiningFiles {
	public static void main(String[] args) throws Exception {
		// The order of this list is the byte order of the result, so it must match the numbering
		// used when the file was split.
		List<File> fileNameLst = new ArrayList<File>();

		fileNameLst.add(new File("E:/home/someuser/temp/lc.zip.0001"));
		fileNameLst.add(new File("E:/home/someuser/temp/lc.zip.0002"));
		fileNameLst.add(new File("E:/home/someuser/temp/lc.zip.0003"));
		fileNameLst.add(new File("E:/home/someuser/temp/lc.zip.0004"));
		fileNameLst.add(new File("E:/home/someuser/temp/lc.zip.0005"));
		fileNameLst.add(new File("E:/home/someuser/temp/lc.zip.0006"));
		fileNameLst.add(new File("E:/home/someuser/temp/lc.zip.0007"));
		fileNameLst.add(new File("E:/home/someuser/temp/lc.zip.0008"));
		fileNameLst.add(new File("E:/home/someuser/temp/lc.zip.0009"));
		fileNameLst.add(new File("E:/home/someuser/temp/lc.zip.0010"));
		fileNameLst.add(new File("E:/home/someuser/temp/lc.zip.0011"));
		// The last piece is buffered first because it is overwritten with the combined output
		BufferedInputStream input = new BufferedInputStream(new FileInputStream(fileNameLst.get(fileNameLst.size() - 1)));
		List<Integer> buf = new ArrayList<Integer>();
		int value;
		while ((value = input.read()) != -1) {
			buf.add(value);
		}
		BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(fileNameLst.get(fileNameLst.size() - 1)));
		// The bound 10 covers entries 0 through 9, which is every piece before the eleventh; the
		// eleventh is written from buf afterwards, so a list of a different size needs this
		// constant changed too.
		for (int i = 0; i < 10; i++) {
			// On the first pass this closes the stream that read the last piece; on later passes
			// it closes the previous piece.
			input.close();
			input = new BufferedInputStream(new FileInputStream(fileNameLst.get(i)));
			while ((value = input.read()) != -1) {
				output.write(value);
			}
		}
		// Writing buf last keeps the last piece's bytes at the end of the combined output.
		for (int i = 0; i < buf.size(); i++) {
			output.write(buf.get(i));
		}
		input.close();
		output.close();
	}
}
