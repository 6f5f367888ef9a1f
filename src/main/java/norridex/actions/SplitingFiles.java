/*
 * Standalone check of the splitting scheme. It cuts a fixed file into numbered pieces beside it,
 * using the same piece-count and piece-size arithmetic as the plugin's split. It then concatenates
 * the pieces through a SequenceInputStream into memory and writes the result to a new file, so the
 * result can be compared with the source.
 */
package norridex.actions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class SplitingFiles {
	public static void main(String[] args) throws Exception {
		String fileName = "e:/eclipse/lc.zip";
		int numberOfPieces = 1;
		File fileWar = new File(fileName);
		long len = fileWar.length();
		// Same threshold as in SampleAction.split: 524188 bytes, with integer division giving the
		// piece count.
		if (len > 512 * 1024 - 100) {
			numberOfPieces = (int) len / (512 * 1024 - 100);
		}

		BufferedInputStream input = new BufferedInputStream(new FileInputStream(new File(fileName)));

		long fileSize = input.available();
		int splitFileSize = (int) Math.ceil(1.0 * fileSize / numberOfPieces);
		List<File> fileList = new ArrayList<File>();

		for (int i = 1; i <= numberOfPieces; i++) {
			// Each piece sits beside the source with a four-digit suffix such as .0001.
			File piece = new File(fileName + "." + StringUtils.leftPad("" + i, 4, '0'));
			fileList.add(piece);
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(piece));
			int count = 0;
			int value;
			while (count++ < splitFileSize && (value = input.read()) != -1) {
				output.write(value);
			}
			output.close();
		}
		input.close();

		// The vector's enumeration follows fileList order, so the pieces are read back in
		// numbering order.
		Vector<InputStream> vector = new Vector<InputStream>();
		for (File p : fileList) {
			vector.add(new FileInputStream(p));
		}
		// The whole reassembled content is held in memory before it is written out.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedInputStream bis = new BufferedInputStream(new SequenceInputStream(vector.elements()));
		int b = bis.read();
		while (b != -1) {
			baos.write(b);
			b = bis.read();
		}
		bis.close();
		System.out.println("------------------------");
		FileOutputStream fos = new FileOutputStream("e:/eclipse/new.zip");
		fos.write(baos.toByteArray());
		fos.close();
	}
}
