/*
 * Stores and looks up files and serialized objects in three places: the app's external cache
 * folder, the shared Downloads folder, and the app's private internal files. Each read method
 * builds the path and returns the File only if it exists. Each write method opens an output
 * stream, copies through the private chunked writeFileInStorage, then deletes the partial file on
 * failure and rethrows. Progress is reported through NotifyManager. The static isWriting and
 * interrupted flags are shared by all writes and let interrupt() stop a running copy.
 * readFileFromStorage and the public writeFileInStorage try external storage first and fall back
 * to internal files.
 */
package android.trentino.marketing.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.trentino.marketing.fileutils.NotifyManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileStorageManager {

	public static final String TMP_FOLDER = "tmp";
	public static final String DOC_FOLDER = "Documents";
	public static final String IMG_FOLDER = "Pictures";	
	
	public static final String TAG ="FileStorageManager";
	
	/**
	 * Shared by every write in the process. It starts true, so an interrupt() made before any
	 * write still sets the flag, and the next copy then stops at its first chunk.
	 */
	private static boolean isWriting = true;
	/**
	 * Set by interrupt(); the copy loop clears it and throws InterruptedWritingOperationException.
	 */
	private static boolean interrupted = false;
	
	/**
	 * With forReadOnlyPurposes true, a read-only mount also counts as supported; with false only
	 * MEDIA_MOUNTED does. Every caller in this class passes false.
	 */
	public static boolean isExternalStorageSupported(boolean forReadOnlyPurposes){
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		boolean toret = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		    toret = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		    toret = true;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		if(!forReadOnlyPurposes)
			toret = (mExternalStorageAvailable && mExternalStorageWriteable);
		return toret;
	}
	
	/**
	 * On API 8 and later this resolves to the app's external cache dir, on older releases to the
	 * storage root. A non-null targetFolder becomes a subfolder, which is created when absent.
	 */
	public static File getExternalStorageDirectory(Context context,String targetFolder) {
		File toret = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			toret = context.getExternalCacheDir();
        } else {
        	toret = Environment.getExternalStorageDirectory();        
        }
		if(targetFolder!=null){
			toret = new File(toret,targetFolder);
		}
		if(toret!=null){
			if(!toret.exists()){ //crea lo folder
				toret.mkdirs();
			}
		}
		return toret;
	}
	
	/**
	 * Ignores context and resolves to the shared Downloads directory, creating it when absent.
	 */
	public static File getExternalStoragePublicDirectory(Context context) {
		File toret = null;
		toret = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if(toret!=null){
			if(!toret.exists()){ //crea lo folder
				toret.mkdirs();
			}
		}
		return toret;
	}
	
	/**
	 * Returns the File only when storage is writable and the file already exists, otherwise null;
	 * no bytes are read.
	 */
	public static File readFileFromExternalStorage(Context context,String targetFolder,String fileName){		
		File filePath = null;
		if(isExternalStorageSupported(false)){
			File dir = getExternalStorageDirectory(context,targetFolder);			
			if(dir!=null){
				filePath = new File(dir.getAbsolutePath(),fileName);
			}
		}
		if(filePath!=null){
			if(!filePath.exists()){
				filePath = null;
			}
		}
		return filePath;
	}
	
	/**
	 * Deserializes one object such as writeClassObjectInExternalStorage stores. It returns null
	 * when the file is missing, or when any exception occurs while reading, after printing the
	 * stack trace.
	 */
	public static Object readClassObjectFromExternalStorage(Context context,String targetFolder,String fileName){		
		File filePath = null;
		if(isExternalStorageSupported(false)){
			File dir = getExternalStorageDirectory(context,targetFolder);			
			if(dir!=null){
				filePath = new File(dir.getAbsolutePath(),fileName);
			}
		}
		if(filePath!=null){
			if(filePath.exists()){
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(filePath);
					ObjectInputStream is = new ObjectInputStream(fis);
					Object obj = is.readObject();
					is.close();
					fis.close();
					return obj;
				}catch (Exception e) {
					e.printStackTrace();
					try {
						if(fis != null)
							fis.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		return null;
	}
	
	public static File readFileFromExternalPublicStorage(Context context,String fileName){		
		File filePath = null;
		if(isExternalStorageSupported(false)){
			File dir = getExternalStoragePublicDirectory(context);			
			if(dir!=null){
				filePath = new File(dir.getAbsolutePath(),fileName);
			}
		}
		if(filePath!=null){
			if(!filePath.exists()){
				filePath = null;
			}
		}
		return filePath;
	}
	
	/**
	 * Looks only in the app-private files dir and returns null when the name is absent.
	 */
	public static File readFileFromInternalStorage(Context context,String fileName){		
		File filePath = context.getFileStreamPath(fileName);
		if(!filePath.exists()){
			filePath = null;
		}
		return filePath;
	}
	
	/**
	 * Only sets the request flag; the copy loop checks it between chunks, so a running write stops
	 * after its next read.
	 */
	public static void interrupt(){
		if(isWriting){
			interrupted = true;
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns 0 or less, adding each chunk length to the
	 * NotifyManager progress when showNotify is set. out is flushed and closed whether copying
	 * failed or not, and then any exception is rethrown. in is left for the caller to close.
	 */
	private static boolean writeFileInStorage(Context context, String fileName, InputStream in, OutputStream out,boolean showNotify) throws Exception{
		Exception ex = null;
		boolean toret = false;
		byte[] buf = new byte[1024];
		int len;
		isWriting = true;
		try {
			while ((len = in.read(buf)) > 0) {
				// The chunk just read is dropped here, so an interrupted file holds only the
				// chunks written before it.
				if(interrupted){
					interrupted = false;
					throw new InterruptedWritingOperationException("Forced interruption of writing operation.");
				}
				out.write(buf, 0, len);
				if(showNotify){
					NotifyManager.sharedInstance(context).addNotifyProgress(len);
				}
			}
			toret = true;
		} catch (Exception e) {
			ex = e;
		}
		
		if(out!=null){
			out.flush();
			out.close();
		}
		isWriting = false;
		if(ex!=null){
			throw ex;
		}
		return toret;
	}
	
	/**
	 * Overwrites any same-named file in the cache subfolder and returns the written File on
	 * success. On failure the partial file is deleted and the copy exception is rethrown. A null
	 * result means storage was not writable.
	 */
	public static File writeFileInExternalStorage(Context context,String targetFolder,String fileName,InputStream in,boolean notifyForProgress) throws Exception{
		OutputStream out = null;
		if(isExternalStorageSupported(false)){
			File dir = getExternalStorageDirectory(context,targetFolder);			
			if(dir!=null){
				File out_tmp = new File(dir.getAbsolutePath(),fileName);
				out = new FileOutputStream(out_tmp);
			}
		}
		if(out!=null){	
			Exception ex = null;
			boolean isOk = false;
			try {
				isOk = writeFileInStorage(context,fileName,in, out,notifyForProgress);
			} catch (Exception e) {
				ex = e;
			}		
			// Resolved again after writing, so the value reflects what actually exists on disk.
			File tmp = readFileFromExternalStorage(context,targetFolder,fileName);
			if(!isOk){
				if(tmp.exists()){
					tmp.delete();
					tmp = null;
				}
			}
			if(ex!=null){
				throw ex;
			}else{
				return tmp;
			}
		}else
			return null;
	}
	
	/**
	 * Uses Java serialization, so obj and everything it references must be Serializable; otherwise
	 * writeObject throws and the partial file is removed.
	 */
	public static File writeClassObjectInExternalStorage(Context context,String targetFolder,String fileName,Object obj) throws Exception{
		OutputStream out = null;
		if(isExternalStorageSupported(false)){
			File dir = getExternalStorageDirectory(context,targetFolder);			
			if(dir!=null){
				File out_tmp = new File(dir.getAbsolutePath(),fileName);
				out = new FileOutputStream(out_tmp);
			}
		}
		if(out!=null){
			Exception ex = null;
			// Starts true because the stream helper is not used here; only a serialization
			// exception sets it to false.
			boolean isOk = true;
			try{
				ObjectOutputStream os = new ObjectOutputStream(out);
				os.writeObject(obj);			
				os.close();
			} catch (Exception e) {
				ex = e;
				isOk = false;
			}					
			File tmp = readFileFromExternalStorage(context,targetFolder,fileName);
			if(!isOk){
				if(tmp.exists()){
					tmp.delete();
					tmp = null;
				}
			}
			if(ex!=null){
				throw ex;
			}else{
				return tmp;
			}
		}else
			return null;
	}
	
	/**
	 * Writes into the shared Downloads directory. The result is null both after success and when
	 * storage is unavailable, so only a thrown exception reports failure.
	 */
	public static File writeFileInExternalPublicStorage(Context context,String fileName,InputStream in,boolean notifyForProgress) throws Exception{	
		OutputStream out = null;
		if(isExternalStorageSupported(false)){
			File dir = getExternalStoragePublicDirectory(context);			
			if(dir!=null){
				File out_tmp = new File(dir.getAbsolutePath(),fileName);
				out = new FileOutputStream(out_tmp);
			}
		}	
		if(out!=null){			
			Exception ex = null;
			boolean isOk = false;
			try {
				isOk = writeFileInStorage(context,fileName,in, out,notifyForProgress);
			} catch (Exception e) {
				ex = e;
			}					
			File tmp = readFileFromExternalPublicStorage(context,fileName);
			if(!isOk){
				if(tmp.exists()){
					tmp.delete();
				}
			}		
			if(ex!=null){
				throw ex;
			}else{
				return null;
			}
		}else
			return null;
	}
	
	/**
	 * MODE_PRIVATE replaces any existing file of that name in the app's private files dir. As in
	 * the public variant, success also returns null.
	 */
	public static File writeFileInInternalStorage(Context context,String fileName,InputStream in,boolean notifyForProgress) throws Exception{
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		if(out!=null){
			Exception ex = null;
			boolean isOk = false;
			try {
				isOk = writeFileInStorage(context,fileName,in, out,notifyForProgress);
			} catch (Exception e) {
				ex = e;
			}	
			File tmp = readFileFromInternalStorage(context,fileName);
			if(!isOk){
				if(tmp.exists()){
					tmp.delete();
				}
			}		
			if(ex!=null){
				throw ex;
			}else{
				return null;
			}
		}else
			return null;
	}
	
	/**
	 * Tries the external cache subfolder first, then the internal files dir by name alone, because
	 * targetFolder has no meaning there.
	 */
	public static File readFileFromStorage(Context context,String targetFolder,String fileName){
		File toret = readFileFromExternalStorage(context,targetFolder,fileName);		
		if(toret==null){
			toret = readFileFromInternalStorage(context,fileName);
		}
		return toret;
	}
	
	/**
	 * Uses external storage when it is writable, otherwise internal. The input is wrapped in a
	 * BufferedInputStream, which is closed before any exception is rethrown, and closing it also
	 * closes the caller's stream.
	 */
	public static File writeFileInStorage(Context context,String targetFolder,String fileName,InputStream in,boolean notifyForProgress) throws Exception{
		File toret = null;
		Exception ex = null;
		BufferedInputStream is = new BufferedInputStream(in);
		try {
			if(isExternalStorageSupported(false)){
				toret = writeFileInExternalStorage(context,targetFolder,fileName,is,notifyForProgress);
			}else{
				toret = writeFileInInternalStorage(context,fileName,is,notifyForProgress);
			}
		}catch (Exception e) {
			ex = e;
		}
		is.close();
		if(ex!=null){
			throw ex;
		}
		return toret;
	}
	

	
	/**
	 * Builds a stable file name as the hex MD5 of the URL bytes in the platform default charset.
	 * BigInteger drops leading zeros, so a digest whose first byte is 0x0a gives 31 characters,
	 * not 32. A null URL or a missing MD5 provider gives null.
	 */
	public static String getFileNameFromURL(String fileURL){
		String fileName = null;
		if(fileURL!=null){
			MessageDigest m = null;
			try {
				m = MessageDigest.getInstance("MD5");
	            byte[] utf8_bytes = fileURL.getBytes();  
	            m.update(utf8_bytes, 0, utf8_bytes.length);
	            BigInteger i = new BigInteger(1,m.digest());
				fileName = i.toString(16);				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return fileName;
	}
	
	/**
	 * Thrown by the copy loop when interrupt() has set the flag; the write methods pass it on to
	 * their callers.
	 */
	public static class InterruptedWritingOperationException extends Exception{
		private static final long serialVersionUID = -4954126989722303141L;

		public InterruptedWritingOperationException(String message) {
			super(message);
		}
	}
}
