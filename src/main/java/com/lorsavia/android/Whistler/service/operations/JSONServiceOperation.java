/*
 * Fetches a JSON document from a web service on a worker thread and hands it to an Android
 * handler. A file cache, optionally encrypted, is read first and also serves as a fallback. run
 * drives the flow: it names the cache file, may deliver cached data, checks connectivity, reads
 * the response and checks that it looks like a JSON object, then passes it to deliverPayload or
 * deliverCachedOrError. The shared paused flag marks that a result or error has been sent, so
 * later deliveries only refresh the cache. Static helpers build service URLs, standard arguments
 * and page sizes, and two builders wrap the parameters as a JSON or XML POST body.
 */
package com.lorsavia.android.Whistler.service.operations;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.auth.EncryptionHelper;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.LorsaviaServiceHandler;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.StackTracePrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public abstract class JSONServiceOperation extends ServiceOperationImpl implements Runnable {
    private static final String TAG = "JSONServiceOperation";
    /**
     * Shared by every operation in the process; createServiceUrl uses it to choose between the
     * staging and the regular domain string.
     */
    private static boolean staging;
    /**
     * Name of the outer object in POST bodies; getJsonParamMap uses it as the single key.
     */
    protected String jsonRequest;
    protected int serviceId;
    private boolean secure;
    private String payload;

    static {
        staging = false;
    }

    /**
     * Both constructors set the wrapper key to "MobileRequest", turn secure off and clear payload.
     * The second also passes URL, parameter string and handler to the superclass.
     */
    public JSONServiceOperation(LorsaviaService service, int serviceId) {
        super(service);
        this.jsonRequest = "MobileRequest";
        this.secure = false;
        this.payload = null;
        this.serviceId = serviceId;
    }

    public JSONServiceOperation(LorsaviaService service, String url, String paramString, LorsaviaServiceHandler handler, int serviceId) {
        super(service, url, paramString, handler);
        this.jsonRequest = "MobileRequest";
        this.secure = false;
        this.payload = null;
        this.serviceId = serviceId;
    }

    public static boolean isStaging() {
        return staging;
    }

    public static void setIsStaging(boolean staging) {
        JSONServiceOperation.staging = staging;
    }

    public static String createServiceUrl(Context context, String wsservice, String path, Map<String, String> params) {
        return createServiceUrl(context, wsservice, path, params, true);
    }

    /**
     * Adds a slash before path unless it starts with one, and another after it unless it ends with
     * one. For path "api" and wsservice "feed" the result is domain + "/api/feed". A null path
     * falls back to the servicePath resource. The returned URL has no query string.
     */
    public static String createServiceUrl(Context context, String wsservice, String path, Map<String, String> params, boolean appendLocale) {
        LogWrapper.d(TAG, "wsservice: " + wsservice);
        LogWrapper.d(TAG, "arguments: " + params);
        LogWrapper.d(TAG, "path: " + path);
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(staging ? R.string.serviceDomainStaging : R.string.serviceDomain));
        if (path == null) {
            path = context.getString(R.string.servicePath);
        }
        if (!path.startsWith("/")) {
            sb.append('/');
        }
        sb.append(path);
        if (!path.endsWith("/")) {
            sb.append('/');
        }
        sb.append(wsservice);
        // standard arguments are added to the given map, not to the URL
        addStandardArguments(context, params, true, appendLocale);
        String url = sb.toString();
        LogWrapper.i(TAG, "service url: " + url);
        return url;
    }

    /**
     * Fills in the parameters every request carries. platform is always overwritten, resolution
     * and request_locale are set only when missing, version is set when the package lookup
     * succeeds, and subscriberId when the application has one. A null map is replaced by a new
     * one, so callers must use the returned map. A failure while reading display or locale is
     * logged, and version and subscriberId are still added.
     */
    public static Map<String, String> addStandardArguments(Context context, Map<String, String> params, boolean forText, boolean appendLocale) {
        if (params == null) {
            params = new HashMap();
        }
        params.put("platform", "android");
        try {
            if (!params.containsKey("resolution")) {
                Resources r = context.getResources();
                DisplayMetrics dm = r.getDisplayMetrics();
                // Resolution is always reported as portrait width by height, whichever way the
                // device is held.
                if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // A 1080 by 1920 screen gives "1080x1920" either way: in landscape the metrics
                    // report width 1920 and height 1080, and the else branch swaps them back.
                    params.put("resolution", dm.widthPixels + "x" + dm.heightPixels);
                } else {
                    params.put("resolution", dm.heightPixels + "x" + dm.widthPixels);
                }
            }
            if (!params.containsKey("request_locale") && appendLocale) {
                Locale locale = context.getResources().getConfiguration().locale;
                params.put("request_locale", Locale.getDefault().toString());
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        try {
            params.put("version", getVersion(context));
        } catch (PackageManager.NameNotFoundException e) {
            LogWrapper.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        // Requires the application context to be a LorsaviaApplication, or the cast throws.
        String subscriberId = ((LorsaviaApplication) context.getApplicationContext()).getSubscriberId();
        if (subscriberId != null) {
            params.put("subscriberId", subscriberId);
        }
        return params;
    }

    /**
     * Returns this app's own versionName; a NameNotFoundException is caught by
     * addStandardArguments.
     */
    public static String getVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public void run() {
        LogWrapper.i(TAG, "service url: " + this.url + getParamString());
        try {
            // The cache file name comes from the URL and parameter string, and only when none was
            // set beforehand.
            if (this.cacheFile == null) {
                this.cacheFile = getCacheFileName(this.url, getParamString());
            }
            if (this.readFromCache) {
                LogWrapper.d(TAG, "reading from cache");
                String cachedData = getCachedData();
                // Cached and fetched text counts as valid only if it starts with '{' and ends with
                // '}'. A valid cached copy ends the run unless updateInBackground asks for a fresh
                // fetch as well.
                if (cachedData == null || !cachedData.startsWith("{") || !cachedData.endsWith("}")) {
                    LogWrapper.d(TAG, "Could not find cached data.");
                } else {
                    deliverPayload(cachedData, false);
                    if (!this.updateInBackground) {
                        return;
                    }
                }
            }
            NetworkInfo networkInfo = ((ConnectivityManager) this.lorsaviaService.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Being offline, a missing stream, invalid data or any exception all go to
            // deliverCachedOrError, which tries the cache before reporting an error.
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                deliverCachedOrError("User is offline, could not retrieve " + this.url);
                return;
            }
            InputStream in = getInputStream(this.url);
            if (in == null) {
                deliverCachedOrError("Error getting input stream for " + this.url);
                return;
            }
            String jsonData = ServiceOperationImpl.readInputStream(in);
            if (jsonData != null) {
                // Trimmed before the brace check, so surrounding whitespace or a trailing newline
                // does not fail validation.
                jsonData = jsonData.trim();
            }
            boolean dataValid = jsonData != null && jsonData.startsWith("{") && jsonData.endsWith("}");
            if (dataValid) {
                deliverPayload(jsonData, this.cacheData);
            } else {
                deliverCachedOrError("Failure reading json data: " + jsonData);
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error fetching json data.");
            LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
            deliverCachedOrError(e.getMessage());
        } finally {
            // Runs on every exit path, so the service always hears that the operation ended, and
            // the operation keeps neither the service nor the handler afterwards.
            this.lorsaviaService.jsonOperationEnded(this);
            this.lorsaviaService = null;
            this.handler = null;
        }
    }

    /**
     * Tries decryption first when a decrypt cipher exists, and accepts the result only if it looks
     * like a JSON object. Otherwise it returns the raw file bytes as UTF-8, and callers such as
     * run check the shape themselves. Returns null for a missing file. A read failure deletes the
     * file, so the next run starts without it.
     */
    protected String getCachedData() {
        String ret = null;
        File cache = new File(this.cacheFile);
        if (cache.exists()) {
            try {
                FileInputStream fis = new FileInputStream(cache);
                try {
                    Cipher decipher = getDecryptCipher();
                    if (decipher != null) {
                        ByteArrayOutputStream fos = new ByteArrayOutputStream();
                        EncryptionHelper.decryptFile(fis, fos, decipher);
                        ret = fos.toString("UTF-8");
                        if (ret != null && ret.startsWith("{") && ret.endsWith("}")) {
                            return ret;
                        }
                    }
                } catch (Exception e) {
                    LogWrapper.e(TAG, "Error decrypting cacheFile " + e.getMessage());
                    e.printStackTrace();
                }
                // fall back to reading the file as plain text, from its start
                fis.getChannel().position(0);
                byte[] buffer = new byte[((int) fis.getChannel().size())];
                if (fis.read(buffer) > 0) {
                    ret = new String(buffer, "UTF-8");
                }
                return ret;
            } catch (Exception e) {
                LogWrapper.e(TAG, "Error reading cacheFile " + e.getMessage());
                if (!cache.delete()) {
                    LogWrapper.e(TAG, "Error deleting cachefile");
                }
            }
        }
        return ret;
    }

    /**
     * Writes the cache file when no active handler is waiting, or when the payload is not returned
     * and the receiver reads it from the file; never for a POST. An active handler that gets the
     * payload receives the file name and cacheData flag and caches it itself.
     */
    private void deliverPayload(String payload, boolean cacheData) {
        Cipher encipher = getEncryptCipher();
        // Example with updateInBackground: the cached copy is sent first and paused becomes true.
        // The fresh fetch then fails the handler check below but passes this one, so it only
        // rewrites the cache file.
        if ((this.handler == null || this.paused || !this.returnData) && !this.runAsPost) {
            try {
                if (encipher != null) {
                    // With a cipher the UTF-8 bytes are encrypted into the file; without one the
                    // payload is written as plain text, which getCachedData's fallback reads back.
                    // Write errors are only printed, and delivery still goes ahead.
                    EncryptionHelper.encryptFile(new ByteArrayInputStream(payload.getBytes("UTF-8")), new FileOutputStream(this.cacheFile), encipher);
                } else {
                    ServiceOperationImpl.writeStringToFile(payload, this.cacheFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.handler != null && !this.paused) {
            // Set before sending, so any later delivery or error in this operation is held back
            // from the handler.
            this.paused = true;
            Message message = new Message();
            message.what = this.serviceId;
            Bundle bundle = new Bundle();
            if (this.returnData) {
                bundle.putString(LorsaviaServiceHandler.PAYLOAD_MESSAGE_KEY, payload);
            }
            bundle.putInt(LorsaviaServiceHandler.STATUS_MESSAGE_KEY, LorsaviaServiceHandler.SUCCESS);
            bundle.putString(LorsaviaServiceHandler.CACHE_FILE_MESSAGE_KEY, this.cacheFile);
            bundle.putBoolean(LorsaviaServiceHandler.CACHE_DATA, cacheData);
            // ENCRYPT_DATA is true exactly when an encrypt cipher was obtained for this operation.
            if (encipher == null) {
                bundle.putBoolean(LorsaviaServiceHandler.ENCRYPT_DATA, false);
            } else {
                bundle.putBoolean(LorsaviaServiceHandler.ENCRYPT_DATA, true);
            }
            message.setData(bundle);
            this.handler.sendMessage(message);
        }
    }

    /**
     * Prefers a cached copy, even a stale one, to an error, and sends it with cacheData false.
     * Does nothing once a result or error has been sent.
     */
    private void deliverCachedOrError(String error) {
        if (!this.paused) {
            String data = getCachedData();
            if (data != null) {
                deliverPayload(data, false);
            } else {
                deliverError(error);
            }
        }
    }

    /**
     * Sends an ERROR status with the URL and the message. paused is set even without a handler, so
     * only the first failure is ever reported.
     */
    private void deliverError(String error) {
        if (!this.paused) {
            this.paused = true;
            Message message = new Message();
            message.what = this.serviceId;
            Bundle bundle = new Bundle();
            bundle.putString(LorsaviaServiceHandler.URL_MESSAGE_KEY, this.url);
            bundle.putInt(LorsaviaServiceHandler.STATUS_MESSAGE_KEY, LorsaviaServiceHandler.ERROR);
            bundle.putString(LorsaviaServiceHandler.ERROR_MESSAGE_KEY, error);
            message.setData(bundle);
            if (this.handler != null) {
                this.handler.sendMessage(message);
            }
        }
    }

    public int getServiceId() {
        return this.serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isSecure() {
        return this.secure;
    }

    /**
     * Returns a cipher only when file encryption is switched on globally and this operation is
     * secure. Any setup failure gives null, and callers then write plain text.
     */
    protected Cipher getEncryptCipher() {
        Cipher cipher = null;
        if (EncryptionHelper.ENCRYPT_FILES && this.secure) {
            try {
                SecretKey secret = getSecret();
                cipher = getCipher();
                cipher.init(Cipher.ENCRYPT_MODE, secret);
            } catch (Exception e) {
                e.printStackTrace();
                cipher = null;
            }
        }
        return cipher;
    }

    /**
     * Mirrors getEncryptCipher in decrypt mode. Failures are logged and give null, which sends
     * getCachedData straight to the plain read.
     */
    protected Cipher getDecryptCipher() {
        Cipher cipher = null;
        if (EncryptionHelper.ENCRYPT_FILES && this.secure) {
            try {
                SecretKey secret = getSecret();
                cipher = getCipher();
                cipher.init(Cipher.DECRYPT_MODE, secret);
            } catch (Exception e) {
                LogWrapper.e(TAG, StackTracePrinter.getStackTrace(e));
                e.printStackTrace();
                cipher = null;
            }
        }
        return cipher;
    }

    /**
     * Example with a screen height of 1920: height 1600 and width 1000 give w = 320, pageSize
     * "1000x1600" and landscapePageSize "1920x680". Height 1000 and width 1600 give h = 920,
     * pageSize "1920x680" and landscapePageSize "1600x1000".
     */
    public static void appendPageSizes(Map<String, String> map, int height, int width, Context context) {
        Resources r = context.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        int myWidth = dm.widthPixels;
        int myHeight = dm.heightPixels;
        int w;
        int h;
        // Height greater than width is treated as portrait; the page size is sent as given, and
        // the other orientation is shifted by the screen height minus the height.
        if (width < height) {
            w = myHeight - height;
            map.put("pageSize", width + "x" + height);
            map.put("landscapePageSize", (height + w) + "x" + (width - w));
            return;
        }
        h = myHeight - height;
        map.put("pageSize", (height + h) + "x" + (width - h));
        map.put("landscapePageSize", width + "x" + height);
    }

    public String getPayload() {
        return this.payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * The map has one entry, the parameter map under jsonRequest, so by default the body has a
     * single outer "MobileRequest" object.
     */
    public Map<String, Map> getJsonParamMap() {
        Map<String, Map> ret = new HashMap();
        ret.put(this.jsonRequest, getParamMap());
        return ret;
    }

    /**
     * Parameters {id=7} become {"MobileRequest":{"id":"7"}}, with each inner entry copied into its
     * own JSONObject. A JSON or encoding error is only logged, and the request is then returned
     * without a body or headers.
     */
    public HttpPost getPostRequest() {
        LogWrapper.d(TAG, "getPostRequest url: " + this.url);
        HttpPost request = new HttpPost(this.url);
        Set<Map.Entry<String, Map>> pairs = getJsonParamMap().entrySet();
        JSONObject jr = new JSONObject();
        try {
            for (Map.Entry<String, Map> pair : pairs) {
                String key = pair.getKey();
                Map map = pair.getValue();
                JSONObject r = new JSONObject();
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    LogWrapper.d(TAG, "getPostRequest arg: " + entry);
                    r.put((String) entry.getKey(), entry.getValue());
                }
                LogWrapper.d(TAG, "getPostRequest request: " + key);
                jr.put(key, r);
            }
            request.setEntity(new StringEntity(jr.toString()));
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
        } catch (Exception e) {
            LogWrapper.e(TAG, "ERROR: " + e.toString());
        }
        return request;
    }

    /**
     * Same wrapping as XML elements, for example <MobileRequest><id>7</id></MobileRequest>. Keys
     * and values are cast to String, so a non-String one throws ClassCastException; that is caught
     * and logged, and the request is returned without a body.
     */
    public HttpPost getXmlPostRequest() {
        LogWrapper.d(TAG, "getPostRequest " + this.url);
        HttpPost request = new HttpPost(this.url);
        Set<Map.Entry<String, Map>> entries = getJsonParamMap().entrySet();
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Map> pairs : entries) {
                String key = pairs.getKey();
                Map map = pairs.getValue();
                LogWrapper.d("pairs: JSONServiceOperation", pairs.toString());
                sb.append("<").append(pairs.getKey()).append(">");
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    LogWrapper.d(TAG, "pairs2 " + entry);
                    sb.append("<").append((String) entry.getKey()).append(">").append((String) entry.getValue()).append("</").append((String) entry.getKey()).append(">");
                }
                sb.append("</").append(pairs.getKey()).append(">");
            }
            LogWrapper.d(TAG, "sb: " + sb);
            request.setEntity(new StringEntity(sb.toString()));
            request.setHeader("Accept", "application/xml");
            request.setHeader("Content-type", "application/xml");
        } catch (Exception e) {
            LogWrapper.e(TAG, "ERROR: " + e.toString());
        }
        return request;
    }
}
