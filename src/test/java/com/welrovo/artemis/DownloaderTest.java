/*
 * Drives Downloader against a MockWebServer the way the engine does. setUp points its info and
 * base URLs at the server, each exec call runs on a thread, and awaitStatus polls until the status
 * leaves "0". A file-info JSON is fetched before download_exec so the file's size and CRC are
 * known. The tests then check the saved file, the .temp file that resuming reads, the Range
 * header, status "1" or "-1" and the error codes: "1" for unparsable JSON, "3" for a CRC mismatch
 * and "5" for an HTTP answer it refuses.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.NativeActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest
{
    /**
     * 36 ASCII bytes, so the resume offsets 10 and 12 fall inside the body.
     */
    private static final byte[] DATA = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII);

    /**
     * As a JUnit rule the server starts before each test and shuts down after it, so queued
     * responses never carry over between tests.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    private final NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();

    @Before
    public void setUp()
    {
        Downloader.download_init(activity, "");
        // The URLs are set after download_init so they point at this test's server port.
        Downloader.info_url_set(activity, server.url("/info.json").toString());
        Downloader.base_url_set(activity, server.url("/files/").toString());
    }

    // Polls as the engine does, until the thread leaves status 0.
    private String awaitStatus() throws InterruptedException
    {
        // 200 polls of 50 ms cap the wait near 10 seconds; after that the status is returned as it
        // stands, so a stuck thread fails an assertion instead of hanging.
        for (int i = 0; i < 200 && "0".equals(Downloader.download_status_get(activity, "")); i++)
        {
            Thread.sleep(50);
        }
        return Downloader.download_status_get(activity, "");
    }

    private static String crcOf(byte[] data)
    {
        CRC32 crc = new CRC32();
        crc.update(data);
        // Uppercase hex without leading zeros, the form written into the info JSON; a CRC of
        // 0x0001A2B3 becomes "1A2B3".
        return Long.toHexString(crc.getValue()).toUpperCase(Locale.ENGLISH);
    }

    private void fetchInfo(String json) throws InterruptedException
    {
        // The answer is queued before the call, because the thread's request takes the next queued
        // response.
        server.enqueue(new MockResponse().setBody(json));
        Downloader.download_exec_file_info(activity, "");
        awaitStatus();
    }

    private void download(MockResponse response) throws Exception
    {
        fetchInfo("{\"a.bin\": {\"version\": 1, \"size\": " + DATA.length + ", \"crc\": \"" + crcOf(DATA) + "\"}}");
        // Consumes the info request so a test's later takeRequest sees the file request and its
        // Range header.
        server.takeRequest();
        server.enqueue(response);
        // The name matches the info entry's key and the saved file's name.
        Downloader.file_name_set(activity, "a.bin");
        Downloader.download_exec(activity, "");
        awaitStatus();
    }

    // A 206 answer carrying the file from start on.
    private static MockResponse partial(int start)
    {
        // partial(10) sends Content-Range "bytes 10-35/36" with the 26 bytes from offset 10.
        return new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + start + "-" + (DATA.length - 1) + "/" + DATA.length)
                .setBody(new Buffer().write(DATA, start, DATA.length - start));
    }

    private File saved(String name)
    {
        return new File(Downloader.file_save_path_get(activity, ""), name);
    }

    private void writeTemp(int length) throws Exception
    {
        // Leaves the first length bytes as a partial temp file for Downloader to resume from.
        Files.write(saved("a.bin.temp").toPath(), Arrays.copyOf(DATA, length));
    }

    @Test
    public void fileInfoGivesVersionAndSizePerFile() throws Exception
    {
        fetchInfo("{\"a.bin\": {\"version\": 2, \"size\": 123, \"crc\": \"1A2B3C\"}, \"b.bin\": {\"version\": 7, \"size\": 45}}");

        assertEquals("1", Downloader.download_status_get(activity, ""));
        assertEquals("0", Downloader.download_error_get(activity, ""));
        assertEquals("2", Downloader.file_info_version_get(activity, "a.bin"));
        assertEquals("123", Downloader.file_info_size_get(activity, "a.bin"));
        assertEquals("7", Downloader.file_info_version_get(activity, "b.bin"));
        assertEquals("45", Downloader.file_info_size_get(activity, "b.bin"));
        // A name absent from the info, like c.bin, reports "0" for both version and size; b.bin
        // shows that crc may be left out.
        assertEquals("0", Downloader.file_info_version_get(activity, "c.bin"));
        assertEquals("0", Downloader.file_info_size_get(activity, "c.bin"));
    }

    @Test
    public void fileInfoErrors() throws Exception
    {
        server.enqueue(new MockResponse().setResponseCode(404));
        Downloader.download_exec_file_info(activity, "");
        assertEquals("-1", awaitStatus());
        // A 404 on the info request gives error "5"; the unparsable body below gives error "1"
        // instead.
        assertEquals("5", Downloader.download_error_get(activity, ""));

        fetchInfo("not json");
        assertEquals("-1", Downloader.download_status_get(activity, ""));
        assertEquals("1", Downloader.download_error_get(activity, ""));
    }

    @Test
    public void downloadsAWholeFile() throws Exception
    {
        download(new MockResponse().setBody(new Buffer().write(DATA)));

        assertEquals("1", Downloader.download_status_get(activity, ""));
        // The percent is a fraction as a float string, so a finished file reads "1.0".
        assertEquals("1.0", Downloader.download_percent_get(activity, ""));
        assertEquals(String.valueOf(DATA.length), Downloader.file_size_get(activity, "a.bin"));
        assertArrayEquals(DATA, Files.readAllBytes(saved("a.bin").toPath()));
        assertFalse(saved("a.bin.temp").exists());
        // With no temp file the request carries no Range header.
        assertNull(server.takeRequest().getHeader("Range"));
    }

    @Test
    public void aWrongCrcLeavesNoFile() throws Exception
    {
        byte[] broken = DATA.clone();
        // One changed byte keeps the size right, so only the CRC check can reject it, and both the
        // temp and final file are removed.
        broken[3] = 'X';
        download(new MockResponse().setBody(new Buffer().write(broken)));

        assertEquals("-1", Downloader.download_status_get(activity, ""));
        assertEquals("3", Downloader.download_error_get(activity, ""));
        assertFalse(saved("a.bin").exists());
        assertFalse(saved("a.bin.temp").exists());
    }

    @Test
    public void resumesFromThePartialTempFile() throws Exception
    {
        writeTemp(10);
        download(partial(10));

        // The 10-byte temp file makes the request ask for bytes=10-, and the 206 body completes
        // it.
        assertEquals("bytes=10-", server.takeRequest().getHeader("Range"));
        assertEquals("1", Downloader.download_status_get(activity, ""));
        assertEquals("1.0", Downloader.download_percent_get(activity, ""));
        assertArrayEquals(DATA, Files.readAllBytes(saved("a.bin").toPath()));
    }

    @Test
    public void resumesATempFileBeyond2GB() throws Exception
    {
        // 2^31 is one past Integer.MAX_VALUE, so the temp length and Range start must stay longs;
        // setLength extends the file without writing its bytes.
        long start = 1L << 31;
        try (RandomAccessFile temp = new RandomAccessFile(saved("a.bin.temp"), "rw"))
        {
            temp.setLength(start);
        }
        download(new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + start + "-" + (start + DATA.length - 1) + "/" + (start + DATA.length))
                .setBody(new Buffer().write(DATA)));

        assertEquals("bytes=" + start + "-", server.takeRequest().getHeader("Range"));
        // The appended bytes reach the CRC check, which the sparse zeros fail.
        assertEquals("3", Downloader.download_error_get(activity, ""));
        assertFalse(saved("a.bin.temp").exists());
    }

    @Test
    public void aRangeStartingElsewhereKeepsTheTempFile() throws Exception
    {
        writeTemp(10);
        // The answer's range starts at 12 while the temp holds 10 bytes, so it is refused with
        // error "5" and the temp file is left at 10 bytes.
        download(partial(12));

        assertEquals("-1", Downloader.download_status_get(activity, ""));
        assertEquals("5", Downloader.download_error_get(activity, ""));
        assertEquals(10, saved("a.bin.temp").length());
        assertFalse(saved("a.bin").exists());
    }

    @Test
    public void aRangeNotSatisfiableDropsTheTempFile() throws Exception
    {
        writeTemp(10);
        // A 416 to the ranged request fails with error "5" and drops the temp file instead of
        // keeping it.
        download(new MockResponse().setResponseCode(416));

        assertEquals("-1", Downloader.download_status_get(activity, ""));
        assertEquals("5", Downloader.download_error_get(activity, ""));
        assertFalse(saved("a.bin.temp").exists());
    }

    @Test
    public void aWholeBodyAnswerToARangeRewritesTheTempFile() throws Exception
    {
        writeTemp(10);
        // A plain 200 answer to a ranged request holds the whole file, so the temp is rewritten
        // from the start rather than appended to, and the CRC passes.
        download(new MockResponse().setBody(new Buffer().write(DATA)));

        assertEquals("1", Downloader.download_status_get(activity, ""));
        assertArrayEquals(DATA, Files.readAllBytes(saved("a.bin").toPath()));
        assertFalse(saved("a.bin.temp").exists());
    }
}
