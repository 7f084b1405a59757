package com.garlevex.android.coregame;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a wad stored inside a larger file (the APK) at a given offset and size. The engine's own
 * wad layout appears nowhere in this code, so a wad is read as a zip archive with java.util.zip.
 */
public class WadFileReader {
	
	byte[] mData;
	
	/** The external storage folder that saved games are mirrored to and audio is extracted to. */
	public static File GetSDDataDir(String package_name) {
		return new File(Environment.getExternalStorageDirectory(), "android/data/" + package_name + "/files/");
	}
	
	public WadFileReader(File file, int offset, int size) {
		mData = new byte[size];
		try {
			RandomAccessFile input = new RandomAccessFile(file, "r");
			input.seek(offset);
			input.readFully(mData);
			input.close();
		} catch (IOException e) {
			Log.e(GameBase.TAG, "can't read wad from " + file);
		}
	}
	
	/**
	 * Writes each file in the wad whose name ends with "." + type into folder. A file that is
	 * already there is written again only when overwrite is set.
	 */
	public void ExtractFilesOfType(String type, String folder, boolean overwrite) {
		try {
			ZipInputStream wad = new ZipInputStream(new ByteArrayInputStream(mData));
			byte[] buffer = new byte[8192];
			for (ZipEntry entry = wad.getNextEntry(); entry != null; entry = wad.getNextEntry()) {
				File out_file = new File(folder, entry.getName());
				if (entry.isDirectory() || !entry.getName().endsWith("." + type) || (out_file.exists() && !overwrite)) {
					continue;
				}
				out_file.getParentFile().mkdirs();
				FileOutputStream output = new FileOutputStream(out_file);
				for (int read = wad.read(buffer); read > 0; read = wad.read(buffer)) {
					output.write(buffer, 0, read);
				}
				output.close();
			}
			wad.close();
		} catch (IOException e) {
			Log.e(GameBase.TAG, "can't extract " + type + " files from wad");
		}
	}
}
