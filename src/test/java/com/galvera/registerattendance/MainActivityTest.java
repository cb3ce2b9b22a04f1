/*
 * Drives MainActivity under Robolectric and checks its WebView setup, the AndroidBridge methods
 * the page calls, and how the activity answers save and file-pick dialogs. setUp builds a resumed
 * activity and pulls out its WebView and bridge. Each test calls the bridge or a WebView client,
 * takes the intent the activity started with nextDialog, and answers it through answer or
 * receiveResult, which routes the result back into the activity. Report PDFs are read back from
 * the written bytes with PDFBox so pages and pixels can be checked.
 */
package com.galvera.registerattendance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private MainActivity.AndroidBridge bridge;
    /**
     * Counts answered dialogs so each answer gets its own content Uri; an earlier output stream
     * then never collects a later write.
     */
    private int uris;

    @Before public void setUp() {
        // setup() takes the activity through create, start, resume and visible, so the page is
        // loaded and clients and interfaces are registered before any test runs. The WebView is
        // read as the first child of the content frame, so it must stay the view the activity sets
        // as content.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // A wrong interface name gives null here, so the launcher test's assertNotNull also checks
        // the name the page uses.
        bridge = (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    /** The next save dialog the activity opened, or null when it opened none. */
    private Intent nextDialog() {
        // Consumes one recorded start-for-result, so a later call does not see it again; a null
        // result is how tests show that a call started nothing.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** Answers a dialog with a new Uri and returns what the activity wrote there. */
    private byte[] answer(Intent dialog, int resultCode) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Uri uri = Uri.parse("content://saved/" + uris++);
        // registerOutputStream makes the resolver hand the activity this buffer for that Uri, so
        // the returned array is exactly what it wrote; a cancel leaves it empty.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        // receiveResult finds the request this intent was started with and calls onActivityResult
        // with its request code, the given result code and this data.
        shadowOf(activity).receiveResult(dialog, resultCode, new Intent().setData(uri));
        return out.toByteArray();
    }

    @Test public void launcherStartsMainActivityOnTheAssetPageWithTheBridge() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
        // open throws IOException when the asset is absent, so the test fails unless the page the
        // WebView loads is packaged.
        activity.getAssets().open("index.html").close();
    }

    @Test public void deviceIdIsTheAndroidIdOfTheDevice() {
        // Robolectric keeps Settings.Secure in memory, so the value written here is what the
        // bridge must return.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9b2f41c07d");
        assertEquals("9b2f41c07d", bridge.getDeviceId());
    }

    @Test public void saveTextFileWritesTheDecodedBytesWhereTheUserChose() {
        // The test expects this base64 to decode to the UTF-8 JSON asserted below, so the
        // non-ASCII text checks that the decoded bytes reach the file unchanged.
        bridge.saveTextFile("hazri-backup.json", "eyJhIjoi2K3Yp9i22LEifQ==", "application/json");
        Intent dialog = nextDialog();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
        assertEquals("hazri-backup.json", dialog.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/json", dialog.getType());
        assertEquals("{\"a\":\"حاضر\"}", new String(answer(dialog, Activity.RESULT_OK), UTF_8));
        // A successful write must raise no alert; the steps below cover the failing write.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        bridge.saveTextFile("hazri-backup.json", "eyJhIjoi2K3Yp9i22LEifQ==", "application/json");
        Uri full = Uri.parse("content://full/backup");
        // Every write throws, as on a full disk, so the activity must catch the IOException and
        // show its failure message in an alert.
        shadowOf(activity.getContentResolver()).registerOutputStream(full, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("No space left on device"); }
        });
        shadowOf(activity).receiveResult(nextDialog(), Activity.RESULT_OK, new Intent().setData(full));
        assertEquals("فائل محفوظ نہیں ہو سکی", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void saveTextFileFallsBackToPlainTextAndKeepsItsBytesPastACancel() {
        // An empty MIME type must make the dialog ask for text/plain.
        bridge.saveTextFile("notes.txt", "aGF6cmk=", "");
        Intent dialog = nextDialog();
        assertEquals("text/plain", dialog.getType());
        // Cancelling writes nothing, but the pending bytes survive it: the same dialog answered OK
        // afterwards still writes them.
        assertEquals(0, answer(dialog, Activity.RESULT_CANCELED).length);
        assertArrayEquals("hazri".getBytes(UTF_8), answer(dialog, Activity.RESULT_OK));
    }

    @Test public void saveTextFileWithUndecodableBase64OpensNoDialog() {
        // Five characters leave a lone fifth character after one group of four, and six bits
        // cannot make a byte, so decoding fails and no dialog may open.
        bridge.saveTextFile("notes.txt", "abcde", "text/plain");
        assertNull(nextDialog());
    }

    @Test public void whatsAppLinksGoToAnotherAppAndPagesStayInTheWebView() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true means the activity handled the link itself, here by starting an ACTION_VIEW intent
        // for it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://wa.me/?text=hazri"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://wa.me/?text=hazri", view.getDataString());
        // false lets the WebView load an ordinary page itself, and no intent may be started for
        // it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void alertAndConfirmDialogsAnswerTheirJsResult() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<JsResult> answered = new ArrayList<>();
        // The receiver records every result reported through it, so a confirmed JsResult shows up
        // in answered.
        JsResult alert = new JsResult(answered::add);
        assertTrue(chrome.onJsAlert(webView, "", "نام درج کریں", alert));
        // Not cancelable, so the back key cannot dismiss the alert while its JsResult is still
        // unanswered.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        click(AlertDialog.BUTTON_POSITIVE, "ٹھیک ہے");
        assertTrue(answered.contains(alert) && alert.getResult());

        JsResult yes = new JsResult(answered::add);
        chrome.onJsConfirm(webView, "", "حذف کریں؟", yes);
        click(AlertDialog.BUTTON_POSITIVE, "جی ہاں");
        assertTrue(answered.contains(yes) && yes.getResult());
        JsResult no = new JsResult(answered::add);
        chrome.onJsConfirm(webView, "", "حذف کریں؟", no);
        click(AlertDialog.BUTTON_NEGATIVE, "نہیں");
        // The assertion expects a cancelled result to be recorded by its shadow without reaching
        // the receiver.
        assertTrue(shadowOf(no).wasCancelled() && !answered.contains(no));
    }

    /**
     * Checks the label first so a swapped button fails the test, then idles the main looper,
     * because AlertDialog delivers button clicks through a Handler message and the listener would
     * not have run yet.
     */
    private void click(int which, String label) {
        Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(which);
        assertEquals(label, button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void fileChooserHandsThePickedUriOrNullToThePage() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Chooser params = new Chooser();
        List<Uri[]> replaced = new ArrayList<>(), picked = new ArrayList<>(), cancelled = new ArrayList<>();
        // Opening a second chooser while one is pending must answer the first callback with null,
        // so the page is not left waiting on it.
        assertTrue(chrome.onShowFileChooser(webView, replaced::add, params));
        chrome.onShowFileChooser(webView, picked::add, params);
        assertEquals(1, replaced.size());
        assertNull(replaced.get(0));

        Intent started = nextDialog();
        // Intent does not override equals, so this passes only if the activity starts the very
        // intent createIntent returned.
        assertEquals(params.intent, started);
        Uri backup = Uri.parse("content://files/hazri-backup.json");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(backup));
        assertArrayEquals(new Uri[]{backup}, picked.get(0));

        chrome.onShowFileChooser(webView, cancelled::add, params);
        // A cancel with no data must hand the page null and must not call the earlier picked
        // callback again.
        shadowOf(activity).receiveResult(nextDialog(), Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
        assertEquals(1, picked.size());
    }

    /**
     * Minimal params whose createIntent always returns one shared Intent, so the started intent
     * can be compared by identity.
     */
    private static class Chooser extends WebChromeClient.FileChooserParams {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return intent; }
    }

    @Test public void backGoesThroughThePageHistoryThenLeaves() {
        shadowOf(webView).setCanGoBack(true);
        // With history, back only calls goBack and keeps the activity open; without it, back
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Report data as the page sends it: a December of the given days, day 2 a holiday. */
    private static String report(int days, int rows) throws Exception {
        JSONArray dayList = new JSONArray(), rowList = new JSONArray();
        // Day 2 gets hol 1 and HHH in every row; other days alternate by row, PLP on odd rows and
        // PA- on even ones.
        for (int d = 1; d <= days; d++) dayList.put(new JSONObject().put("n", d).put("hol", d == 2 ? 1 : 0));
        for (int r = 1; r <= rows; r++) {
            JSONArray cells = new JSONArray();
            for (int d = 1; d <= days; d++) cells.put(d == 2 ? "HHH" : r % 2 == 0 ? "PA-" : "PLP");
            // Row 1 is long enough to force the truncation that
            // saveReportPdfWritesAnA4LandscapeReport checks; the other rows get short names.
            String name = r == 1 ? "MUHAMMAD ABDULLAH IBN ABDUL RAHMAN QURESHI" : "طالب علم " + r;
            rowList.put(new JSONObject().put("sn", String.valueOf(r)).put("name", name).put("cells", cells));
        }
        // The month and day numbers match the December range savedReport passes alongside this
        // data.
        return new JSONObject().put("month", "2026-12").put("days", dayList).put("rows", rowList).toString();
    }

    private PDDocument savedReport(int days, int rows) throws Exception {
        // The first of the four trailing numeric strings is the row count; the report JSON is
        // built for the same days and rows.
        bridge.saveReportPdf("hazri-2026-12.pdf", "", "درجہ اول", "استاد صاحب", "2026-12-01", "2026-12-31",
                report(days, rows), String.valueOf(rows), "40", "12", "9");
        Intent dialog = nextDialog();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
        assertEquals("application/pdf", dialog.getType());
        assertEquals("hazri-2026-12.pdf", dialog.getStringExtra(Intent.EXTRA_TITLE));
        // loadPDF parses the written bytes, so an empty or partial write throws here; the caller
        // closes the returned document.
        return Loader.loadPDF(answer(dialog, Activity.RESULT_OK));
    }

    @Test public void saveReportPdfWritesAnA4LandscapeReport() throws Exception {
        try (PDDocument pdf = savedReport(31, 5)) {
            PDRectangle page = pdf.getPage(0).getMediaBox();
            assertEquals(842, page.getWidth(), 0);
            assertEquals(595, page.getHeight(), 0);
            // The first name is too wide even at 6 points, so it ends at x 810 with an ellipsis,
            // whose dots leave the last 4 points clear from 1.5 to 5 points above the baseline (y 286).
            BufferedImage image = new PDFRenderer(pdf).renderImage(0, 2);
            // renderImage at scale 2 makes one point two pixels: x 1612 to 1619 is points 806 to
            // 810, y 562 to 568 is points 281 to 284.5. The & 0xff keeps the blue channel, and
            // above 128 counts as a light pixel with no ink.
            for (int x = 1612; x < 1620; x++) {
                for (int y = 562; y < 569; y++) {
                    assertTrue(x + "," + y, (image.getRGB(x, y) & 0xff) > 128);
                }
            }
        }
    }

    /** 18 rows fit the first page and 32 a later one; the legend needs room below the last row. */
    @Test public void reportRowsAndLegendBreakOntoNewPages() throws Exception {
        // 16 rows plus the legend fit one page. At 17 the rows still fit the first page of 18, but
        // the legend moves to page 2. 50 rows fill 18 plus 32 exactly, so the legend takes page 3.
        int[][] rowsAndPages = {{16, 1}, {17, 2}, {50, 3}};
        for (int[] c : rowsAndPages) {
            try (PDDocument pdf = savedReport(5, c[0])) {
                assertEquals(c[0] + " rows", c[1], pdf.getNumberOfPages());
            }
        }
    }

    @Test public void malformedReportDataOpensNoDialogAndLeavesNothingToWrite() throws Exception {
        bridge.saveTextFile("notes.txt", "aGF6cmk=", "text/plain");
        Intent earlier = nextDialog();
        // The rows array is cut short, so parsing fails: no dialog opens, and the bytes held from
        // the earlier text save are dropped, as the empty write below shows.
        bridge.saveReportPdf("hazri-2026-12.pdf", "", "", "", "", "", "{\"rows\": [", "0", "0", "0", "0");
        assertNull(nextDialog());
        assertEquals(0, answer(earlier, Activity.RESULT_OK).length);
    }
}
