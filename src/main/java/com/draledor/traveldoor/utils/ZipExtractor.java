/*
 * Extracts a zip archive from a file path into a target folder and writes each file entry with a
 * buffered copy. unzip builds an output path from each entry name and uses isInsideDirectory to
 * drop entries that would land outside the target. It calls ensureDirectoryExists to create
 * folders for directory entries, map or route entries, backslash-separated names and each file's
 * parent.
 */
package com.draledor.traveldoor.utils;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
	
	/**
	 * Creates any missing folders, parents included; a failed mkdirs becomes a RuntimeException,
	 * which unzip's catch turns into a false result.
	 */
	private void ensureDirectoryExists(File directory) {
        if( ! directory.exists()) {
            if ( ! directory.mkdirs()) {
                throw new RuntimeException("Cannot create dir " + directory);
            }
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first; the added
     * separator keeps "/d/ab" from counting as inside "/d/a".
     */
    private boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Failures are logged and end the extraction part way. The result is then false, so a caller
     * can tell a partial extraction from a complete one.
     */
    public boolean unzip(String zipPath, String location) {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
        	File destDir = new File(location);
	        if (!destDir.exists()) {
	        	ensureDirectoryExists(destDir);
	        }
            
        	byte[] buffer = new byte[8192];
    		fis = new FileInputStream(zipPath);
    		zis = new ZipInputStream(fis);
    		
    		// When available() reports 0, no entry is read and the method still returns true.
    		if(zis.available() != 0){
    			ZipEntry ze;
	 			while ((ze = zis.getNextEntry()) != null) {
	 				
	 				String entryName = ze.getName();
	 				String entryPath;
	 				if (entryName.startsWith("/") || entryName.startsWith("\\")) {
	 					entryPath = ze.getName();
	 				}
	 				else  {
	 					// A leading slash is added so the entry name joins location with a
	 					// separator.
	 					entryPath = "/" + ze.getName();
	 				}
	 				AppUtils app = new AppUtils();
					String entryFilePath = location + app.removeExtension(entryPath);
					entryFilePath = entryFilePath.replace("\\", "/");
					entryFilePath = entryFilePath.replace("//", "/");
					
					// This check runs before any folder is made for the entry, so a name such as
					// "../x" creates nothing outside location.
					if (!isInsideDirectory(destDir, new File(entryFilePath))) {
						Log.e("ExceptionUnzip", "Skipping entry outside target dir: " + entryName);
						continue;
					}
					
					// router file
					entryFilePath = entryFilePath.replace("Android_map", "android_map");
					// Paths with any of these markers get their parent folder created here; the
					// replace above lets an upper-case "Android_map" match as well.
					if (entryFilePath.contains("router_") || entryFilePath.contains("android_map") || entryFilePath.contains("_route")) {
						
						String directoryPath = entryFilePath.substring(0, entryFilePath.lastIndexOf("/"));
						File directoryFile = new File(directoryPath);
						ensureDirectoryExists(directoryFile);
					}
					
					if (ze.isDirectory()) {
						File directoryFile = new File(entryFilePath);
						ensureDirectoryExists(directoryFile);
						continue;
					}

					// create the parent folders of entries whose names use backslash separators
					int BackslashPathIndexFirst = 0;
					int BackslashPathIndexSecond = 0;
					// For "a\b\c.txt" the first pass finds backslashes at indexes 1 and 3 and
					// creates location/a/b; the next pass finds no further backslash and stops, so
					// folders are made only up to the last backslash.
					while(true)
					{
						BackslashPathIndexFirst = entryName.indexOf('\\' , BackslashPathIndexFirst);
						BackslashPathIndexSecond = entryName.indexOf('\\' , BackslashPathIndexFirst + 1);
						
						if (BackslashPathIndexFirst > 0) {
							"check".toString();
						}
						if (BackslashPathIndexSecond <= BackslashPathIndexFirst 
							|| BackslashPathIndexSecond <= -1 
							|| BackslashPathIndexFirst <= -1) {
							break;
						}
						
						String directoryPath = entryName.substring(0, BackslashPathIndexSecond).replace("\\", "/");
						File directoryFile = new File(location + "/" + directoryPath);
						if (!isInsideDirectory(destDir, directoryFile)) {
							break;
						}
						ensureDirectoryExists(directoryFile);
						
						BackslashPathIndexFirst = BackslashPathIndexSecond;
					}
					
					File file = new File(entryFilePath);
					ensureDirectoryExists(file.getParentFile());
					
	 				if (ze != null && zis != null) {
		 				fout = new FileOutputStream(file);
		 				BufferedOutputStream bufferOut = new BufferedOutputStream(fout);
		 				
		 				int size;
		 				while ( (size = zis.read(buffer)) != -1 ) bufferOut.write(buffer, 0, size);
		 				
		 				zis.closeEntry();
		 				bufferOut.close();
		 				fout.close();
	 				}
	 			}
            }
    		
    		zis.close();
        } catch(Exception ex) {
        	Log.e("ExceptionUnzip", ex.getMessage());
        	return false;
        } finally {
        	AppUtils.closeQuietly(fout);
        	AppUtils.closeQuietly(zis);
        	AppUtils.closeQuietly(fis);
        }
        return true;
    }
}
