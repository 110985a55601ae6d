package com.lorsavia.android.Whistler.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.service.operations.JSONServiceOperation;
import com.lorsavia.android.Whistler.service.operations.ServiceOperation;
import com.lorsavia.android.Whistler.service.operations.ServiceOperationImpl;
import com.lorsavia.android.Whistler.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSDocumentOperation;
import com.lorsavia.android.Whistler.service.operations.json.WSMessagesOperation;
import com.lorsavia.server.ContentServer;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test binds the service the way an activity does and drives it with operations against
 * ContentServer. The tests stop ContentServer or take over its port, so the server is restarted
 * after each test.
 */
public class LorsaviaServiceTest extends AppHost {

    /** What the service hands back to its delegate, as (request id, reply). */
    static class Replies implements ServiceDelegate {
        final List<Object[]> finished = new ArrayList<>();
        final List<Object[]> failed = new ArrayList<>();

        public void didFinishServiceOperation(WSBase response, int requestId) { finished.add(new Object[] {requestId, response}); }
        public void didFailServiceOperation(WSBase response, int requestId) { failed.add(new Object[] {requestId, response}); }
        public void serviceConnected() {}
        public void serviceDisconnected() {}

        int count() { return finished.size() + failed.size(); }
        /**
         * Reads only the finished list, so it still gives the last success after a failure and
         * throws when nothing has finished.
         */
        WSBase last() { return (WSBase) finished.get(finished.size() - 1)[1]; }
    }

    private final Replies replies = new Replies();
    private Activity activity;
    private LorsaviaService service;
    private HttpServer brokenServer;

