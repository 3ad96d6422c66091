/*
 * Turns Picasso requests for PDF pages, or for tiles of JPG and PNG files, into bitmaps.
 * canHandleRequest accepts a URI whose path contains ".pdf" or whose query has
 * handle_by_twixl=true, and load then dispatches on the path's ending; other endings give null.
 * PDF bytes come from app assets, from the network through the Downloader given to setDownloader,
 * or from a local file, and are kept per calling thread in pdfDocs until destroyLast clears them.
 * Query parameters parsed by Path pick the page, scale, tile size, tile coordinates and fill
 * colour. Each request parses and renders the page anew from the kept bytes.
 */
package com.allalin.pdflibrary.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.ArrayMap;
import android.util.Log;
import android.util.LongSparseArray;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.common.Library;
import com.foxit.sdk.common.Progressive;
import com.foxit.sdk.common.Renderer;
import com.foxit.sdk.common.fxcrt.Matrix2D;
import com.foxit.sdk.pdf.PDFDoc;
import com.foxit.sdk.pdf.PDFPage;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * getInstance creates one shared instance on its first call and returns that instance afterwards;
 * the constructor is private.
 */
public class TWXPicassoHandler extends RequestHandler {

    static {
        System.loadLibrary("rdk");
    }

    private Context appContext;
    private Downloader downloader;
    private BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    /**
     * Keyed by the id of the thread running loadPdf, so each thread holds at most one document's
     * bytes. All access synchronizes on the map itself.
     */
    private LongSparseArray<TWXPDFInfo> pdfDocs = new LongSparseArray<>();

    private static TWXPicassoHandler handler;

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static TWXPicassoHandler getInstance(Context context){
        if (TWXPicassoHandler.handler == null){
            TWXPicassoHandler.handler = new TWXPicassoHandler(context);
        }
        return TWXPicassoHandler.handler;
    }

    private TWXPicassoHandler(Context context){
        try {
            // A nonzero status from Library.initialize counts as failure and is rethrown
            // unchecked, so the first getInstance call fails. Only the application context is
            // kept, which outlives any activity passed in.
            if (Library.initialize("YOUR_FOXIT_SN", "YOUR_FOXIT_KEY") != 0) {
                throw new Exception("FAILED TO LOAD LIBRARY");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        this.appContext = context.getApplicationContext();
    }

    /**
     * Maps Picasso's network policy bits onto OkHttp cache control. A policy of 0 adds no header.
     * Otherwise, for example, a policy that forbids reading the disk cache but allows writing
     * yields only noCache.
     */
    private static Request createRequest(String path, int networkPolicy) {
        CacheControl build;
        if (networkPolicy != 0) {
            CacheControl.Builder builder = new CacheControl.Builder();
            if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                builder.noCache();
            }
            if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                builder.noStore();
            }
            build = builder.build();
        } else {
            build = null;
        }
        // A path that starts with www. has no scheme, so it is fetched over https.
        Request.Builder b = new Request.Builder().url(path.startsWith("www.") ? "https://" + path : path);
        if (build != null) {
            b.cacheControl(build);
        }
        return b.build();
    }

    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public boolean canHandleRequest(com.squareup.picasso.Request data) {
        // Building the Path throws on a query key with no '=', so such URIs are logged and refused
        // rather than crashing Picasso.
        try{
            if (data.uri != null){
                Path path = new Path(data.uri.toString());
                return path.getPath().contains(".pdf") || (path.getParam("handle_by_twixl") != null && path.getParam("handle_by_twixl").equals("true"));
            }else{
                return false;
            }
        }catch(Exception e){
            Log.e(this.getClass().getSimpleName(), "PICASSO CRASH:"+data.uri+" CRASHED", e);
            return false;
        }
    }

