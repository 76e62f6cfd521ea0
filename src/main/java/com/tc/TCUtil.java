/*
 * Static helpers for an Android app, covering files and folders on external storage, zip archives,
 * bitmaps, network and location queries, formatting, and form posts to a server. The file helpers
 * build on one another: mkDir and mkFile create missing parents, and inputStream2File deletes,
 * recreates and then fills a target, so cpFile, initDefaultList and cpAssetsFolder2Sdcard all
 * write through it. Picture helpers decode through getBitmap, which samples by powers of two and
 * applies EXIF rotation; compressPic2NetSize and getThumbnail reuse it. The do* request methods
 * fill a parameter map, add a time and signature through TCNetUtil, and post it. The two static
 * formatters are shared by every caller of the methods that use them.
 */
package com.tc;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tc.net.TCNetUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class TCUtil {
	public static final int TC_TRUE = 1, TC_FALSE = 0;
	/**
	 * The pattern "0.##" keeps at most two decimals and drops trailing zeros, so 1.5 gives "1.5",
	 * 2.0 gives "2" and 1.234 gives "1.23". getFileSize and getDecimal both use this one instance.
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.##");
	/**
	 * Locale.US makes English day and month names parse whatever the device language is, and Z
	 * reads a numeric offset. timeDistance and time2Format both parse with this shared instance.
	 */
	private static final SimpleDateFormat CREAT_TIME_DATE_FORMAT = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US);
	
	/**
	 * Truncates milliseconds to whole seconds and narrows them to int. The do* request methods use
	 * this value as the request time.
	 */
	public static int getSystemTime() {
		return (int) (System.currentTimeMillis() / 1000);
	}
	
	public static boolean isStringEmpty(String string) {
		// Also treats the four-letter text "null" as empty, so "null" gives true. Whitespace is
		// not trimmed, so " " gives false.
		return TextUtils.isEmpty(string) || "null".equals(string) ? true : false;
	}
	
	// keep local data
	public static String getString4Save(String string) {
		// Maps null, "" and "null" to "", so the stored value is never null.
		return isStringEmpty(string) ? "" : string;
	}
	
	public static String getSDPath(){
		// The trailing "/" lets callers append a file or folder name directly.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}
	
	public static String getTCPath() {
		// Always ends with "/", so names can be appended to it directly.
		return getSDPath() + "TouchChina/";
	}
	
	public static void initTCPath() {
        String path = getTCPath();
        File file = new File(path);
        // The .nomedia marker is only created when the folder itself was missing. If the folder
        // exists but the marker was removed, it is not recreated. Android's media scanner skips
        // folders holding that file.
        if (!file.exists()) {
            file.mkdirs();
            try {
                new File(path + ".nomedia").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}

	public static boolean isFileExist(String fileStr) {
	    File file = new File(fileStr);
	    // Gives false for directories, because isFile is false for them.
	    return file.isFile() && file.exists();
	}
	
	public static boolean isDirExist(String dirStr) {
	    File file = new File(dirStr);
	    // Gives false for regular files.
	    return file.isDirectory() && file.exists();
	}

	public static void mkDir(String dirStr) {
        File file = new File(dirStr);
        // Recursion climbs to the nearest existing ancestor and creates each missing level on the
        // way back down.
        if (!file.isDirectory() || !file.exists()) {
            if (file.getParentFile().exists()) {
                // The app folder from getTCPath ends with "/" while dirStr usually does not, so
                // the slash is added before comparing. A match goes through initTCPath so that the
                // .nomedia marker is made too. This check runs only when the parent already
                // exists.
                if((getTCPath()).equals((dirStr + "/"))){
                    initTCPath();
                }else {
                    file.mkdirs();
                }
            } else {
                // The parent chain is created first, and then the folder itself.
                mkDir(file.getParent());
                file.mkdirs();
            }
        }
	}
	
	public static void mkFile(String fileStr) {
	    File file = new File(fileStr);
	    // Creates any missing parents with mkDir before creating the file. An IOException is
	    // printed, not thrown, so callers can't tell whether the file now exists.
	    if(!file.isFile() || !file.exists()) {
            if(file.getParentFile().exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                mkDir(file.getParentFile().getAbsolutePath());
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * Lines are joined without separators, so "a\nb" becomes "ab". Bytes are decoded with the
	 * platform default charset. The stream is closed only when reading finishes without an
	 * exception.
	 */
	public static String inputStream2String(InputStream inputStream) {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
	}
	
	public static void inputStream2File(InputStream inputStream, String filePath) {
	    int len;
	    // Copies in 8 KB chunks. read returns -1 at end of stream, which ends the loop.
	    byte[] b = new byte[8192];
	    FileOutputStream fileOutputStream = null;
	    try {
            // Any old file is deleted before writing, so shorter content leaves no stale tail.
            // Both streams are closed, so the caller hands over inputStream.
            deleteFile(filePath);
            mkFile(filePath);
            fileOutputStream = new FileOutputStream(filePath);
            while ((len = inputStream.read(b)) != -1) {
                fileOutputStream.write(b, 0, len);
            }
            fileOutputStream.close();
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block still releases both streams when a read or write fails partway and
            // skips the closes above. closeQuietly ignores null.
            closeQuietly(fileOutputStream);
            closeQuietly(inputStream);
        }
	}
	
	public static void cpFile(String fromFile, String toFile) {
	    // The paths are compared as strings. The check matters because inputStream2File deletes
	    // the target before it reads the source, so copying a path onto itself would lose the
	    // file.
	    if(fromFile.equals(toFile)) {
	        return;
	    }
	    InputStream inputStream;
        File fromFileFile = new File(fromFile);
        // A missing source leaves the target untouched. A FileNotFoundException from an unreadable
        // source is only printed.
        if(!fromFileFile.exists()){
            return;
        }
        try {
            inputStream = new FileInputStream(fromFileFile);
            inputStream2File(inputStream, toFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	public static void renameFile(String oldName, String newName) {
		File file = new File(oldName);
		// The boolean from renameTo is not checked, so callers can't tell whether the rename
		// happened.
		if (file.exists()) {
			file.renameTo(new File(newName));
		}
	}
	
	public static void deleteDir(String pathName) {
	    // A null or empty path does nothing.
	    if(!TextUtils.isEmpty(pathName)) {
	        deleteDir(new File(pathName));
	    }
	}
	
	/**
	 * Deletes depth-first, with children removed before their folder, because File.delete only
	 * removes empty directories. When listFiles returns null, for example on an unreadable folder,
	 * the folder delete is still tried and succeeds only if it is empty.
	 */
	public static void deleteDir(File f) {  
        if(f.exists()) {
            if(f.isFile()) {
                f.delete();
            } else if(f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    for (int j = 0; j < files.length; j++) {
                        deleteDir(files[j]);
                    }
                    f.delete();
                }else {
                    f.delete();
                }
            } 
        }
	}   

	public static void deleteFile(String pathName) {  
        // Removes a single file or an empty directory. A missing path or a failed delete is
        // ignored.
        if(!TextUtils.isEmpty(pathName)) {  
            new File(pathName).delete();
        }
	}
	
	public static void bitmap2File(Bitmap bm, String fileName) {
		// A null bitmap writes nothing. Otherwise any old file is deleted and recreated before
		// writing. PNG is lossless, so the quality argument has no effect on the output.
		if (bm != null) {
			FileOutputStream fileOutputStream;
			try {
                deleteFile(fileName);
                mkFile(fileName);
				fileOutputStream = new FileOutputStream(fileName);
				bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream); //100 not compress
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the file is missing. The array is sized from the file length, so the int
	 * cast limits this to files under 2 GB.
	 */
	public static byte[] file2Bytes(String fileName) {
	    byte[] buffer = null;  
	    File file = new File(fileName);  
	    if (file.exists()) {
	        InputStream inputStream;  
	        try {  
	            inputStream = new FileInputStream(file);  
	            buffer = new byte[(int) file.length()];  
	            int offset = 0;  
	            int numRead;  
	            // The loop handles short reads by advancing offset until the array is full. It
	            // also stops at end of file, leaving the remaining bytes zero if the file shrank
	            // meanwhile.
	            while ((offset < buffer.length) && ((numRead = inputStream.read(buffer, offset, buffer.length - offset)) >= 0)) {  
	                offset += numRead;  
	            } 
	            inputStream.close();
	        } catch (FileNotFoundException e) {  
	            e.printStackTrace();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }    
	    }
	    return buffer;
	}
	
	public static String file2String(String fileName) {
	    byte[] bytes = file2Bytes(fileName);
	    if (bytes != null) {
            // Decodes with the platform default charset. A missing file gives null.
            return new String(bytes);
        } else {
            return null;
        }
	}

    /**
     * Entry names are appended straight to targetDir, so targetDir must end with a separator; for
     * example "/sd/out/" plus "img/a.png" gives "/sd/out/img/a.png". Gives true only when every
     * entry was read without an IOException.
     */
    public static boolean unzip(String zipFile, String targetDir) {
        boolean flag = false;
        FileOutputStream fileOutputStream = null;
        ZipInputStream inZip = null;
        try {
            inZip = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry zipEntry;
            String szName = "";
            byte[] buffer = new byte[8192];
            int len;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                // Skips every entry whose path contains "__MACOSX", the resource-fork folders that
                // macOS archivers add.
                if(!szName.contains("__MACOSX")) {
                    if (zipEntry.isDirectory()) {
                        // Directory entry names end with "/", which is dropped before the folder
                        // is created.
                        szName = szName.substring(0, szName.length() - 1);
                        // Entries whose resolved path falls outside targetDir are skipped instead
                        // of being written.
                        if (!isInsideDir(targetDir, new File(targetDir + szName))) {
                            continue;
                        }
                        mkDir(targetDir + szName);
                    } else {
                        File file = new File(targetDir + szName);
                        if (!isInsideDir(targetDir, file)) {
                            continue;
                        }
                        File parentFile = file.getParentFile();
                        if (!parentFile.exists()) {
                            // Parents are created here even when the archive has no separate entry
                            // for the directory.
                            mkDir(parentFile.getAbsolutePath());
                        }
                        file.createNewFile();
                        fileOutputStream = new FileOutputStream(file);
                        // Inside one entry, ZipInputStream.read returns -1 at that entry's end, so
                        // only this file's bytes are copied.
                        while ((len = inZip.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                        fileOutputStream.close();
                    }
                }
            }
            inZip.close();
            flag = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // fileOutputStream holds the last file opened, so the finally block only releases a
            // stream that an exception left open.
            closeQuietly(fileOutputStream);
            closeQuietly(inZip);
        }
        return flag;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. An empty dir is treated as the current
     * directory. For example, base "/sd/out" and an entry "../x" resolve to "/sd/x", which gives
     * false.
     */
    private static boolean isInsideDir(String dir, File file) throws IOException {
        String base = new File(dir.length() == 0 ? "." : dir).getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator is appended before the prefix test, so "/sd/outer" is not taken to lie
        // inside "/sd/out".
        return path.equals(base)
                || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public static void closeQuietly(Closeable closeable) {
        // Null does nothing. An IOException from close is printed, not thrown.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Each file in the list is placed at the archive root under its own name, and directories are
	 * walked recursively. Gives false on an IO error, and any partly written archive stays on
	 * disk.
	 */
	public static boolean zipFiles(File[] resFileList, String targetZipFile) {
	    boolean flag = false;
	    ZipOutputStream zipOutputStream = null;
		try {
			zipOutputStream = new ZipOutputStream(
					new BufferedOutputStream(new FileOutputStream(targetZipFile), 8192));
			for (File resFile : resFileList) {
				zipFile(resFile, zipOutputStream, "");
			}
			zipOutputStream.close();
            flag = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(zipOutputStream);
		}
        return flag;
	}

	@SuppressWarnings("IOResourceOpenedButNotSafelyClosed") 
	private static void zipFile(File resFile, ZipOutputStream zipoutputSteam, String rootpath) 
	        throws FileNotFoundException, IOException{
        // The entry path is built from the parent path, a separator and the name, with no
        // separator at the top level. For example, folder "docs" holding "a.txt" gives
        // "docs/a.txt". Only files call putNextEntry, so empty folders leave no entry.
        rootpath = rootpath + (rootpath.trim().length() == 0 ? "" : File.separator) + resFile.getName();
        BufferedInputStream bufferedInputStream = null;
        try {
            if (resFile.isDirectory()) {
                File[] fileList = resFile.listFiles();
                for (File file : fileList) {
                    zipFile(file, zipoutputSteam, rootpath);
                }
            } else {
                int len;
                byte[] buffer = new byte[8192];
                bufferedInputStream = new BufferedInputStream(new FileInputStream(resFile), 8192);
                zipoutputSteam.putNextEntry(new ZipEntry(rootpath));
                while ((len = bufferedInputStream.read(buffer)) != -1) {
                    zipoutputSteam.write(buffer, 0, len);
                }
                // The stream is closed here on success, and in finally when an exception skips
                // this line.
                bufferedInputStream.close();
                zipoutputSteam.flush();
                zipoutputSteam.closeEntry();
            }
        } finally {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        }
	}
	
	/**
	 * Only resolves the host name through InetAddress; no ICMP echo is sent. Gives the address
	 * text, or null when the name can't be resolved. On Android a lookup that needs the network
	 * must not run on the main thread.
	 */
	public static String ping(String url) {
		String ip = null;
		try {
			InetAddress inetAddress = InetAddress.getByName(url);
			ip = inetAddress.getHostAddress();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		return ip;
	}

	/**
	 * Reads the system properties net.dns1 to net.dns4 through reflection on the hidden
	 * SystemProperties class. Empty values and duplicates are dropped and the remaining values
	 * keep their order. Any reflection failure gives the list gathered so far, which may be empty.
	 */
	public static ArrayList<String> getDNS() {
		ArrayList<String> dnsArrayList = new ArrayList<String>();
		Class<?> SystemProperties;
		try {
			SystemProperties = Class.forName("android.os.SystemProperties");
			Method method = SystemProperties.getMethod("get", new Class[]{String.class});
			String[] dnsStrings = new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
			for (String dnsString : dnsStrings) {
				// get is static, so null is passed as the receiver.
				String value = (String) method.invoke(null, dnsString);
				if (value != null && !"".equals(value) && !dnsArrayList.contains(value))
					dnsArrayList.add(value);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return dnsArrayList;
	}

	/**
	 * GPS wins when both providers are enabled. Gives null when neither is enabled.
	 */
	public static String getBestProvider(LocationManager lm) {
	    String strLocationProvider = null;
        boolean bGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean bNet = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(bGPS) {
            strLocationProvider = LocationManager.GPS_PROVIDER;
        }else if(bNet) {
            strLocationProvider = LocationManager.NETWORK_PROVIDER;
        }
        return strLocationProvider;
	}
	
	/**
	 * Gives the first address that is not loopback, on any interface, in enumeration order. It can
	 * be IPv4 or IPv6. Gives null when there is none, or when enumeration throws SocketException.
	 */
	public static String getLocalIpAddress() { 
        try  { 
        	Enumeration<NetworkInterface> nienum = NetworkInterface.getNetworkInterfaces(); 
        	while (nienum.hasMoreElements()) { 
                NetworkInterface ni = nienum.nextElement(); 
                Enumeration<InetAddress> kenum = ni.getInetAddresses(); 
                while (kenum.hasMoreElements()) { 
                	InetAddress inetAddress = kenum.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString(); 
                    } 
                } 
            } 
        } catch (SocketException e){ 
            e.printStackTrace(); 
        }
        return null; 
	} 
	
	public static byte[] bitmap2Bytes(Bitmap bm) {
		Bitmap mBitmap;
		// Pictures with more than 10000 pixels are squashed to exactly 100x100, ignoring the
		// aspect ratio. For example, 200x50 (10000 pixels) is kept, while 200x60 (12000 pixels)
		// becomes 100x100.
		if(bm.getWidth() * bm.getHeight() > 10000) {
			mBitmap = Bitmap.createScaledBitmap(bm, 100, 100, true);
		}else {
			mBitmap = bm;
		}
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    return baos.toByteArray();
	}
	
	public static Bitmap takeViewShot(View v) {
        Bitmap b = null;
	    // A zero measured size means the view was never laid out. It is then measured with
	    // UNSPECIFIED so it takes the size it wants, laid out at the origin, and captured through
	    // its drawing cache.
	    if (v.getMeasuredWidth() == 0 || v.getMeasuredHeight() == 0) {
	        v.measure(
	            View.MeasureSpec.makeMeasureSpec(0, 
	                View.MeasureSpec.UNSPECIFIED),
	            View.MeasureSpec.makeMeasureSpec(0, 
	                View.MeasureSpec.UNSPECIFIED));

	        v.layout(0, 0,
	            v.getMeasuredWidth(),
	            v.getMeasuredHeight());
	        v.buildDrawingCache();
	        Bitmap cacheBitmap = v.getDrawingCache();
	        if (cacheBitmap == null) {
	            // The cache can be null, for example when the view wants no size, and the method
	            // then gives null.
	            return null;
	        }
	        // The cache bitmap is copied because destroyDrawingCache on the next line releases it.
	        b = Bitmap.createBitmap(cacheBitmap);
	        v.destroyDrawingCache();
	    } else {
	        // A view that is already laid out is drawn at its current width and height into a new
	        // ARGB bitmap.
	        b = Bitmap.createBitmap(v.getWidth(),
	                v.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas c = new Canvas(b);
	        v.draw(c);
	    }
	    return b;
	}

	/**
	 * Stacks first above second at the narrower of the two widths. The wider picture is scaled
	 * down to match, keeping its aspect ratio. For example, with first 200 wide and second 100
	 * wide, first is scaled by 0.5. When one argument is null the other is given back as the same
	 * object, and two nulls give null.
	 */
	public static Bitmap add2Bitmap(Bitmap first, Bitmap second) {
		Bitmap result;
		if (first != null && second != null) {
			int width = Math.min(first.getWidth(), second.getWidth());
			int height;
			if (first.getWidth() != width) {
				float scale = (float) second.getWidth() / (float) first.getWidth();
				first = scale2Small(first, scale);
			} else if (second.getWidth() != width) {
				float scale = (float) first.getWidth() / (float) second.getWidth();
				second = scale2Small(second, scale);
			}
			// The height is taken after scaling, so the canvas fits both pictures exactly.
			height = first.getHeight() + second.getHeight();
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(first, 0, 0, null);
			canvas.drawBitmap(second, 0, first.getHeight(), null);
		} else if (first != null) {
			result = first;
		} else if (second != null) {
			result = second;
		} else {
			result = null;
		}
		return result;
	}
	
	private static Bitmap scale2Small(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		// Only factors strictly between 0 and 1 scale; any other factor makes a copy at the same
		// size. The source bitmap is not recycled.
		if(0 < scale && scale < 1){
			matrix.postScale(scale, scale);
		} else {
		   matrix.postScale(1, 1); 
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	/**
	 * Uses binary units: 1536 gives "1.5KB" and 1048576 gives "1MB". A negative size, or a size of
	 * 1 GiB or more, gives "".
	 */
	public static String getFileSize(long size) {
		String FileSize = "";
		if (size >= 0) {
			if (size < 1024) {  
				FileSize = size + "B";  
			} else if (size < 1048576) {  
				FileSize = DECIMAL_FORMAT.format(size * 1.0 / 1024) + "KB";  
			} else if (size < 1073741824) {  
				FileSize = DECIMAL_FORMAT.format(size * 1.0 / 1024 / 1024) + "MB";  
			}
		}
		return FileSize;
	}
	
	public static String getDecimal(double d) {
		return DECIMAL_FORMAT.format(d);
	}
	
	/**
	 * Uses the change of base rule, so log2(8) is 3. Zero gives negative infinity and a negative
	 * input gives NaN.
	 */
	public static double log2(double n){  
        return Math.log(n) / Math.log(2);  
    }  
    
    private static double rad(double d){
        return d * Math.PI / 180.0;
    }
    
    // equirectangular approximation, result in meters
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
	     double radLat1 = rad(lat1);
	     double radLat2 = rad(lat2);
	     double a = radLat1 - radLat2;
	     double b = rad(lng1) - rad(lng2);
	     // x is the longitude difference scaled by the mean cosine of the two latitudes. The
	     // result is the Pythagorean length of the two legs times an Earth radius of 6371229 m.
	     // For example, points one degree of latitude apart give about 111.2 km. The error grows
	     // with distance.
	     double x = 0.5 * b * (Math.cos(radLat1) + Math.cos(radLat2));
	     return 6371229d * Math.sqrt(Math.pow(a, 2) + Math.pow(x, 2));
	}
	
	// coordinates given in degrees * 1E6
	public static double getDistance(int lat1, int lng1, int lat2, int lng2) {
	     // Dividing by the double 1E6 keeps the fraction, so 39900000 becomes 39.9 degrees. The
	     // formula then matches the double overload.
	     double radLat1 = rad(lat1 / 1E6);
	     double radLng1 = rad(lng1 / 1E6);
	     double radLat2 = rad(lat2 / 1E6);
	     double radLng2 = rad(lng2 / 1E6);
	     double a = radLat1 - radLat2;
	     double b = radLng1 - radLng2;
	     double x = 0.5 * b * (Math.cos(radLat1) + Math.cos(radLat2));
	     return 6371229d * Math.sqrt(Math.pow(a, 2) + Math.pow(x, 2));
	}
	
	public static String getDistance(double distance) {
        String distanceStr = "";
        // Values of -0.5 or less give "". Above 1000 m, whole kilometres with no space are shown;
        // otherwise whole metres with a space. For example, 1000 gives "1000 m" and 1499 gives
        // "1km". Rounding follows the DecimalFormat default, HALF_EVEN.
        if (distance > -0.5) {
            DecimalFormat df = new DecimalFormat("0");
            if (distance > 1000) {
                distanceStr = df.format(distance / 1000) + "km";
            } else {
                distanceStr = df.format(distance) + " m";
            }
        }
       return distanceStr;
	}
	
	public static boolean isDeviceNoSpaceException(IOException ioe) {
		// Only an exact match of the message text counts. Any other wording, or a null message,
		// gives false.
		return "No space left on device".equals(ioe.getMessage());
	}
	
	public static void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
        // A view with no layout params is measured as if it filled the width and wrapped its
        // content.
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A parent spec of 0 is UNSPECIFIED with size 0. A fixed child width therefore becomes
        // EXACTLY that width, while match or wrap widths become unspecified.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A positive fixed height is measured exactly. Wrap or match heights, which are negative
        // constants, are measured unspecified, so the view takes its natural height.
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
	}

    /**
     * Gives the name of a file in the backup folder that already starts with the prefix. Otherwise
     * it copies the first asset at the asset root with that prefix into the folder and gives its
     * name, or gives null when no asset matches. The backup path is joined directly to the name,
     * so it must end with a separator.
     */
    public static String initDefaultList(AssetManager assetManager, String startWithPrefix, String tcPoiMultiSdcardBackupPath) {
        String poiMultiList = TCUtil.getFileNameStartWithPrefixExist(tcPoiMultiSdcardBackupPath, startWithPrefix);
        if(poiMultiList == null){
            InputStream inputStream;
            try {
                String[] assets = assetManager.list("");
                for(int i = 0; i < assets.length; i++) {
                    if(assets[i].startsWith(startWithPrefix)) {
                        TCUtil.mkDir(tcPoiMultiSdcardBackupPath);
                        inputStream = assetManager.open(assets[i]);
                        poiMultiList = assets[i];
                        TCUtil.inputStream2File(inputStream, tcPoiMultiSdcardBackupPath + poiMultiList);
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return poiMultiList;
    }

    /**
     * Extracts a zip from the assets into tosdcardPath on a worker thread. Unlike unzip, a "/" is
     * inserted between the folder and each entry name. The listener gets true only when every
     * entry was read without an IOException.
     */
    public static void unzipAssertZip2sdcard(final AssetManager assetManager, final String unzipName,
            final String tosdcardPath, final TCStatusListener tcStatusListener) {

        new AsyncTask<Void, Void, Void>() {
            // The streams are fields so that the finally block can close whatever doInBackground
            // left open.
            InputStream inputStream;
            FileOutputStream fileOutputStream;
            // Written on the worker thread and read in onPostExecute, which AsyncTask runs on the
            // UI thread after doInBackground returns.
            boolean status = false;

            @Override
            protected Void doInBackground(Void... params) {
                ZipInputStream inZip = null;
                try {
                    inputStream = assetManager.open(unzipName);
                    inZip = new ZipInputStream(inputStream);
                    ZipEntry zipEntry;
                    String szName = "";
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((zipEntry = inZip.getNextEntry()) != null) {
                        szName = zipEntry.getName();
                        if(!szName.contains("__MACOSX")) {
                            if (zipEntry.isDirectory()) {
                                szName = szName.substring(0, szName.length() - 1);
                                // Entries whose resolved path falls outside tosdcardPath are
                                // skipped.
                                if (!isInsideDir(tosdcardPath, new File(tosdcardPath + "/" + szName))) {
                                    continue;
                                }
                                mkDir(tosdcardPath + "/" + szName);
                            } else {
                                File file = new File(tosdcardPath + "/" + szName);
                                if (!isInsideDir(tosdcardPath, file)) {
                                    continue;
                                }
                                File parentFile = file.getParentFile();
                                if (!parentFile.exists()) {
                                    mkDir(parentFile.getAbsolutePath());
                                }
                                file.createNewFile();
                                fileOutputStream = new FileOutputStream(file);
                                while ((len = inZip.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, len);
                                }
                                fileOutputStream.close();
                            }
                        }
                    }
                    inZip.close();
                    inputStream.close();
                    status = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(fileOutputStream);
                    closeQuietly(inZip);
                    closeQuietly(inputStream);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (tcStatusListener != null) {
                    // The second argument is always null here.
                    tcStatusListener.onTCStatus(status, null);
                }
            }
            
        }.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * AssetManager.list gives an empty array for a file, so that case is copied and anything else
     * is walked as a folder. The target is toFilePath plus the asset path; for example,
     * "www/index.html" goes to toFilePath + "www/index.html", so toFilePath must end with a
     * separator. An IOException, such as from opening an empty asset folder, is printed and stops
     * only that branch.
     */
    public static void cpAssetsFolder2Sdcard(AssetManager assetManager, String fromFilePath, String toFilePath) {
        try {
            String[] assets = assetManager.list(fromFilePath);
            if (assets.length == 0) {
                File toFile = new File(toFilePath + fromFilePath);
                if (!toFile.exists()) {
                    toFile.getParentFile().mkdirs();
                }
                inputStream2File(assetManager.open(fromFilePath), toFilePath + fromFilePath);
            } else {
                for (int i = 0; i < assets.length; ++i) {
                    cpAssetsFolder2Sdcard(assetManager, fromFilePath + "/" + assets[i], toFilePath);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Decodes pic, downsampled by powers of two until its width or height fits the given size,
     * and rotated by its EXIF orientation. A zero size decodes the full picture.
     * @param pic
     * @param mScreenWidth
     * @param mScreenHeight
     * @return
     */
    public static Bitmap getBitmap(String pic, int mScreenWidth, int mScreenHeight) {
        Bitmap mBitmap;
        // The full-size path does no sampling and no EXIF rotation. It gives null when memory runs
        // out.
        if(mScreenWidth == 0 || mScreenHeight == 0) {
            try {
                mBitmap = BitmapFactory.decodeFile(pic);
            } catch (OutOfMemoryError e){
                System.gc();
                System.runFinalization();
                e.printStackTrace();
                return null;
            }
        } else { 
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pic, options);
            int i = 0;
            while (true) {
                // Stops at the first shift where either side fits, not both. For example,
                // 4000x3000 against 850x650 tries 2000x1500, then 1000x750, then 500x375, so i is
                // 3 and the sample size is 8. If the bounds could not be read, outWidth is -1 and
                // i stays 0.
                if ((options.outWidth >> i <= mScreenWidth) || (options.outHeight >> i <= mScreenHeight)) {
                    break;
                }
                i++;
            }
            options.inSampleSize = (int) Math.pow(2.0D, i);
            options.inJustDecodeBounds = false;
            options.inInputShareable = true;
            // These two flags only have an effect on older Android releases.
            options.inPurgeable = true;
            Bitmap tempBitmap = BitmapFactory.decodeFile(pic, options);
            if (tempBitmap == null) {
                return null;
            } else {
                // Rotation is applied after sampling, so the matrix works on the smaller picture.
                mBitmap = Bitmap.createBitmap(
                        tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), getRotateMatrix(pic), true);
            }
        }
        return mBitmap;
    }
    
    public static void compressPic2NetSize(String pic) {
        Bitmap mBitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pic, options);
        // A landscape picture is fitted to 850x650 and any other to 650x850. Because getBitmap
        // stops once either side fits, the result can be smaller than that box.
        if (options.outWidth > options.outHeight) {
            mBitmap = getBitmap(pic, 850, 650);
        } else {
            mBitmap = getBitmap(pic, 650, 850);
        }
        if(mBitmap != null) {
            // The original file is deleted before the new one is written, so a failed write leaves
            // no file at this path.
            deleteFile(pic);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(pic);
                // The extension picks the format, and only ".png" or ".PNG" keep PNG; everything
                // else is written as JPEG. The rotation from getBitmap is now part of the pixels.
                if (pic.endsWith(".png") || pic.endsWith(".PNG")) {
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                } else {
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(fileOutputStream);
            }
            mBitmap.recycle();
        }
    }
    
    /**
     * get rotate matrix
     * @param pic
     * @return
     */
    public static Matrix getRotateMatrix(String pic) {
        // EXIF orientation values 3, 6 and 8 map to 180, 90 and 270 degree turns. The mirrored
        // values, a missing tag and any other text give no rotation.
        Matrix mMatrix = new Matrix();
        String orientation = getPicOrientation(pic);
        if("3".equals(orientation)) {
            mMatrix.setRotate(180.0F);
        } else if("6".equals(orientation)) {
            mMatrix.setRotate(90.0F);
        } else if("8".equals(orientation)) {
            mMatrix.setRotate(270.0F);
        } else {
            mMatrix.setRotate(0.0F);
        }
        return mMatrix;
    }
    
    private static String getPicOrientation(String pic) {
        String orientation;
        try {
            // getAttribute gives null when the tag is absent, and getRotateMatrix treats null like
            // no rotation.
            orientation = new ExifInterface(pic).getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
            orientation = "1";
            e.printStackTrace();
        }
        return orientation;
    }
    
    public static Bitmap getThumbnail(String pic, int width, int height) {
        // Decodes at full size with no sampling or rotation; running out of memory gives null
        // here. extractThumbnail then scales and centre-crops to exactly width by height.
        Bitmap bitmap = getBitmap(pic, 0, 0);
        Bitmap thumb;
        if(bitmap != null) {
            thumb = ThumbnailUtils.extractThumbnail(bitmap, width, height);
            bitmap.recycle();
        } else {
            thumb = null;
        }
        return thumb;
    }
    
    public static String firstLetter2LowerCase(String str) {
        // Only the first character changes. An empty string throws from charAt(0), so callers must
        // pass at least one character.
        if (!Character.isLowerCase(str.charAt(0))) {
            return (new StringBuilder()).append(Character.toLowerCase(str.charAt(0))).append(str.substring(1)).toString();
        } else {
            return str;
        }
    }

    public static String firstLetter2UpperCase(String str) {
        // Same rule as firstLetter2LowerCase, but uppercasing. An empty string throws.
        if (!Character.isUpperCase(str.charAt(0))) {
            return (new StringBuilder()).append(Character.toUpperCase(str.charAt(0))).append(str.substring(1)).toString();
        } else {
            return str;
        }
    }

    public static int poiType2PoiTypeId(String poiType) {
        // Matching ignores case, and "rest" is accepted as a second name for 2. Unknown names and
        // null give 0. For example, "REST" gives 2, and poiTypeId2PoiType(2) gives "Restaurant".
        if ("site".equalsIgnoreCase(poiType)) {
            return 1;
        } else if ("restaurant".equalsIgnoreCase(poiType)
                || "rest".equalsIgnoreCase(poiType)) {
            return 2;
        } else if ("hotel".equalsIgnoreCase(poiType)) {
            return 3;
        } else if ("shopping".equalsIgnoreCase(poiType)) {
            return 4;
        } else if ("fun".equalsIgnoreCase(poiType)) {
            return 5;
        } else if ("mallshop".equalsIgnoreCase(poiType)) {
            return 6;
        } else if ("spot".equalsIgnoreCase(poiType)) {
            return 7;
        } else if ("area".equalsIgnoreCase(poiType)) {
            return 8;
        }
        return 0;
    }

    public static String poiTypeId2PoiType(int poiTypeId) {
        // Ids outside 1 to 8 give null. The names come back capitalised, not in the lowercase
        // forms poiType2PoiTypeId accepts.
        switch (poiTypeId) {
        case 1:
            return "Site";

        case 2:
            return "Restaurant";

        case 3:
            return "Hotel";

        case 4:
            return "Shopping";

        case 5:
            return "Fun";

        case 6:
            return "Mallshop";

        case 7:
            return "Spot";

        case 8:
            return "Area";
        }
        return null;
    }
    
    public static String doTCOtherUserLogin(String urlOther,String type, String openId,
                                             String accessToken,String openKey) {
        // appName comes from TCApplication.appCode, and the time and signature are added only
        // after every field is in the map.
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("type", type);
        postParams.put("uid", openId);
        postParams.put("access_token", accessToken);
        postParams.put("tencent_openid", openKey);
        postParams.put("appName", TCApplication.appCode);
        TCNetUtil.addMd5AndTime(TCUtil.getSystemTime(), postParams);
        return TCNetUtil.httpPost2String(urlOther, postParams ,false);
    }
    
    /**
     * Posts a comment in one of two forms. Without a picture, it sends the plain values with time
     * and signature added. With a picture, it builds a multipart form, listed below. Optional
     * fields go in only when non-empty, and the two branches repeat the same conditions, so a new
     * field has to be added to both. An UnsupportedEncodingException in the multipart branch gives
     * null.
     */
    public static String doTCComment(String urlComment, String TCToken, int pointTypeId, int pointId, 
            int mark, String content, String pathName, String isTransmit, String comSinaAccessToken, 
            String comTencentAccessToken, String comTencentOpenid, float comLa, float comLo,String comExtra, String comTencentRepost, String comSinaRepost, int commentType,String deviceToken) {
        String response = null;
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("oauth_token", TCToken);
        postParams.put("appname", TCApplication.appCode);
        postParams.put("pointtype", pointTypeId);
        postParams.put("pointid", pointId);
        postParams.put("mark", mark);
        postParams.put("content", content);
        postParams.put("comment_type", commentType);
        
        if (!TextUtils.isEmpty(isTransmit)) {
            postParams.put("transmit", isTransmit);
        }
        
        if (!TextUtils.isEmpty(comSinaAccessToken)) {
            postParams.put("sina_access_token", comSinaAccessToken);
        }
        
        if (!TextUtils.isEmpty(comTencentAccessToken)) {
            postParams.put("tencent_access_token", comTencentAccessToken);
        }
        
        if(!TextUtils.isEmpty(comTencentOpenid)) {
            postParams.put("tencent_openid", comTencentOpenid);
        }
        
        // 2.1474836E09F marks an unset coordinate
        if (comLa != 2.1474836E09F) {
            postParams.put("la", comLa);
        }
        
        if (comLo != 2.1474836E09F) {
            postParams.put("lo", comLo);
        }
        
        if(!TextUtils.isEmpty(comExtra)){
            postParams.put("extra", comExtra);
        }
        
        if(!TextUtils.isEmpty(comTencentRepost)){
            postParams.put("tencent_repost", comTencentRepost);
        }
        
        if(!TextUtils.isEmpty(comSinaRepost)){
            postParams.put("sina_repost", comSinaRepost);
        }
        
        if(!TextUtils.isEmpty(deviceToken)){
            postParams.put("devicetoken", deviceToken);
        }
        
        if(TextUtils.isEmpty(pathName)) {
            TCNetUtil.addMd5AndTime(TCUtil.getSystemTime(), postParams);
            response = TCNetUtil.httpPost2String(urlComment, postParams ,false);
        } else {
            try {
                int t = TCUtil.getSystemTime();
                // The signature is computed while the map still holds plain values. It must come
                // before clear, because afterwards the values are StringBody parts.
                String m = TCNetUtil.getMd5(String.valueOf(t), postParams);
                postParams.clear();
                postParams.put("oauth_token", new StringBody(TCToken));
                postParams.put("appname", new StringBody(TCApplication.appCode));
                postParams.put("pointtype", new StringBody(String.valueOf(pointTypeId)));
                postParams.put("pointid", new StringBody(String.valueOf(pointId)));
                postParams.put("mark", new StringBody(String.valueOf(mark)));
                // Free-text fields are sent as UTF-8. The other fields use the StringBody default.
                postParams.put("content", new StringBody(content, Charset.forName("UTF-8")));
                postParams.put("comment_type", new StringBody(String.valueOf(commentType)));
                
                if(!TextUtils.isEmpty(isTransmit)) {
                    postParams.put("transmit", new StringBody(isTransmit));
                }
                
                if(!TextUtils.isEmpty(comSinaAccessToken)) {
                    postParams.put("sina_access_token", new StringBody(comSinaAccessToken));
                }
                
                if (!TextUtils.isEmpty(comTencentAccessToken)){
                    postParams.put("tencent_access_token", new StringBody(comTencentAccessToken));
                }
                
                if(!TextUtils.isEmpty(comTencentOpenid)) {
                    postParams.put("tencent_openid", new StringBody(comTencentOpenid));
                }
                
                if (comLa != 2.1474836E09F) {
                    postParams.put("la", new StringBody(String.valueOf(comLa)));
                }
                
                if (comLo != 2.1474836E09F) {
                    postParams.put("lo", new StringBody(String.valueOf(comLo)));
                }
                
                if(!TextUtils.isEmpty(comExtra)){
                    postParams.put("extra", new StringBody(comExtra, Charset.forName("UTF-8")));
                }
                
                if(!TextUtils.isEmpty(comTencentRepost)){
                    postParams.put("tencent_repost", new StringBody(comTencentRepost, Charset.forName("UTF-8")));
                }
                
                if(!TextUtils.isEmpty(comSinaRepost)){
                    postParams.put("sina_repost", new StringBody(comSinaRepost, Charset.forName("UTF-8")));
                }
                
                if(!TextUtils.isEmpty(deviceToken)){
                    postParams.put("devicetoken", new StringBody(deviceToken, Charset.forName("UTF-8")));
                }
                
                // The time and signature from before the rebuild go in as parts, so they match the
                // values that were signed.
                postParams.put("t", new StringBody(String.valueOf(t)));
                postParams.put("m", new StringBody(m));
                // The picture path is wrapped as a file part; the file is read when the request is
                // sent.
                postParams.put("pic", new FileBody(new File(pathName)));
                response = TCNetUtil.httpPost2String(urlComment, postParams, true);
            } catch (UnsupportedEncodingException e1) {  
               e1.printStackTrace();
            }
        }
        return response;
    }
    
    /**
     * Posts a reply with its parent comment id in "pid", signed with the current time like the
     * other requests.
     */
    public static String doTCReplay(String urlReplay, String TCToken, String commentId, String content) {
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("oauth_token", TCToken);
        postParams.put("appname", TCApplication.appCode);
        postParams.put("pid", commentId);
        postParams.put("content", content);
        TCNetUtil.addMd5AndTime(TCUtil.getSystemTime(), postParams);
        return TCNetUtil.httpPost2String(urlReplay, postParams ,false);
    }
    
    /**
     * Posts a like for one comment id, signed with the current time.
     */
    public static String doTCLike(String urlLike, String TCToken, String commentId) {
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("oauth_token", TCToken);
        postParams.put("appname", TCApplication.appCode);
        postParams.put("commentid", commentId);
        TCNetUtil.addMd5AndTime(TCUtil.getSystemTime(), postParams);
        return TCNetUtil.httpPost2String(urlLike, postParams ,false);
    }
    
    public static String localFile2WebView(String URL_LOCAL) {
        return "file:///" + URL_LOCAL;
    }
    
    public static String assetsFile2WebView(String URL_ASSETS) {
        // The android_asset prefix makes a WebView load the page from the app's assets.
        return "file:///android_asset/" + URL_ASSETS;
    }
    
    public boolean emailAvailable(String emailString) {
    	boolean isAvail = false;
        if(emailString.length() > 0) {
        	isAvail = emailString.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        }
        return isAvail;
    }
    
    /**
     * Whether an active network is available.
     * @param context
     * @return
     */
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Checks isAvailable rather than isConnected, and gives false when there is no active
        // network.
        return networkInfo != null && networkInfo.isAvailable();
    }
    
    // "Mon Feb 18 15:47:28 +0800 2013"
    private static int timeDistance(String createAt) {
        Date date;
        int distance = 0;
        try {
            // Gives the seconds from the parsed time until now. A parse failure gives 0, and a
            // time in the future gives a negative number.
            date = CREAT_TIME_DATE_FORMAT.parse(createAt);
            distance = (int) ((System.currentTimeMillis() - date.getTime()) / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return distance;
    }
    
    public static String timeMillis2autoUnit(Context context, String createAt) {
        String timeStr; 
        int distance = timeDistance(createAt);
        // Months are 30 days (2592000 s) and years are twelve of those. For example, 90000 s is 25
        // hours, so it falls to days and shows 1. From 28 to 29 days, weeks reach 4 but months are
        // still 0, so the month format shows 0.
        if (distance < 60) { 
            timeStr = context.getString(R.string.tc_second_format, distance);
        } else if (distance / 60 < 60) { 
            timeStr = context.getString(R.string.tc_minute_format, distance / 60);
        } else if (distance / 3600 < 24) {
            timeStr = context.getString(R.string.tc_hour_format, distance / 3600);
        } else if (distance / 86400 < 7) {
            timeStr =  context.getString(R.string.tc_day_format, distance / 86400);
        } else if (distance / 604800 < 4) {
            timeStr = context.getString(R.string.tc_week_format, distance / 604800);
        } else if (distance / 2592000 < 12) {
            timeStr = context.getString(R.string.tc_month_format, distance / 2592000);
        } else {
            timeStr = context.getString(R.string.tc_year_format, distance / 2592000 / 12);
        }
        return timeStr;
    }
    
    public static String time2Format(String createAt, String simpleDateFormat) {
        String dataFormat = null;
        try {
            Date date = CREAT_TIME_DATE_FORMAT.parse(createAt);
            // The output pattern uses the default locale, while parsing uses US. A parse failure
            // gives null.
            SimpleDateFormat df = new SimpleDateFormat(simpleDateFormat);
            dataFormat = df.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dataFormat;
    }
    
    public static boolean isViewDisplay(int height, View view) {
        int[] locations = new int[2];
        view.getLocationOnScreen(locations);
        // Only the top edge is tested. The view counts as shown while its top lies between -20 and
        // height, both exclusive. For example, a top of -15 counts and a top of -20 does not.
        if(locations[1] + 20 > 0 && locations[1] < height)
            return true;
        return false;
    }
    
    // 777.0 marks an unknown coordinate
    public static boolean isLocationValiable(double la, double lo) {
        // Gives false when either coordinate holds the marker.
        if(la != 777.0 && lo != 777.0) {
            return true;
        } else {
            return false;
        }
    }
    
    public static String getAssetSdcardHtmlPath(AssetManager assetManager, String tcPathPre, String assetSdcardPath) {
        String directoryPath = null;
        // A copy under tcPathPre wins over the asset. tcPathPre is joined directly to the name, so
        // it must end with a separator.
        if (isFileExist(tcPathPre + assetSdcardPath)) {
            directoryPath = localFile2WebView(tcPathPre + assetSdcardPath);
        } else {
            try {
                // The asset's existence is checked by opening and closing it. Gives null when
                // neither copy exists.
                InputStream inputStream = assetManager.open(assetSdcardPath);
                if (inputStream != null) {
                    inputStream.close();
                    directoryPath = assetsFile2WebView(assetSdcardPath);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directoryPath;
    }
    
    /**
     * Same lookup order as getAssetSdcardHtmlPath, but it gives an open stream, which the caller
     * must close. Gives null when neither copy opens.
     */
    public static InputStream getAssetSdcardInputStream(AssetManager assetManager, String tcPathPre, String assetSdcardPath) {
        InputStream inputStream = null;
        if (isFileExist(tcPathPre + assetSdcardPath)) {
            try {
                inputStream = new FileInputStream(tcPathPre + assetSdcardPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                inputStream = assetManager.open(assetSdcardPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return inputStream;
    }
    
    /*
     * method: SystemProperties get
     */
    public static String SystemPropertiesGet(String key) {
        String value = null;
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get", new Class<?>[]{ String.class });
            // The receiver is ignored for a static method. Any failure gives null.
            value = (String) (getMethod.invoke(classType, new Object[]{ key }));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    
    /**
     * Only the prefix is tested, and the first match in the order that File.list gives is
     * returned. A missing path gives null.
     */
    public static String getFileNameStartWithPrefixExist(String path,String startsWithPrefixAndSubfix) {
        File rootPathD = new File(path);
        if (rootPathD.exists()) {
            String[] listRootFiles = rootPathD.list();
            for (String fileName : listRootFiles) {
                if (fileName.startsWith(startsWithPrefixAndSubfix)) {
                    return fileName;
                }
            }
        }
        return null;
    }
    
    public static void lightScreenAndUnlock(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);  
        // Disabling the keyguard through this lock needs the DISABLE_KEYGUARD permission.
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");  
        kl.disableKeyguard();  
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        @SuppressWarnings("deprecation") 
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. Releasing it at once
        // leaves the screen to its normal timeout.
        wl.acquire();
        wl.release(); 

    }
    
    @Deprecated
    public static int dp2px(Context context, double input) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for positive input. For example,
        // 11 dp at density 1.5 gives 16.5 + 0.5, which is 17.
        return (int) (input * density + 0.5);
    }
    
    @Deprecated
    public static float px2dp(Context context, int input) {
        float density = context.getResources().getDisplayMetrics().density;
        // Float division, so the fraction is kept. For example, 15 px at density 2 gives 7.5.
        return input / density;
    }
    
    public static boolean containsChinese(String str, boolean isContainSymbol) {
        boolean isChinese = false;
        // Gives true at the first matching character, and false for an empty string.
        // isContainSymbol picks the block test, which also counts punctuation, over the numeric
        // range test.
        for(int idx = 0; idx < str.length(); ++ idx) {
            isChinese |= isContainSymbol ? TCUtil.isChinese(str.charAt(idx)) : TCUtil.isChineseChar(str.charAt(idx));
            if(isChinese) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isAllChinese(String str, boolean isContainSymbol) {
        boolean isChinese = true;
        // Gives false at the first character that doesn't match. An empty string gives true.
        for(int idx = 0; idx < str.length(); ++ idx) {
            isChinese &= isContainSymbol ? TCUtil.isChinese(str.charAt(idx)) : TCUtil.isChineseChar(str.charAt(idx));
            if(!isChinese) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean isChineseChar(char c) {
        // An inclusive range test on one UTF-16 code unit. Characters outside the Basic
        // Multilingual Plane arrive as surrogates and always fail.
        return 19968 <= c && c <= 40891;
    }
    
    private static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        // Besides the ideograph blocks, the general punctuation, CJK symbols and
        // halfwidth/fullwidth blocks are accepted. So an em dash or a fullwidth comma also counts.
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
    
    public static boolean isKitkatOrHigher() {
        // KITKAT is API level 19.
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }
    
    public static String getHttpUrl(String url) {
        return url.startsWith("https://") ? url.replace("https://", "http://") : url;
    }
    
    public static boolean isPhoneNumberAvailable(String phoneNumber) {
        // The whole string must match: an optional leading 0, then eleven digits whose first few
        // must be one of the listed prefixes.
        return Pattern.matches("^0?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$", phoneNumber);
    }

    //获取文件夹的大小
    public static long getDirSize(File dir) {
        // Sums the file lengths under dir recursively; folders themselves add nothing. A missing
        // path prints a message and gives 0.
        long size = 0;
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (File file : files) {
                    size += getDirSize(file);
                }
            } else {
                size = dir.length();
            }
        } else {
            System.out.println("文件夹不存在，请检查路径是否正确！");
        }
        return size;
    }

}
