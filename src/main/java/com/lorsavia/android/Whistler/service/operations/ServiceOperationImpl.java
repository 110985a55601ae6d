package com.lorsavia.android.Whistler.service.operations;

import android.content.Context;
import android.net.Uri;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.EncryptionHelper;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.LorsaviaServiceHandler;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StackTracePrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Operation of Lorsavia service. All platform specific Lorsavia operation
 * should be derived from this base class
 * 
 * 
 */
public abstract class ServiceOperationImpl implements ServiceOperation, Runnable {

    private static final String TAG = "ServiceOperationImpl";

    static private Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * The decoder is shared by every instance and keeps state between calls, so every decode must
     * hold its lock, as readFile does.
     */
    static private CharsetDecoder decoder = utf8Charset.newDecoder();

    /*
     * <code>cacheData</code> : indicates if downloaded data should be cached or
     * not
     */
    boolean cacheData = true;

    /*
     * <code>readFromCache</code> : indicates if data should be read from cache
     * or not
     */
    boolean readFromCache = true;

    /*
     * <code>returnData</code> : indicates if data should be returned to the
     * handler or not
     */
    boolean returnData = true;

    /*
     * <code>updateInBackground</code> : indicates if only cached data should be
     * updated or not
     */
    boolean updateInBackground = false;

    /*
     * <code>paused</code> : flag to indicate if the operation is paused or not
     */
    boolean paused = false;

    /*
     * <code>cancelled</code> : flag to indicate if the operation is cancelled
     * or not
     */
    protected boolean cancelled = false;

    /*
     * <code>lorsaviaService</code> : reference to lorsavia service object
     */
    protected LorsaviaService lorsaviaService;

    /*
     * <code>handler</code> : reference to lorsavia service handler object
     */
    protected LorsaviaServiceHandler handler;

    /**
     * <code>thread</code> : reference to executing thread
     */
    protected Thread thread;

    /**
     * <code>url</code> : url of the Lorsavia service
     */
    protected String url;

    /*
     * <code>cacheFile</code> : name of cache file if <code>cacheData</code> is
     * <code>true></code>
     */
    protected String cacheFile;
    
    /*
     * <code>runAsPost</code> : should be set to true to run the request as HTTP POST
     */
    protected boolean runAsPost;

    /**
     * <code>paramMap</code> : map of extra query parameters for the operation
     */
    private Map<String, String> paramMap;

    private DefaultHttpClient httpClient;

    private Object requester;

    /**
     * No constructor sets httpClient. setHttpClient must be called before getInputStream, which
     * calls httpClient.execute.
     */
    public ServiceOperationImpl(LorsaviaService lorsaviaService) {
        this.lorsaviaService = lorsaviaService;
    }

    public ServiceOperationImpl(LorsaviaService lorsaviaService, LorsaviaServiceHandler handler) {
        this.lorsaviaService = lorsaviaService;
        this.handler = handler;
    }

    public ServiceOperationImpl(LorsaviaService lorsaviaService, String url,
            LorsaviaServiceHandler handler) {
        this.url = url;
        this.lorsaviaService = lorsaviaService;
        this.handler = handler;
    }

    public ServiceOperationImpl(LorsaviaService lorsaviaService, String url, String cacheFile,
            LorsaviaServiceHandler handler) {
        this.url = url;
        this.lorsaviaService = lorsaviaService;
        this.cacheFile = cacheFile;
        this.handler = handler;
    }