    /**
     * Binding completes asynchronously, so the service is read only once the helper reports it.
     */
    private void bind() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceConnectionHelper helper = new ServiceConnectionHelper(activity, replies);
        helper.doBindService();
        assertTrue(waitFor(() -> helper.getLorsaviaService() != null));
        service = helper.getLorsaviaService();
    }

    /**
     * Counts both finished and failed replies, so an operation that fails also ends the wait.
     */
    private void run(JSONServiceOperation operation) {
        int before = replies.count();
        service.addOperationToQueue(operation, activity);
        assertTrue(waitFor(() -> replies.count() > before));
    }

    @After
    public void restartServer() throws Exception {
        // The broken server holds DEFAULT_PORT and must stop before ContentServer.start() binds
        // that port again.
        if (brokenServer != null) {
            brokenServer.stop(0);
        }
        ContentServer.start();
    }

    @Test
    public void aSecureReplyIsCachedEncryptedAndServedWhenTheServerIsGone() throws Exception {
        bind();
        WSDocumentOperation first = WSDocumentOperation.createDocumentOperation(activity, service, replies, "/lorsavia/issue1", activity);
        run(first);
        assertEquals(ServiceOperation.DOCUMENT_ID, replies.finished.get(0)[0]);
        assertEquals("Lorsavia Weekly, April 2024: Spring Gardens", ((DocumentDetails) replies.last()).getTitle());

        // ISO_8859_1 maps every byte to a char, so encrypted bytes can be searched without decode
        // errors.
        String cache = new String(Files.readAllBytes(Paths.get(first.getCacheFile())), StandardCharsets.ISO_8859_1);
        assertTrue(cache.length() > 0);
        // Neither the reply text nor the response type's name may appear in clear in the cache.
        assertFalse(cache.contains("Spring Gardens"));
        assertFalse(cache.contains("DocumentDetails"));

        ContentServer.stop();
        run(WSDocumentOperation.createDocumentOperation(activity, service, replies, "/lorsavia/issue1", activity));
        assertEquals(2, replies.finished.size());
        assertEquals("Lorsavia Weekly, April 2024: Spring Gardens", ((DocumentDetails) replies.last()).getTitle());
        // The server saw only one request, so the second reply came from the cache.
        assertEquals(1, ContentServer.requests("WSDocument").size());
    }

    @Test
    public void theCacheHoldsAReplyThatIsNotReturnedAndAFailedCacheWriteIsNoFailure() throws Exception {
        bind();
        // A reply that is not returned is left in the cache file for the receiver.
        WSCollectionOperation unreturned = WSCollectionOperation.createCollectionOperation(activity, service, replies);
        unreturned.setReturnData(false);
        run(unreturned);
        // This cache is plain text, unlike the document cache above.
        assertTrue(new String(Files.readAllBytes(Paths.get(unreturned.getCacheFile())), StandardCharsets.UTF_8).contains("Lorsavia Weekly"));

        // A delivered reply whose cache file cannot be written is not reported as failed too.
        WSMessagesOperation messages = WSMessagesOperation.createMessagesOperation(activity, service, replies);
        // A directory at the cache file's path makes the cache write fail. mkdirs returns true
        // only if it created the path, so the path was free before.
        assertTrue(new File(ServiceOperationImpl.getCacheFileName(messages.getUrl(), messages.getParamString())).mkdirs());
        int failed = replies.failed.size();
        run(messages);
        settle();
        assertEquals(ServiceOperation.MESSAGES_ID, replies.finished.get(replies.finished.size() - 1)[0]);
        assertEquals(failed, replies.failed.size());
    }

    @Test
    public void aBindingIsReleasedWhenUnboundBeforeItArrivesAndNeedsNoDelegate() {
        bind();
        // unbound before the connection arrives
        ServiceConnectionHelper quick = new ServiceConnectionHelper(activity, replies);
        quick.doBindService();
        quick.doUnbindService();
        // Unbinding before onServiceConnected must still release the connection and leave the
        // helper without a service.
        assertTrue(waitFor(() -> shadowOf(app).getUnboundServiceConnections().contains(quick.serviceConnection)));
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(quick.serviceConnection));
        assertEquals(null, quick.getLorsaviaService());

        // an activity that is no delegate still gets the service
        ServiceConnectionHelper plain = new ServiceConnectionHelper(activity);
        plain.doBindService();
        assertTrue(waitFor(() -> plain.getLorsaviaService() != null));
    }

    @Test
    public void brokenRepliesFailOrFallBackToTheCache() throws Exception {
        bind();
        // An error status from the server reaches the delegate with its message.
        run(WSDocumentOperation.createDocumentOperation(activity, service, replies, "/lorsavia/nosuch", activity));
        // An error status arrives through didFinishServiceOperation, because last() reads only the
        // finished list.
        assertEquals("error", replies.last().getStatus());
        assertEquals("No document at /lorsavia/nosuch", replies.last().getMessage());
        // A plain reply is cached as it is.
        WSCollectionOperation collection = WSCollectionOperation.createCollectionOperation(activity, service, replies);
        run(collection);
        assertTrue(new String(Files.readAllBytes(Paths.get(collection.getCacheFile())), StandardCharsets.UTF_8).contains("Lorsavia Weekly"));
        // Offline, the cached collection answers without asking the server.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline. The saved network is restored at
        // the end of this block.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        run(WSCollectionOperation.createCollectionOperation(activity, service, replies));
        assertEquals("Lorsavia Weekly", ((CollectionMetadata) replies.last()).getTitle());
        // Still one request, so the offline answer came from the cache.
        assertEquals(1, ContentServer.requests("WSCollection").size());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Now the server answers 500 with a page that is not JSON.
        ContentServer.stop();
        // Takes the port ContentServer freed. A backlog of 0 means the system default.
        brokenServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ContentServer.DEFAULT_PORT), 0);
        brokenServer.createContext("/", ex -> {
            byte[] page = "<html>Internal Server Error</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        brokenServer.start();

        run(WSMessagesOperation.createMessagesOperation(activity, service, replies));
        assertEquals(1, replies.failed.size());
        assertEquals(ServiceOperation.MESSAGES_ID, replies.failed.get(0)[0]);
        assertTrue(((WSBase) replies.failed.get(0)[1]).getMessage().contains("<html>Internal Server Error</html>"));

        run(WSCollectionOperation.createCollectionOperation(activity, service, replies));
        // The collection has a cached copy from above, so the 500 is answered from the cache
        // instead of failing.
        assertEquals(1, replies.failed.size());
        assertEquals(ServiceOperation.COLLECTION_ID, replies.finished.get(replies.finished.size() - 1)[0]);
        assertNotNull(replies.last());
        assertEquals("Lorsavia Weekly", ((CollectionMetadata) replies.last()).getTitle());
    }
}