    /**
     * Gets the document bytes, from the per-thread cache or a fresh read, then loads the document,
     * parses the requested page and renders it into a bitmap sized by the request and the tile
     * parameters. Any failure is logged and rethrown unchecked.
     */
    private Result loadPdf(Path path, com.squareup.picasso.Request data, int networkPolicy){
        try{
            int loadStatus = 1;
            Picasso.LoadedFrom loading = Picasso.LoadedFrom.DISK;

            long id = Thread.currentThread().getId();
            String password = "";

            // Absent parameters fall back to defaults: page 0, no password, tile sizes and
            // coordinates 0, scale 1. A present but non-numeric value throws and fails the
            // request.
            int page = path.getParam("page")!=null?Integer.parseInt(path.getParam("page")):0;
            if (path.getParam("password")!= null)
                password = path.getParam("password");
            int splitWidth = path.getParam("splitwidth")!=null?Integer.parseInt(path.getParam("splitwidth")):0;
            int splitHeight = path.getParam("splitheight")!=null?Integer.parseInt(path.getParam("splitheight")):0;
            double zoom = path.getParam("scale")!=null?Double.parseDouble(path.getParam("scale")):1;
            int xCoord = path.getParam("x")!=null?Integer.parseInt(path.getParam("x")):0;
            int yCoord = path.getParam("y")!=null?Integer.parseInt(path.getParam("y")):0;
            int horizontalTimes = path.getParam("horizontalTimes")!=null?Integer.parseInt(path.getParam("horizontalTimes")):0;
            int verticalTimes = path.getParam("verticalTimes")!=null?Integer.parseInt(path.getParam("verticalTimes")):0;
            boolean assets = path.getParam("assets")!=null?path.getParam("assets").equals("true"):false;

            TWXPDFInfo pdfInfo;
            synchronized (pdfDocs) {
                pdfInfo = pdfDocs.get(id);
                // Cached bytes are reused only when this thread last loaded the same path;
                // otherwise they are dropped and read again below.
                if (pdfInfo == null || (pdfInfo.path!=null && !pdfInfo.path.equals(path.getPath()))){
                    pdfDocs.remove(id);
                    pdfInfo = null;
                }
            }

            if (pdfInfo == null){
                if (assets){
                    InputStream stream = null;
                    try {
                        stream = appContext.getResources().getAssets().open(path.getPath());
                    }catch(Exception e){ throw e; }
                    // The buffer is sized from available() and filled by a single read.
                    byte[] buffer = new byte[stream.available()];
                    BufferedInputStream bufferStream = new BufferedInputStream(stream);
                    bufferStream.read(buffer, 0, buffer.length);
                    bufferStream.close();
                    stream.close();
                    pdfInfo = new TWXPDFInfo(buffer, path.getPath());
                }else{
                    if (path.getPath().startsWith("www.") || path.getPath().startsWith("http") || (path.getPath().startsWith("https") && downloader != null)){
                        Response response = downloader.load(TWXPicassoHandler.createRequest(path.getPath(), networkPolicy));
                        ResponseBody body = response.body();
                        if (response.isSuccessful()){
                            // A response with no cache response came over the network; otherwise
                            // it is reported as loaded from disk.
                            if (response.cacheResponse() == null){
                                loading = Picasso.LoadedFrom.NETWORK;
                            }else{
                                loading = Picasso.LoadedFrom.DISK;
                            }
                            pdfInfo = new TWXPDFInfo(body.bytes(), path.getPath());
                        }else{
                            body.close();
                            throw new RuntimeException("SOMETHING WHENT WRONG IN DOWNLOAD");
                        }
                        body.close();
                    }else{
                        File f = new File(path.getPath());
                        // The file length is cast to int, and a single read fills the buffer. A
                        // file that cannot be opened or read fails the request, and nothing is
                        // cached under this path.
                        byte[] buffer = new byte[(int) f.length()];
                        try {
                            BufferedInputStream bufferStream = new BufferedInputStream(new FileInputStream(f));
                            bufferStream.read(buffer, 0, buffer.length);
                            bufferStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            throw e;
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                        pdfInfo = new TWXPDFInfo(buffer, path.getPath());
                    }
                }
            }
            // The entry is stored again even when it was reused, so the map always holds this
            // thread's latest document.
            synchronized (pdfDocs) {
                pdfDocs.remove(id);
                pdfDocs.put(id, pdfInfo);
            }

            PDFDoc pdfDoc = new PDFDoc(pdfInfo.bytes);

            // The load runs in steps: resume is called while it returns 1, and a final status of 0
            // ends the request with null.
            Progressive progressive = pdfDoc.startLoad(password.getBytes(), true, null);
            while (loadStatus == 1) {
                loadStatus = progressive.resume();
            }
            if (loadStatus == 0){
                return null;
            }
            PDFPage pdfPage = pdfDoc.getPage(page);
            // An empty page skips parsing; an unparsed page is parsed in steps the same way as the
            // load above.
            if (!pdfPage.isEmpty()) {
                if (!pdfPage.isParsed()) {
                    progressive = pdfPage.startParse(0, null, false);
                    int parseStatus = 1;
                    while (parseStatus == 1) {
                        parseStatus = progressive.resume();
                    }
                    if (parseStatus == 0) {
                        return null;
                    }
                }
            }

            // A target dimension of 0 falls back to the page's own size.
            double height = data.targetHeight==0?pdfPage.getHeight():data.targetHeight;
            double width = data.targetWidth==0?pdfPage.getWidth():data.targetWidth;

            if (width != 0 && height != 0){
                Matrix2D matrix = null;
                Bitmap m = null;
                // The smaller target side becomes the side of a square the page is fitted into.
                // Target 400x600 on a 600x800 page: height becomes 400, the scales are 0.667 and
                // 0.5, the smaller 0.5 wins, and the bitmap is 300x400.
                if (data.centerInside) {
                    // use the smaller of the two target sides
                    if (!(width > height)) {
                        height = width;
                    }
                    double originalWidth = pdfPage.getWidth();
                    double originalHeight = pdfPage.getHeight();
                    double _relWidth = height/originalWidth;
                    double _relHeight = height/originalHeight;
                    double _rel = _relWidth < _relHeight?_relWidth:_relHeight;

                    double nWidth = originalWidth*_rel;
                    double nHeight = originalHeight*_rel;

                    m = Bitmap.createBitmap((int) Math.round(nWidth), (int) Math.round(nHeight), Bitmap.Config.ARGB_8888);

                    // Offsets are negated so the tile at (x, y) of size splitwidth and
                    // splitheight, each times scale, lands at the bitmap's origin.
                    matrix = pdfPage.getDisplayMatrix((int) Math.round((splitWidth * zoom)) * xCoord * -1, (int) Math.round(splitHeight * zoom) * yCoord * -1, (int) Math.ceil(nWidth), (int) Math.ceil(nHeight), 0);
                }else{
                    int actualWidth;
                    int actualHeight;
                    // parentWidth and parentHeight give the size of the whole rendered page.
                    // Without them, or if they fail to parse, the page keeps its aspect at the
                    // target width: width 500 on a 600x800 page gives height ceil(800*500/600) =
                    // 667.
                    if (path.parameters.get("parentWidth")!=null && path.parameters.get("parentHeight")!=null){
                        try{
                            actualWidth = (int)Math.ceil(Double.parseDouble(path.parameters.get("parentWidth")));
                            actualHeight = (int)Math.ceil(Double.parseDouble(path.parameters.get("parentHeight")));
                        }catch(Exception e){
                            actualHeight = (int)Math.ceil((pdfPage.getHeight()*(width/pdfPage.getWidth())));
                            actualWidth = (int) Math.ceil(width);
                        }
                    }else {
                        actualHeight = (int)Math.ceil((pdfPage.getHeight()*(width/pdfPage.getWidth())));
                        actualWidth = (int) Math.ceil(width);
                    }

                    // Tile offsets in pixels: splitwidth 256, scale 2 and x 3 give 512*3 = 1536,
                    // which is negated below to shift the page left.
                    int splitWidthPx = (int) Math.round(splitWidth * zoom);
                    int xDifference = splitWidthPx * xCoord;


                    int splitHeightPx = (int) Math.round((splitHeight * zoom));
                    int yDifference = splitHeightPx * yCoord;

                    // the last row of tiles only covers the remaining height
                    if (verticalTimes > 1 && verticalTimes == yCoord + 1 ){
                        height = actualHeight - yDifference;
                    }
                    xDifference *= -1;
                    yDifference *= -1;

                    // The color parameter is parsed as a signed int colour and fills the bitmap
                    // before rendering, so it shows through wherever the page leaves pixels
                    // transparent.
                    m = Bitmap.createBitmap((int) Math.ceil(width), (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
                    if (path.getParam("color")!=null)
                        m.eraseColor(Integer.parseInt(path.getParam("color")));

                    // The display matrix maps the page onto an actualWidth by actualHeight area
                    // shifted by the negative offsets; only the part inside the bitmap is drawn.
                    matrix = pdfPage.getDisplayMatrix(xDifference, yDifference, actualWidth, actualHeight, 0);
                }
                Renderer renderer = new Renderer(m, true);
                progressive = renderer.startRender(pdfPage, matrix, null);
                int prog = 1;
                // Rendering runs in steps until resume stops returning 1.
                while (prog == 1){
                    prog = progressive.resume();
                }

                // ARGB_8888 or a null config returns the rendered bitmap as it is. Any other
                // config gets a copy drawn onto a new bitmap; RGB_565 is filled with white first
                // so transparent page areas come out white.
                if (Bitmap.Config.ARGB_8888 == data.config) {
                    return new Result(m, loading);
                } else if (data.config != null) {
                    Bitmap newBitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), data.config);
                    Canvas canvas = new Canvas(newBitmap);
                    if (data.config == Bitmap.Config.RGB_565){
                        canvas.drawARGB(255, 255, 255, 255);
                    }
                    canvas.drawBitmap(m, 0, 0, new Paint());
                    return new Result(newBitmap, loading);
                } else {
                    return new Result(m, loading);
                }
            }
        } catch (Exception e){
            Log.e("Picasso", "ERROR", e);
            throw new RuntimeException(e);
        }

        // Reached only when the width or height is 0, which yields no bitmap.
        return null;
    }

    /**
     * Cuts the image into horizontalTimes columns and verticalTimes rows and decodes only tile (x,
     * y). A 1000x600 image with 4 columns and 3 rows has 250x200 tiles, so x 1 and y 2 decode
     * Rect(250, 400, 500, 600). A missing count defaults to 0, the integer division throws, and
     * the request fails with a RuntimeException.
     */
    private Result loadImage(Path path, com.squareup.picasso.Request data){
        int x = path.getParam("x")!=null?Integer.parseInt(path.getParam("x")):0;
        int y = path.getParam("y")!=null?Integer.parseInt(path.getParam("y")):0;
        int horizontalTimes = path.getParam("horizontalTimes")!=null?Integer.parseInt(path.getParam("horizontalTimes")):0;
        int verticalTimes = path.getParam("verticalTimes")!=null?Integer.parseInt(path.getParam("verticalTimes")):0;

        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path.getPath(), true);
            int height = decoder.getHeight();
            int width = decoder.getWidth();
            height /= verticalTimes;
            width /= horizontalTimes;

            int left = x*width;
            int top = y*height;
            Rect rect = new Rect(left,top,left+width,top+height);
            Bitmap bitmap = decoder.decodeRegion(rect, bitmapOptions);
            // The decoder is released once the region is decoded; the returned bitmap stays
            // usable.
            decoder.recycle();
            return new Result(bitmap, Picasso.LoadedFrom.DISK);
        }catch(Exception e){
            Log.e("PICASSO ERROR", "PICASSO ERROR", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears every thread's cached bytes, not only the caller's, so each thread's next request
     * reads its document again.
     */
    public void destroyLast(){
        synchronized (pdfDocs) {
            pdfDocs.clear();
        }
    }

    @Override
    public Result load(com.squareup.picasso.Request data, int networkPolicy) {
        Path path = new Path(data.uri.toString());

        // The endings are checked case-sensitively on the path without its query.
        if (path.getPath().endsWith(".pdf")){
            return loadPdf(path, data, networkPolicy);
        }else if (path.getPath().endsWith(".jpg") || path.getPath().endsWith(".png")){
            return loadImage(path, data);
        }else{
            return null;
        }
    }

    /**
     * Holds a document's raw bytes and the path they came from; loadPdf compares that path to
     * decide whether the bytes can be reused.
     */
    private static class TWXPDFInfo{

        private byte[] bytes;
        private String path;

        public TWXPDFInfo(byte[] bytes, String path) throws PDFException {
            this.bytes = bytes;
            this.path = path;
        }
    }

    /**
     * Splits a URI string at its first '?' into a path and key=value pairs joined by '&'.
     * "a.pdf?page=2&x=1" gives path "a.pdf" with page=2 and x=1; a key that repeats keeps its last
     * value.
     */
    private class Path{

        private Map<String, String> parameters;
        private String path;

        /**
         * "%20" becomes a space and "%2B" a plus; other escapes are kept as they are.
         */
        Path(String s){
            s = s.replace("%20", " ");
            s = s.replace("%2B", "+");

            parameters = new HashMap<>();
            if (s.indexOf('?') != -1){
                this.path = s.substring(0, s.indexOf('?'));

                int start = s.indexOf('?');
                start++;

                parameters = new ArrayMap<>();
                // When no '&' follows, indexOf returns -1, so start becomes 0 and the loop ends
                // after the last pair.
                while (start > 0){
                    // A pair with no '=' makes indexOf return -1 and the substring call throw,
                    // which fails the whole parse.
                    String key = s.substring(start, s.indexOf("=", start));

                    String v = s.indexOf('&', start)!=-1?s.substring(s.indexOf("=", start) + 1, s.indexOf('&', start)): s.substring(s.indexOf("=", start) + 1);

                    start = s.indexOf('&', start) + 1;

                    this.parameters.put(key, v);
                }
            }else{
                this.path = s;
            }
        }

        private String getParam(String key){
            return parameters.get(key);
        }

        String getPath(){
            return path;
        }
    }
}
