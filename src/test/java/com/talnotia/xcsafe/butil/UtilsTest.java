package com.talnotia.xcsafe.butil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.sun.net.httpserver.HttpServer;
import com.talnotia.xcsafe.bapplication.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Encodes a blank bitmap as a JPEG at quality 90, so that decode tests get real header
     * dimensions without any image file.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void bitmaps() throws Exception {
        // Saving is tried first with storage mounted and then unmounted, so the test sees both the
        // success path and the refused one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap bitmap = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        String path = BitmapUtils.saveBitmap(bitmap, 80, "a.jpg");
        assertEquals(AppConfig.savePath + "a.jpg", path);
        assertEquals(2000, BitmapFactory.decodeFile(path).getWidth());
        // A null bitmap gives the empty string, while unmounted storage gives null; the test tells
        // these two outcomes apart.
        assertEquals("", BitmapUtils.saveBitmap(null, 80, "b.jpg"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(BitmapUtils.saveBitmap(bitmap, 80, "b.jpg"));

        // With a limit of 1000, the 2000x1000 bitmap halves to 1000x500 and keeps its 2:1 ratio.
        Bitmap scaled = BitmapUtils.scaleBitmap(bitmap, 1000);
        assertEquals(1000, scaled.getWidth());
        assertEquals(500, scaled.getHeight());
        // A bitmap already within 1200 comes back as the same instance, not as a copy.
        assertSame(scaled, BitmapUtils.scaleBitmap(scaled, 1200));

        // 1000x800 on the 320x470 screen: sqrt(800000 / 150400) gives 3, rounded up to 4
        byte[] bytes = jpeg(1000, 800);
        // With the sample size of 4 from the comment above, 1000 wide becomes 250.
        assertEquals(250, BitmapUtils.decodeBytes(bytes).getWidth());
        File file = new File(app.getCacheDir(), "big.jpg");
        Files.write(file.toPath(), bytes);
        // The same bytes read from a file give 800 / 4 = 200 in height, so both decode paths
        // agree.
        assertEquals(200, BitmapUtils.decodeFile(file.getPath()).getHeight());
        // An empty path gives null rather than throwing.
        assertNull(BitmapUtils.decodeFile(""));
    }

    @Test
    public void files() throws Exception {
        File dir = new File(app.getCacheDir(), "dir");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        Files.write(new File(dir, "a").toPath(), new byte[100]);
        Files.write(new File(sub, "b").toPath(), new byte[50]);
        // Beyond the 100 and 50 bytes of the two files, the expected size adds sub.length(), the
        // length File reports for the subdirectory itself.
        assertEquals(150 + sub.length(), FileUtils.getDirectorySize(dir));
        // A plain file instead of a directory gives 0.
        assertEquals(0, FileUtils.getDirectorySize(new File(dir, "a")));

        // Below 1024 the size is printed as a whole number of bytes; above that it has two
        // decimals, for example 1536 / 1024 = 1.50KB.
        assertEquals("5B", FileUtils.formatSize(5));
        assertEquals("1.50KB", FileUtils.formatSize(1536));
        assertEquals("2.00MB", FileUtils.formatSize(2 * 1024 * 1024));
        // 3L keeps the product a long, because 3 * 1024^3 = 3221225472 is more than an int can
        // hold; the unit here is "G", not "GB".
        assertEquals("3.00G", FileUtils.formatSize(3L * 1024 * 1024 * 1024));

        File copy = new File(dir, "x/y/a");
        // The copy target's parent folders x/y don't exist yet, so passing this shows that
        // copyFile creates them.
        assertTrue(FileUtils.copyFile(new File(dir, "a").getPath(), copy.getPath()));
        assertEquals(100, copy.length());
        // A missing source gives false.
        assertFalse(FileUtils.copyFile(new File(dir, "none").getPath(), copy.getPath()));
    }

    /**
     * Fills in only the dimensions, as a bounds-only decode would, so that the calculator works
     * from these sizes alone.
     */
    private static BitmapFactory.Options bounds(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    @Test
    public void sampleSize() {
        // 4000x3000 is 12,000,000 pixels; halving once still leaves 2000x1500 = 3,000,000, which
        // is over 2,073,600, while a factor of 4 leaves 750,000, so the expected answer is 4.
        assertEquals(4, SampleSizeCalculator.calculateInSampleSize(bounds(4000, 3000), -1, 2073600));
        // At a factor of 8, 125x125 = 15,625 is still over 10,000; at 16 it comes to about 3,906.
        assertEquals(16, SampleSizeCalculator.calculateInSampleSize(bounds(1000, 1000), -1, 10000));
        // 4000 / 4 = 1000 is the first power of two that reaches the 1000 side; 2 leaves 2000.
        assertEquals(4, SampleSizeCalculator.calculateInSampleSize(bounds(4000, 3000), 1000, -1));
        // With both limits at -1 the expected factor is 1, so -1 works as "no limit".
        assertEquals(1, SampleSizeCalculator.calculateInSampleSize(bounds(4000, 3000), -1, -1));
        // The pixel limit wins over the side length
        assertEquals(8, SampleSizeCalculator.calculateInSampleSize(bounds(4000, 3000), 2000, 200000));
    }

    @Test
    public void signatureCheckRefusesOthers() {
        // A null name, a package that isn't installed, and a package under the app's prefix with a
        // different certificate must all be refused.
        assertFalse(SignatureVerifier.isSignedByApp(app, null));
        assertFalse(SignatureVerifier.isSignedByApp(app, "org.example.other"));
        assertFalse(SignatureVerifier.isSignedByApp(app, "com.talnotia.xcsafe.missing"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.talnotia.xcsafe.other";
        other.signatures = new Signature[]{new Signature(Base64.getDecoder().decode("MIIBdTCCARugAwIBAgIUPlOzbHRG5C5qeeQzdUHVejrw7iowCgYIKoZIzj0EAwIwEDEOMAwGA1UEAwwFT3RoZXIwHhcNMjYxMjE5MTIwNzI5WhcNMzYxMjE2MTIwNzI5WjAQMQ4wDAYDVQQDDAVPdGhlcjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABGRPS/8qZOVF5AM/J+jptpjPU47/kuyA6txuwozUH1H6MgWpK0SpvgjOWZlTuMGGl6meLiOrSgVB3C89vu4vLa2jUzBRMB0GA1UdDgQWBBS2fi+1nwrjiHHZMwr3IWbVoewGxDAfBgNVHSMEGDAWgBS2fi+1nwrjiHHZMwr3IWbVoewGxDAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIH6Atq4wRJx2/Ezb/HSTTqOHdmfO/D3MzHH37bfim0tAAiEA5RaaWcOn30ydKx0NpwC2W3UUGZbQYOzq88KmMWSL3z0="))};
        // Registering the package with the shadow PackageManager lets the verifier find it and
        // compare its certificate.
        shadowOf(app.getPackageManager()).installPackage(other);
        assertFalse(SignatureVerifier.isSignedByApp(app, "com.talnotia.xcsafe.other"));
    }

    @Test
    public void keys() {
        // Splitting "ab" into "a" and "b" gives the same key, so the parts are joined before
        // keying, and their order matters.
        assertEquals(StringHelper.buildKey("ab"), StringHelper.buildKey("a", "b"));
        assertNotEquals(StringHelper.buildKey("a", "b"), StringHelper.buildKey("b", "a"));
        // A 25-character input loses characters 10 to 19; a 20-character one loses its last ten; a
        // 19-character one comes back unchanged.
        assertEquals("0123456789klmno", StringHelper.removeSegment("0123456789abcdefghijklmno"));
        assertEquals("0123456789", StringHelper.removeSegment("0123456789abcdefghij"));
        assertEquals("0123456789abcdefghi", StringHelper.removeSegment("0123456789abcdefghi"));
    }

    @Test
    public void urlLoaderFetchesThroughItsModelCache() throws Exception {
        // Port 0 picks a free port; each context answers with a one-byte body, its own name.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (final String name : new String[]{"a", "b"}) {
            server.createContext("/" + name, exchange -> {
                exchange.sendResponseHeaders(200, 1);
                exchange.getResponseBody().write(name.getBytes());
                exchange.close();
            });
        }
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        UrlStreamLoader.UrlStreamLoaderFactory factory = new UrlStreamLoader.UrlStreamLoaderFactory();
        ModelLoader<GlideUrl, InputStream> loader = factory.build(app, null);
        assertEquals("a", read(loader.getResourceFetcher(new Photo(base + "a"), 0, 0).loadData(Priority.NORMAL)));
        // An equal model from another loader of the factory resolves to the cached one
        assertEquals("a", read(factory.build(app, null).getResourceFetcher(new Photo(base + "b"), 0, 0).loadData(Priority.NORMAL)));
        // A loader made directly rather than through the factory doesn't share that model cache,
        // so it fetches /b itself.
        assertEquals("b", read(new UrlStreamLoader().getResourceFetcher(new Photo(base + "b"), 0, 0).loadData(Priority.NORMAL)));
        server.stop(0);
    }

    /** URLs that are equal for the cache whatever their address. */
    private static class Photo extends GlideUrl {
        Photo(String url) {
            super(url);
        }

        /**
         * GlideUrl bases equals and hashCode on getCacheKey, so this fixed key makes any two Photo
         * instances equal, whatever their URLs.
         */
        @Override
        public String getCacheKey() {
            return "photo";
        }
    }

    private static String read(InputStream in) throws Exception {
        // Reads the stream to its end with the platform charset, which is enough for the single
        // ASCII letter each context sends.
        String text = new String(in.readAllBytes());
        in.close();
        return text;
    }
}
