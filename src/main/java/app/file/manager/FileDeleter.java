/*
 * Deletes files and opens write streams through the MediaStore files provider, from API 19 on, by
 * matching the absolute path in the DATA column. delete tries a plain provider delete and, if the
 * file remains, inserts it as an image and deletes it again. openOutputStream replaces any row for
 * the path and writes through a new content URI.
 */
package app.file.manager;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

@SuppressLint("NewApi")
public class FileDeleter {
	private ContentResolver resolver;
	private Uri filesUri;
	private Uri imagesUri;
	public FileDeleter(ContentResolver cr){
		resolver=cr;
		try{
		// Below API 19 both URIs stay null, and the methods below never use them there.
		if(Build.VERSION.SDK_INT>=19){
			filesUri=MediaStore.Files.getContentUri("external");
			imagesUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		}catch(Exception e){}
	}
	
	public boolean delete(File f){
	// Starts true, so a missing file, or any API below 19, is reported as deleted without any
	// action.
	boolean deleted=true;
		try{
		if(Build.VERSION.SDK_INT>=19&&f.exists()){
			if(f.isDirectory()){
				String[]children=f.list();
				// A null listing is treated like an empty directory and deletion goes ahead.
				if(children!=null&&children.length>0){
					deleted=false;
					return deleted;
				}
			}
			String[] args=new String[]{f.getAbsolutePath()};
			resolver.delete(filesUri, MediaStore.Files.FileColumns.DATA+"=?", args);
			if(f.exists()){
				// registering the file as an image lets the media provider remove it
				ContentValues cv=new ContentValues();
				cv.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
				resolver.insert(imagesUri, cv);
				resolver.delete(filesUri, MediaStore.Files.FileColumns.DATA+"=?", args);
			}
			if(f.exists()){
				deleted=false;
			}
		}
		
		}catch(Exception e){
			// After an error the result reflects whether the file is gone, except that a
			// SecurityException, which begins the printed trace, forces false.
			deleted=!f.exists();
			try{
				StringWriter s=new StringWriter();
				PrintWriter pw=new PrintWriter(s);
				e.printStackTrace(pw);
			if(s.toString().startsWith("java.lang.SecurityException"))
			return false;}catch(Exception e2){}
		}
		
		return deleted;
	}
	
	/**
	 * Returns null below API 19, for an existing directory, when the insert gives no URI, or on
	 * any error; a returned stream belongs to the caller to close.
	 */
	public OutputStream openOutputStream(File f){
		OutputStream os=null;
		try{
			if(Build.VERSION.SDK_INT<19)
				return os;
			if(f.exists()&&f.isDirectory())
				return os;
			String[] args=new String[]{f.getAbsolutePath()};
			resolver.delete(filesUri, MediaStore.Files.FileColumns.DATA+"=?", args);
			ContentValues cv=new ContentValues();
			cv.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
			Uri newUri=resolver.insert(filesUri, cv);
			if(newUri!=null)
				os=resolver.openOutputStream(newUri);
		}catch(Exception e){
			try{
				StringWriter s=new StringWriter();
				PrintWriter pw=new PrintWriter(s);
				e.printStackTrace(pw);
				s.toString().startsWith("java.lang.SecurityException");
			}catch(Exception e2){}
		}
		return os;
	}

}