    /**
     * Starts the execution of an operation
     */
    public void startOperation() {
        // Each call starts a new thread running this operation's run method. getThread returns the
        // most recent one.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Cancel the operation If the <code>updateInBackground</code> flag is set
     * for this operation, then the operation cannot be stopped. ATTENTION: This
     * will also nullify the <code>handler</code> so the caller won't get any
     * further callbacks.
     */
    public boolean stopOperation() {
        // Background updates keep running. The caller is still detached below, so it gets no
        // callbacks either way.
        if (!updateInBackground) {
            cancelled = true;
        }
        returnData = false;
        handler = null;

        // True only when the operation was actually marked cancelled.
        return updateInBackground ? false : true;
    }

    /**
     * Performs the HTTP GET request on the specified URL, or the HTTP POST
     * request if <code>runAsPost</code> is set
     * 
     * @param urlStr the URL to make the HTTP GET request
     * @return the InputStream of the HTTP response
     */
    protected InputStream getInputStream(String urlStr) {
        // Returns null when the request fails or the response has no entity, so callers must check
        // for null. The caller owns the returned stream and must close it.
        InputStream is = null;
        try {
            HttpUriRequest httpRequest = null;
            if(runAsPost){
                LogWrapper.d(TAG, "Running request as HTTP/POST ");
                httpRequest = getPostRequest();
            }
            else{
                // The parameters go only onto this local copy, so the url field never carries
                // them. In POST mode urlStr is unused and the subclass builds the whole request.
                urlStr += getParamString();
                LogWrapper.d(ServiceOperationImpl.class.getSimpleName(), urlStr);
                httpRequest = new HttpGet(urlStr);
            }
            HttpResponse response = httpClient.execute(httpRequest);
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                is = entity.getContent();
            }
            return is;
        } catch (SocketTimeoutException e) {
            // expected when the server cannot be contacted
            LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
        } catch (Exception e) {
            // could happen anything
            LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Reads and returns the content of a file
     * 
     * @param f the file to be read
     * @return content of the file
     */
    public static String readFile(File f) throws Exception {
        String data = "";
        FileChannel fc = null;
        try {
            fc = new FileInputStream(f).getChannel();
            // Maps the whole file and decodes it as UTF-8. With the decoder's default REPORT
            // action, malformed bytes throw instead of being replaced.
            MappedByteBuffer bbuf = fc.map(FileChannel.MapMode.READ_ONLY, 0, (int) fc.size());
            // the shared decoder keeps state while decoding, so one thread uses it at a time
            synchronized (decoder) {
                data = decoder.decode(bbuf).toString();
            }
        } catch (Exception e) {
            LogWrapper.e(ServiceOperationImpl.class.getSimpleName(),
                    "Error reading file : " + e.getMessage());
            // Rethrown after logging. The finally block still closes the channel.
            throw e;
        } finally {
            // cleanup
            if (fc != null) {
                fc.close();
            }
        }
        return data;
    }

    /**
     * Writes the content of an inputStream to a file
     * 
     * @param inputStream: input stream to be written down
     * @param fileName: name of the file
     */
    public static void writeStreamToFile(InputStream inputStream, String fileName) throws Exception {
        FileOutputStream fos = null;
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            fos = new FileOutputStream(fileName);
            // The loop stops at end of stream and also on a zero-length read.
            while ((len = inputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // cleanup
            try {
                // This closes the caller's stream too, so the stream is consumed and unusable
                // afterwards.
                if (inputStream != null)
                    inputStream.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads the inputStream in <tt>UTF-8</tt> encoding into a string. This should <u>NOT</u> be used for
     * encrypted stream.  This should only be used internally in order to process server responses.
     * 
     * @param inputStream: input stream to be converted
     */
    public static String readInputStream(InputStream inputStream) throws Exception {
        Reader reader= null;   
        try {
            char[] buffer = new char[1024 * 64];
            StringBuilder out = new StringBuilder();
            reader = new InputStreamReader(inputStream, "UTF-8");
            for (;;) {
                // A zero-length read keeps the loop going. Only a negative count (end of stream)
                // ends it.
                int rsz = reader.read(buffer, 0, buffer.length);
                if (rsz > 0) {
                    out.append(buffer, 0, rsz);
                }

                if (rsz < 0) {
                    break;
                }
            }
            return out.toString();
        } catch (Exception e) {
            throw e;
        } finally {
            
            try {
                // The caller's stream is closed here even when reading fails.
                if (inputStream != null)
                    inputStream.close();
                if(reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a string to a file
     * 
     * @param data string to be written out
     * @param fileName name of the file
     * @throws Exception
     */
    public static void writeStringToFile(String data, String fileName) throws Exception {
        FileOutputStream fos = null;
        try {
            // Opens without append, so any existing file is replaced.
            fos = new FileOutputStream(fileName);
            fos.write(data.getBytes("UTF-8"));
        } catch (Exception e) {
            throw e;
        } finally {
            // cleanup
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the content of a file to another
     * @param fromFile - Name of the file to read
     * @param toFile - Name of the file to write the content of fromFile
     * @throws Exception
     */
    protected static void copyFile(String fromFile, String toFile) throws Exception {
        File source = new File(fromFile);
        File target = new File(toFile);

        InputStream in = new FileInputStream(source);

        // Any existing target file is truncated and overwritten.
        OutputStream out = new FileOutputStream(target);

        byte[] buf = new byte[1024];

        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Returns the lorsavia service handler
     * 
     * @return LorsaviaServiceHandler reference to lorsavia service handler
     */
    public LorsaviaServiceHandler getHandler() {
        return handler;
    }

    public void setHandler(LorsaviaServiceHandler handler) {
        this.handler = handler;
    }

    /**
     * Returns the lorsavia service object
     * 
     * @return LorsaviaService reference to lorsavia service
     */
    public LorsaviaService getLorsaviaService() {
        return lorsaviaService;
    }

    public void setLorsaviaService(LorsaviaService lorsaviaService) {
        this.lorsaviaService = lorsaviaService;
    }

    /**
     * Returns the url of the Lorsavia service
     * 
     * @return String the service url
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the cache file name if <code>cacheData</code> is <code>true</code>
     * 
     * @return String cache file name
     */
    public String getCacheFile() {
        return cacheFile;
    }

    /**
     * Sets the cache file name
     * 
     * @param cacheFile name of file to cache the data
     */
    public void setCacheFile(String cacheFile) {
        this.cacheFile = cacheFile;
    }

    /**
     * Returns true if the downloaded data should be cached.
     * 
     * @return <code>true</code> if data is to be cached otherwise
     *         <code>false</code>.
     */
    public boolean isCacheData() {
        return cacheData;
    }

    /**
     * Sets the cache data boolean
     * 
     * @param cacheData- true if downloaded data is to be cached otherwise false
     */
    public void setCacheData(boolean cacheData) {
        this.cacheData = cacheData;
    }

    /**
     * Returns true if cached data is to be used.
     * 
     * @return <code>true</code> if cached data is to be used otherwise
     *         <code>false</code>.
     */
    public boolean isReadFromCache() {
        return readFromCache;
    }

    /**
     * Sets the read from cache boolean
     * 
     * @param readFromCache- true if data is to be read from cache otherwise
     *            false
     */
    public void setReadFromCache(boolean readFromCache) {
        this.readFromCache = readFromCache;
    }

    /**
     * Returns true if retrieved data is to be returned back to the calling
     * application.
     * 
     * @return <code>true</code> if data is to be returned to the application
     *         <code>false</code>.
     */
    public boolean isReturnData() {
        return returnData;
    }

    /**
     * Sets the returnData boolean
     * 
     * @param returnData- true if data is to be returned to the handler
     *            otherwise false
     */
    public void setReturnData(boolean returnData) {
        this.returnData = returnData;
    }

    /**
     * Returns a temp filename.
     * 
     * @param initialFileName the name of the file to add .tmp
     * @return String the unique tmp file name
     */
    protected String getTempFileName(String initialFileName) {
        // Tries "name.tmp" first, then "name.tmp.1", "name.tmp.2" and so on. It only checks for
        // existence and creates nothing, so another writer can take the same name before it is
        // used.
        int i = 1;
        String fileName = initialFileName + ".tmp";
        while (new File(fileName).exists()) {
            fileName = initialFileName + ".tmp." + i;
            i++;
        }
        return fileName;

    }

    public static final Pattern cacheFileExclude =
            Pattern.compile("(pageSize=\\w+(&?))|(landscapePageSize=\\w+(&?))|" +
            		"(subscriberId=\\w+(&?))|(sessionId=\\w+(&?))|(sessionCount=\\w+(&?))|(sessionIssue=\\w+(&?))|" +
            		"(resolution=\\w+(&?))|(referrer=\\w+(&?))");
    
    /**
     * Returns the full filename of the cache file with path
     * 
     * @param fileName
     * @param requestParams
     * @return the cache file full file name
     */
    public static String getCacheFileName(String fileName, String requestParams) {

        try {
            // The parameters are joined to the name before stripping, so excluded parameters in
            // either part are removed.
            fileName = cacheFileExclude.matcher(fileName + requestParams).replaceAll("");
            
            // If this is not a valid URL, the stripped string is returned unchanged as the file
            // name.
            URL url = new URL(fileName);
            
            File cacheDir = ServiceOperationImpl.getCacheDir(LorsaviaApplication.getAppContext());
            File file = new File(cacheDir, url.getFile());
            if (!file.getParentFile().exists()) {
                // A failure here is only logged. The later write to this path is what will fail.
                if (!file.getParentFile().mkdirs()) {
                    LogWrapper.e(TAG,
                            "Failed to create directory : " + file.getParent());
                }
            }
            fileName = file.getAbsolutePath();
            // we have issues when there is "?" in filename
            fileName = fileName.replace('?', '_');
        } catch (MalformedURLException e) {

            // if url is not valid - just return the url since it may be a file
            // on the phone
            e.printStackTrace();
        }
        LogWrapper.i(TAG, "getCacheFileName: " + fileName);
        return fileName;
    }

    /**
     * Retrieves the current cache directory
     * 
     * @return File reference to current cache dir
     */
    protected static File getCacheDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * Returns true iff the current request is to update cache in the
     * background.
     * 
     * @return Returns <code>true</code> if the current request is to
     *         updateInBackground only, <code>false</code> otherwise.
     */
    public boolean isUpdateInBackground() {
        return updateInBackground;
    }

    /**
     * Sets the update only cache mode.
     * 
     * @param updateInBackground- <code>true</code> if the update only cache
     *            setting flag is enabled, <code>false</code> otherwise.
     */
    public void setUpdateInBackground(boolean updateInBackground) {
        this.updateInBackground = updateInBackground;
    }

    /**
     * @return the httpClient being used to execute this operation
     */
    public DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public void setHttpClient(DefaultHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Used to set the requester info for this operation. This is useful for decision making in thread pool
     * 
     * @param requester the requester to set
     */
    public void setRequester(Object requester) {
        // Anything other than a String is stored as its toString() text, so no reference to the
        // original object is kept.
        if (requester == null || requester instanceof String) {
            this.requester = requester;
        }
        else {
            this.requester = requester.toString();
        }

    }

    /**
     * @return the requester for the operation
     */
    public Object getRequester() {
        return requester;
    }

    /* (non-Javadoc)
     * @see com.lorsavia.android.Whistler.service.operations.ServiceOperation#getThread()
     */
    public Thread getThread() {
        return thread;
    }

    protected static Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException    {
        // Only the algorithm is named, so the mode and padding are the security provider's
        // defaults for "AES".
        return Cipher.getInstance("AES");
    }

    protected SecretKey getSecret() throws  NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, UnsupportedEncodingException   {
        return EncryptionHelper.getSecret();
    }

    protected abstract Cipher getEncryptCipher();

    protected abstract Cipher getDecryptCipher();

    /**
     * Synchronized on this operation, so one instance encrypts one stream at a time. Errors are
     * logged and not rethrown, so a caller cannot tell a complete output from a partial one.
     */
    protected synchronized void encryptFile(InputStream is, OutputStream os, Cipher c)   {
        // falls back to closing the plain stream if the cipher stream cannot be created
        OutputStream out = os;
        try {
            byte[] buf = new byte[1024];
            int bytesRead;
            out = new CipherOutputStream(os, c);
            // Reads until end of stream (-1). A zero-length read writes nothing.
            while ((bytesRead = is.read(buf)) >= 0) {
                out.write(buf, 0, bytesRead);
            }
        } catch (Exception e) {
            LogWrapper.w(TAG, StackTracePrinter.getStackTrace(e) );
        } finally {
            try{
                // Closing the cipher stream runs the cipher's final step and writes the last
                // padded block. Without this close, the output is incomplete. It also closes os.
                out.close();
                is.close();
            }catch (IOException ioe){

            }
        }
    }

    public Map<String, String> getParamMap() {
        // Created on first use, so reading the map also makes getParamString start building a
        // query string.
        if(paramMap == null) {
            paramMap = new HashMap<String, String>();
        }
        return paramMap;
    }

    /**
     * Example: {a="x y"} gives "?a=x%20y". Values are encoded with Uri.encode but keys are not.
     * Order follows HashMap iteration, not insertion.
     */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        if(paramMap == null) {
            return "";
        }
        else {
            sb.append("?");
            for(String k : paramMap.keySet()){
                sb.append(k).append("=").append(Uri.encode(paramMap.get(k))).append("&");
            }
            // Removes the trailing "&". For an empty map it removes the lone "?", so the result is
            // "".
            sb.deleteCharAt(sb.length()-1);
            LogWrapper.d(TAG, "getParamString: " + sb.toString());
            return sb.toString();
        }
    }
    
    protected abstract HttpPost getPostRequest();
}
