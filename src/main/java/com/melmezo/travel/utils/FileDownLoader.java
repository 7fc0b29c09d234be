package com.melmezo.travel.utils;

import android.text.TextUtils;

import com.melmezo.travel.service.exception.ServiceException;
import com.melmezo.travel.service.net.BaseHttpGetConnector;
import com.melmezo.travel.service.net.HttpGetConnector;
import com.melmezo.travel.service.request.BaseGetRequest;
import com.melmezo.travel.service.request.FileRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileDownLoader {
	
	/**
	 * An empty partUrl, or no cache dir (external storage not mounted), is never reported as
	 * downloaded. Otherwise this looks for the cache file named by URL-encoding partUrl, the same
	 * name createFileFrom produces.
	 */
	public static boolean checkIsDownLoaded(final String partUrl){
		if(TextUtils.isEmpty(partUrl)){
			return false; 
		}
		String cacheDir = ImageUtils.getAvailableCacheDir();
		if (cacheDir == null) {
			return false;
		}
		
		String encord_url = "";
		try {
			// Encoding makes the whole part URL one flat file name, e.g. "/Public/a.jpg" becomes
			// "%2FPublic%2Fa.jpg".
			encord_url = URLEncoder.encode(partUrl, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		File fileFolder = new File(cacheDir);
		File file = new File(fileFolder, encord_url);
		
		return file.exists();
	}
	
	/**
	 * Creates an empty file if none exists, under the same encoded name that checkIsDownLoaded
	 * looks for. Gives null when external storage is not mounted.
	 */
	public File createFileFrom(String partUrl) {
		String cacheDir = ImageUtils.getAvailableCacheDir();
		if (cacheDir == null) {
			return null;
		}
		File fileFolder = new File(cacheDir);
		
		String encord_url = "";
		try {
			encord_url = URLEncoder.encode(partUrl, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        File recordFile = new File(fileFolder, encord_url);
        if(!recordFile.exists()) {
            try {
                recordFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return recordFile;
    }
	
	private void downloadFileByPartUrl(String partUrl, int type) throws ServiceException{
		BaseGetRequest request = new FileRequest(partUrl);
		BaseHttpGetConnector connector = new HttpGetConnector(request);
		 
		InputStream in = connector.getGetResponse();
		 if (in==null) {
			  return;
		 }
		 // Written under a ".part" name and renamed once complete, so checkIsDownLoaded never
		 // counts a file still being written, or left partly written, as downloaded.
		 File file = createFileFrom(partUrl + ".part");
		 if (file == null || !file.exists()) {
			 return ;
		 }
	     FileOutputStream fos = null;
	     try {
	    	 fos = new FileOutputStream(file);
	         byte[] buffer = new byte[8192];
	         int len;
	         while ((len = in.read(buffer)) != -1) {
	        	 fos.write(buffer, 0, len);
	         }
	         file.renameTo(new File(converPartUrl2LocalPath(partUrl)));
	     } catch (IOException e) {
	    	 // Removes the partly written file after a read or write failure.
	    	 file.delete();
	     } finally {
	    	 if (fos != null) {
	    		 try {
	    			 fos.close();
	    		 } catch (IOException e) {

	    		 }
	    	 }	    
		     if (in != null) {
		    	 try {
			      	in.close();
		    	 } catch (IOException e) {
	
		    	 }
	    	}
	    }
	}
	
	/**
	 * Runs on a new thread. Empty or already cached URLs are skipped, and a ServiceException is
	 * only printed: the file is fetched again next time.
	 */
	public void downLoadFileOnBackgruand(final String partUrl,final int type) {
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(TextUtils.isEmpty(partUrl)){
					return;
				}
				
				if(FileDownLoader.checkIsDownLoaded(partUrl)){
					return;
				}
				
				FileDownLoader downloader = new FileDownLoader();
				try {
					downloader.downloadFileByPartUrl(partUrl, type);
				} catch (ServiceException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
	public String  converPartUrl2AllUrl(String partUrl, int type) {
		if(TextUtils.isEmpty(partUrl))
			return "";
		
		String localUrl = partUrl;
		if(partUrl.startsWith("/Public")){
			if(1 == type){
				localUrl = "http://www.travel.example"+partUrl;
			}else if(2 == type){
				localUrl = "http://www.travel.example"+partUrl;
			}
		}
		return localUrl;
	}
	
	public String  converPartUrl2LocalPath(String partUrl) {
		if(TextUtils.isEmpty(partUrl))
			return "";
		
		String encord_url = "";
		try {
			encord_url = URLEncoder.encode(partUrl, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// No separator is added, so this relies on the directory string ending in "/".
		String localUrl = ImageUtils.getAvailableCacheDir() + encord_url;
		
		return localUrl;
	}
	
}
