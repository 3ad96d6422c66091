/*
 * Exercises TWXPicassoHandler as a Picasso request handler that turns PDF pages, and tiles of
 * images, into bitmaps, under Robolectric with native graphics so pixels can be read back. setUp
 * clears the handler's static singleton and rebuilds it while Library.initialize is mocked to
 * succeed, then wraps it in a fresh Picasso. Every load runs on one worker thread, since Picasso's
 * get() refuses the main thread. Test PDFs are drawn with PDFBox into a temporary folder, so each
 * expected pixel follows from the rectangles given to document and page. Network tests give the
 * handler an OkHttp3Downloader aimed at a MockWebServer, which tearDown shuts down with the
 * worker.
 */
package com.allalin.pdflibrary.handler;

import static android.graphics.Color.BLUE;
import static android.graphics.Color.CYAN;
import static android.graphics.Color.GREEN;
import static android.graphics.Color.RED;
import static android.graphics.Color.WHITE;
import static android.graphics.Color.YELLOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mockStatic;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import com.foxit.sdk.common.Library;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TWXPicassoHandlerTest {

    /**
     * Each test gets its own root, so doc.pdf and the image files never carry over from one test
     * to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One thread for the whole test, so repeated loads on worker share whatever the handler keeps
     * per thread; networkPolicyDecidesWhetherTheCacheAnswers compares this with fresh threads.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final MockWebServer server = new MockWebServer();
    private TWXPicassoHandler handler;
    private Picasso picasso;

    @Before
    public void setUp() {
        // Clearing the singleton makes getInstance below build a new handler, instead of returning
        // one that still holds a downloader or a kept document from an earlier test.
        ReflectionHelpers.setStaticField(TWXPicassoHandler.class, "handler", null);
        // Tests begin behind the licence check, which the SDK's stand-in refuses.
        try (MockedStatic<Library> library = mockStatic(Library.class)) {
            // The mock replaces the static call only inside this try block; 0 is the success
            // answer, and once the block closes Library.initialize answers 1 again, which the
            // first test relies on.
            library.when(() -> Library.initialize(anyString(), anyString())).thenReturn(0);
            handler = TWXPicassoHandler.getInstance(context);
        }
        // A new Picasso per test starts with an empty memory cache; within one test the same URI
        // can still be answered from that cache.
        picasso = new Picasso.Builder(context).addRequestHandler(handler).build();
    }

    @After
    public void tearDown() throws Exception {
        worker.shutdown();
        server.shutdown();
    }

    /** Picasso's get() refuses the main thread, so it runs on the worker. */
    private Bitmap get(RequestCreator request) throws Exception {
        try {
            return worker.submit(request::get).get();
        } catch (ExecutionException e) {
            // Rethrowing the cause lets assertThrows(RuntimeException.class, ...) match what the
            // load threw rather than the ExecutionException wrapper.
            throw (Exception) e.getCause();
        }
    }

    /** Page 0 is 200x100 points: red top left, green top right, blue bottom left, nothing bottom right. */
    private File document(String password, int secondPageColor) throws Exception {
        // The name is fixed, so a second call within a test overwrites the same file;
        // aPdfThatCannotBeReadIsNotKept and destroyLastReadsTheDocumentAgain depend on that.
        File file = new File(folder.getRoot(), "doc.pdf");
        try (PDDocument doc = new PDDocument()) {
            // PDF y runs upward, so red at y 50..100 is the top left quarter, green at x 100..200,
            // y 50..100 the top right and blue at y 0..50 the bottom left; the bottom right is
            // never filled and reads back as 0.
            page(doc, 200, 100, RED, 0, 50, 100, 50, GREEN, 100, 50, 100, 50, BLUE, 0, 0, 100, 50);
            // Page 1 is 100x200 with only its top half (y 100..200) filled, so a pixel at (50, 50)
            // has the given colour and one at (50, 150) is 0.
            page(doc, 100, 200, secondPageColor, 0, 100, 100, 100);
            if (password != null) {
                // The user password is the one a request must pass as password=...; the owner
                // password is never used by the tests.
                doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    /** Each rectangle is a colour, then x, y, width and height in points. */
    private static void page(PDDocument doc, int width, int height, int... rects) throws Exception {
        PDPage page = new PDPage(new PDRectangle(width, height));
        doc.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
            // The varargs are read in groups of five; a length that is not a multiple of five
            // would run past the end of the array.
            for (int i = 0; i < rects.length; i += 5) {
                // java.awt.Color(int) takes the low 24 bits as RGB and makes the colour opaque, so
                // an Android ARGB constant gives the same red, green or blue.
                content.setNonStrokingColor(new java.awt.Color(rects[i]));
                content.addRect(rects[i + 1], rects[i + 2], rects[i + 3], rects[i + 4]);
                content.fill();
            }
        }
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private boolean claims(String uri) {
        return handler.canHandleRequest(new Request.Builder(Uri.parse(uri)).build());
    }

    @Test
    public void setUpKeepsTheFirstInstanceAndIsRefusedWithoutALicence() {
        // A different Context still returns the first instance, so after the first call the
        // context argument no longer matters.
        assertSame(handler, TWXPicassoHandler.getInstance(new ContextWrapper(context)));

        ReflectionHelpers.setStaticField(TWXPicassoHandler.class, "handler", null);
        // With the singleton cleared and no mock in place, Library.initialize answers 1 and
        // building the handler is expected to throw.
        assertThrows(RuntimeException.class, () -> TWXPicassoHandler.getInstance(context));
    }

    @Test
    public void claimsPdfPathsAndRequestsThatAskForIt() {
        // A path ending in .pdf is claimed, and handle_by_twixl=true claims any file.
        assertTrue(claims("/data/doc.pdf"));
        assertTrue(claims("/data/image.png?handle_by_twixl=true"));
        assertFalse(claims("/data/image.png"));
        // Expected to be refused even though the URI's path ends in .pdf.
        assertFalse(claims("/data/doc.pdf?page"));
        // A request built from a resource id has no URI at all and must also be refused.
        assertFalse(handler.canHandleRequest(new Request.Builder(1).build()));
    }

    @Test
    public void loadsATileOfAnImage() throws Exception {
        Bitmap image = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        image.eraseColor(BLUE);
        Paint red = new Paint();
        red.setColor(RED);
        // The red rectangle covers x 500..750 and y 300..600 of the 1000x600 blue image.
        new Canvas(image).drawRect(500, 300, 750, 600, red);
        File file = new File(folder.getRoot(), "image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Four columns of 1000 give 250 pixels and two rows of 600 give 300; x=2 starts at 500 and
        // y=1 at 300, so the tile is exactly the red rectangle and both its corners are red.
        Bitmap tile = get(picasso.load(file + "?handle_by_twixl=true&x=2&y=1&horizontalTimes=4&verticalTimes=2"));

        assertEquals(250, tile.getWidth());
        assertEquals(300, tile.getHeight());
        assertEquals(RED, tile.getPixel(0, 0));
        assertEquals(RED, tile.getPixel(249, 299));
    }

    @Test
    public void imageErrorsAndOtherSuffixes() throws Exception {
        File file = folder.newFile("image.jpg");
        // An empty file with tile parameters is expected to fail with an exception.
        assertThrows(RuntimeException.class, () -> get(picasso.load(file + "?handle_by_twixl=true&x=0")));
        // An empty .gif with no tile parameters is expected to give no bitmap rather than an
        // exception.
        assertNull(get(picasso.load(folder.newFile("image.gif") + "?handle_by_twixl=true")));
    }

    @Test
    public void rendersAPageAtItsOwnSize() throws Exception {
        // With no size in the query the page comes out at its 100x200 point size, one pixel per
        // point.
        Bitmap page = get(picasso.load(document(null, YELLOW) + "?page=1"));

        assertEquals(100, page.getWidth());
        assertEquals(200, page.getHeight());
        assertEquals(YELLOW, page.getPixel(50, 50));
        assertEquals(0, page.getPixel(50, 150));
    }

    @Test
    public void rendersTheLastRowTileOfAPageAtTheParentSize() throws Exception {
        // The assertions fit a tile of the right half of the 400x200 parent that reaches from
        // parent row 60 to the bottom: tile row 20 falls on parent row 80 in the green quarter,
        // tile row 50 on row 110 in the empty one.
        String query = "?page=0&parentWidth=400&parentHeight=200&splitwidth=100&splitheight=30&scale=2&x=1&y=1&verticalTimes=2";

        // A height of 0 lets Picasso keep the aspect ratio while fitting the width to 200.
        Bitmap tile = get(picasso.load(document(null, YELLOW) + query).resize(200, 0));

        assertEquals(200, tile.getWidth());
        assertEquals(140, tile.getHeight());
        assertEquals(GREEN, tile.getPixel(100, 20));
        assertEquals(0, tile.getPixel(100, 50));
    }

    @Test
    public void fillsBehindThePageWithTheColorOrWhiteForRgb565() throws Exception {
        File file = document(null, YELLOW);

        // The colour is passed as its decimal int, which for CYAN is negative; it is expected to
        // show only where the page draws nothing, such as the empty bottom right.
        Bitmap colored = get(picasso.load(file + "?page=0&color=" + CYAN));
        // RGB_565 has no alpha, so the empty bottom right is expected to come out white instead of
        // transparent.
        Bitmap opaque = get(picasso.load(file + "?page=0").config(Bitmap.Config.RGB_565));

        assertEquals(CYAN, colored.getPixel(150, 75));
        assertEquals(RED, colored.getPixel(50, 25));
        assertEquals(Bitmap.Config.RGB_565, opaque.getConfig());
        assertEquals(WHITE, opaque.getPixel(150, 75));
        assertEquals(RED, opaque.getPixel(50, 25));
    }

    @Test
    public void centerInsideRendersTheWholePageInsideTheSmallerTargetSide() throws Exception {
        // The 200x100 page fits inside 100x300 at half size, 100x50, so point (150, 75) of the
        // green quarter lands near pixel (75, 12).
        Request request = new Request.Builder(Uri.parse(document(null, YELLOW) + "?page=0")).resize(100, 300).centerInside().build();

        // Calling load directly returns the handler's own bitmap, before Picasso applies any
        // transformation of its own, so the 100x50 size comes from the handler.
        Bitmap page = worker.submit(() -> handler.load(request, 0).getBitmap()).get();

        assertEquals(100, page.getWidth());
        assertEquals(50, page.getHeight());
        assertEquals(GREEN, page.getPixel(75, 12));
    }

    @Test
    public void opensEncryptedPdfsWithThePasswordAndFailsPastTheLastPage() throws Exception {
        File file = document("secret", YELLOW);

        assertEquals(YELLOW, get(picasso.load(file + "?page=1&password=secret")).getPixel(50, 50));
        // A wrong password is expected to give no bitmap, not an exception.
        assertNull(get(picasso.load(file + "?page=1&password=wrong")));
        // The document has pages 0 and 1 only, so page 2 is expected to throw.
        assertThrows(RuntimeException.class, () -> get(picasso.load(file + "?page=2&password=secret")));
    }

    @Test
    public void aPdfThatCannotBeReadIsNotKept() throws Exception {
        File file = new File(folder.getRoot(), "doc.pdf");
        // The file does not exist yet, so this load must fail.
        assertThrows(RuntimeException.class, () -> get(picasso.load(file + "?page=1")));

        document(null, YELLOW);

        // The same URI now succeeds, so the earlier failure was not kept by the handler or by
        // Picasso.
        assertEquals(YELLOW, get(picasso.load(file + "?page=1")).getPixel(50, 50));
    }

    @Test
    public void rendersAPdfFromTheAssets() throws Exception {
        Bitmap page = get(picasso.load("asset.pdf?assets=true"));

        assertEquals(100, page.getWidth());
        assertEquals(BLUE, page.getPixel(25, 25));
        assertEquals(0, page.getPixel(75, 25));
    }

    @Test
    public void destroyLastReadsTheDocumentAgain() throws Exception {
        File file = document(null, YELLOW);
        // This load leaves the yellow document with the handler and the bitmap in Picasso's memory
        // cache.
        assertEquals(YELLOW, get(picasso.load(file + "?page=1")).getPixel(50, 50));

        document(null, GREEN);
        // Without destroyLast the handler would keep rendering the yellow document it already
        // read.
        handler.destroyLast();

        // NO_CACHE keeps Picasso's memory cache from answering with the yellow bitmap of the first
        // load.
        assertEquals(GREEN, get(picasso.load(file + "?page=1").memoryPolicy(MemoryPolicy.NO_CACHE)).getPixel(50, 50));
    }

    @Test
    public void rendersADownloadedPdf() throws Exception {
        handler.setDownloader(new OkHttp3Downloader(context));
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes(document(null, YELLOW)))));

        Bitmap page = get(picasso.load(server.url("/doc.pdf") + "?page=1"));

        assertEquals(YELLOW, page.getPixel(50, 50));
        // The default policy of 0 adds no Cache-Control header to the request.
        assertNull(server.takeRequest().getHeader("Cache-Control"));
    }

    @Test
    public void fetchesAPathThatStartsWithWwwOverHttps() throws Exception {
        String[] asked = new String[1];
        // The interceptor records the URL the handler asked for, then sends the call to the mock
        // server, so nothing leaves the test.
        handler.setDownloader(new OkHttp3Downloader(new OkHttpClient.Builder().addInterceptor(chain -> {
            asked[0] = chain.request().url().toString();
            return chain.proceed(chain.request().newBuilder().url(server.url("/doc.pdf")).build());
        }).build()));
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes(document(null, YELLOW)))));

        assertEquals(YELLOW, get(picasso.load("www.example.com/doc.pdf?page=1")).getPixel(50, 50));
        assertEquals("https://www.example.com/doc.pdf", asked[0]);
    }

    /** Called as Picasso calls it: Picasso itself passes only OFFLINE to a handler that does not retry. */
    private Picasso.LoadedFrom load(ExecutorService thread, String path, int networkPolicy) throws Exception {
        Request request = new Request.Builder(Uri.parse(server.url(path) + "?page=1")).build();
        // Only where the bytes came from is returned; the bitmap is discarded.
        return thread.submit(() -> handler.load(request, networkPolicy)).get().getLoadedFrom();
    }

    @Test
    public void networkPolicyDecidesWhetherTheCacheAnswers() throws Exception {
        handler.setDownloader(new OkHttp3Downloader(context));
        byte[] pdf = bytes(document(null, YELLOW));
        // Three responses serve the three requests that reach the server; max-age=60 lets the
        // downloader's disk cache answer a repeat without a request.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=60").setBody(new Buffer().write(pdf)));
        }

        assertEquals(Picasso.LoadedFrom.NETWORK, load(worker, "/doc.pdf", 0));
        // Another thread keeps no bytes of its own, so it asks the downloader, and the cache answers.
        assertEquals(Picasso.LoadedFrom.DISK, load(Executors.newSingleThreadExecutor(), "/doc.pdf", 0));
        // The policy is a bitmask of ordinals, as Picasso builds it; NO_CACHE skips the disk cache
        // and sends Cache-Control: no-cache.
        assertEquals(Picasso.LoadedFrom.NETWORK, load(Executors.newSingleThreadExecutor(), "/doc.pdf", 1 << NetworkPolicy.NO_CACHE.ordinal()));
        // Only the header this request carries is checked below.
        load(worker, "/other.pdf", 1 << NetworkPolicy.NO_STORE.ordinal());

        // The disk hit sent nothing, so the three recorded requests are the first load, the
        // NO_CACHE load and the NO_STORE load, in that order.
        assertNull(server.takeRequest().getHeader("Cache-Control"));
        assertEquals("no-cache", server.takeRequest().getHeader("Cache-Control"));
        assertEquals("no-store", server.takeRequest().getHeader("Cache-Control"));
    }

    @Test
    public void anUnsuccessfulDownloadFails() throws Exception {
        handler.setDownloader(new OkHttp3Downloader(context));
        server.enqueue(new MockResponse().setResponseCode(404));

        // A 404 answer is expected to fail the load rather than give an empty bitmap.
        assertThrows(RuntimeException.class, () -> get(picasso.load(server.url("/missing.pdf") + "?page=0")));
    }
}
