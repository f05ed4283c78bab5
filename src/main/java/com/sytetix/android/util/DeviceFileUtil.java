package com.sytetix.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Utility class to allow reading and writing to the file system on the device,
 * either externally or internally
 * 
 */
public class DeviceFileUtil{

	private static Logger log = Logger.getLogger(DeviceFileUtil.class.getName());

	/**
	 * Gets the file in the App's External Storage directory.
	 * 
	 * Note that this file is *not* meant to be used for long-term storage. It
	 * will disappear if the App is removed from the phone.
	 * 
	 * @param fileRelativePath - path relative to the App's External Storage directory
	 * @return File in External Storage
	 */
	public static File getExternalAppStorageFile(Context context, String fileRelativePath){
		File externalAppStorageDir = context.getExternalFilesDir(null);
		return new File(externalAppStorageDir, fileRelativePath);
	}

	/**
	 * Gets the file in External Storage.
	 * 
	 * @param fileRelativePath - path relative to External Storage root
	 * @return File in External Storage
	 */
	public static File getExternalStorageFile(String fileRelativePath){
		File externalStorageDir = Environment.getExternalStorageDirectory();
		return new File(externalStorageDir.getAbsolutePath() + File.separator + fileRelativePath);
	}

	/**
	 * Deletes files that are saved to external storage through
	 * getExternalAppStorageFile()
	 * 
	 * Note that this does NOT delete the temp files stored through
	 * getExternalStorageFile()
	 * 
	 * @param keepLogs if you want to keep any of the log files in external
	 * storage, set this to true
	 */
	public static void clearExternalStorage(Context context, boolean keepLogs){
		// Only top-level entries are removed. File.delete fails on a directory that is not empty,
		// so filled subdirectories stay. Log files are kept by any name containing "log", matched
		// case-sensitively.
		File externalAppStorageDir = context.getExternalFilesDir(null);
		if (externalAppStorageDir.isDirectory()){
			String[] files = externalAppStorageDir.list();
			// list() returns null when the directory cannot be read.
			if (files == null){
				return;
			}
			for (int i = 0; i < files.length; i++){
				File f = new File(externalAppStorageDir, files[i]);
				if (!(keepLogs && f.getName().contains("log"))){
					log.info("Deleting external file: " + f.getAbsolutePath());
					f.delete();
				}
			}
		}
	}

	public static File getInternalCacheFile(Context context, String fileRelativePath){
		return new File(context.getCacheDir().getAbsolutePath() + File.separator + fileRelativePath);
	}

	public static boolean existsInternalFile(Context context, String filename){
		// fileList holds only the names of the app's private files, compared exactly.
		String[] files = context.fileList();
		for (String aFile : files){
			if (aFile.equals(filename)){
				return true;
			}
		}
		return false;
	}

	/**
	 * The existing file is always replaced, and the text is written in the platform default
	 * charset.
	 */
	public static void writeToInternalFile(Context context, String filename, String text){
		try{
			FileOutputStream fileOutput = openInternalFileOutput(context, filename, true);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutput));
			try{
				writer.write(text);
			} finally{
				writer.close();
			}

		} catch (IOException e){
			throw new RuntimeException("Error writing string to internal storage file [" + filename + "]", e);
		}
	}

	/**
	 * @param context - the App context
	 * @param filename - name of file that this Object should be stored in
	 * @param object - the object to store in the file
	 */
	public static void writeToInternalFile(Context context, String filename, Serializable object){
		try{
			FileOutputStream fileOutput = openInternalFileOutput(context, filename, true);
			try{
				ObjectOutputStream objectOut = new ObjectOutputStream(new BufferedOutputStream(fileOutput));
				objectOut.writeObject(object);
				objectOut.close();
			} finally{
				fileOutput.close();
			}
		} catch (IOException e){
			throw new RuntimeException("Error writing object to internal storage file [" + filename + "]", e);
		}
	}

	/**
	 * @param context - the App context
	 * @param filename - name of file that this String should be stored in
	 * @param deleteExistingFile - true if the file should be deleted if
	 * it already exists, false if it should be appended to
	 * @return Output stream that can be written to
	 */
	public static FileOutputStream openInternalFileOutput(Context context, String filename, boolean deleteExistingFile){
		// The file is deleted first only when fileList shows it exists. The IOException from
		// opening is rethrown unchecked.
		if (deleteExistingFile){
			if (existsInternalFile(context, filename)){
				context.deleteFile(filename);
			}
		}
		FileOutputStream fileOutput;
		try{
			fileOutput = context.openFileOutput(filename, deleteExistingFile ? Context.MODE_PRIVATE : Context.MODE_APPEND);
		} catch (IOException e){
			throw new RuntimeException("Error opening internal storage file [" + filename + "] for writing", e);
		}
		return fileOutput;
	}

	/**
	 * @param filename - name of file that has the text we want to read into a
	 * string
	 * @return String with the text from the file
	 * @throws IOException if problem reading file
	 */
	public static String readInternalTextFile(Context context, String filename) throws IOException{
		// FileNotFoundException is a subclass of IOException, so it must be caught first to get
		// its own message.
		try{
			FileInputStream fis = context.openFileInput(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			try{
				String line = reader.readLine();
				String text = "";
				while (line != null){
					// Every line, including the last, gets "\n" appended. A file without a trailing
					// newline gains one, and an empty file returns "".
					text += line + "\n";
					line = reader.readLine();
				}
				return text;
			} finally{
				reader.close();
			}
		} catch (FileNotFoundException e){
			throw new IOException("Error finding file [" + filename + "]", e);
		} catch (IOException e){
			throw new IOException("Error reading from file [" + filename + "]", e);
		}
	}

	/**
	 * @param context - the App context
	 * @param filename - name of file that the object resides in
	 * @return Serialized object located the file
	 * @throws IOException if problem reading file
	 */
	public static Serializable readInternalObjectFile(Context context, String filename) throws IOException{
		// FileNotFoundException and InvalidClassException both extend IOException, so they have to
		// come before the general IOException catch.
		try{
			FileInputStream fis = context.openFileInput(filename);
			try{
				ObjectInputStream objectIn = new ObjectInputStream(new BufferedInputStream(fis));
				Serializable object = (Serializable)objectIn.readObject();
				objectIn.close();
				return object;
			} finally{
				fis.close();
			}
		} catch (FileNotFoundException e){
			throw new IOException("Error finding file [" + filename + "]", e);
		} catch (InvalidClassException e){
			throw new IOException("Could not read serialized object into the class available to the runtime: " + e, e);
		} catch (IOException e){
			throw new IOException("Error reading from file [" + filename + "]", e);
		} catch (ClassNotFoundException e){
			throw new IOException("Error reading object from file [" + filename + "]", e);
		}
	}
}
