/*
 * Hosts a bundled HTML attendance page in a full-screen WebView and gives its JavaScript a native
 * bridge for reading the device id and saving files. A save request from the page either decodes
 * base64 text or renders a landscape attendance report to PDF bytes. Those bytes wait in
 * pendingBytes while the system create-document picker is open, and onActivityResult then writes
 * them to the chosen location. The PDF builder draws a header, four summary totals and a
 * per-student grid of three marks per day, and when rows run past a page it starts a new one and
 * redraws the grid header there. The WebView clients send WhatsApp and SMS links to other apps,
 * show alerts and confirms as native dialogs, and route file inputs through the system chooser.
 */
package com.galvera.registerattendance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The two request codes tell the picker results apart in onActivityResult: 1001 is a file
     * input from the page and 1002 is a save location.
     */
    private static final int FILE_CHOOSER_REQUEST = 1001;
    private static final int FILE_CREATE_REQUEST = 1002;
    private WebView webView;
    /**
     * Held from onShowFileChooser until onActivityResult answers it, so at most one chooser
     * callback is pending at a time.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Bytes waiting for the create-document picker to return. A bridge save call sets them, and
     * they are cleared after a write attempt or when building fails. There is only one slot, so a
     * second save made before the picker returns replaces the first one's bytes.
     */
    private byte[] pendingBytes;

    public class AndroidBridge {
        @JavascriptInterface
        public String getDeviceId() {
            return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        @JavascriptInterface
        public void saveTextFile(String fileName, String base64, String mimeType) {
            try {
                // Malformed base64 throws and is caught below, which leaves nothing pending and
                // opens no picker.
                pendingBytes = Base64.decode(base64, Base64.DEFAULT);
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                // A missing or empty type falls back to text/plain, so the picker always gets a
                // MIME type.
                i.setType((mimeType == null || mimeType.isEmpty()) ? "text/plain" : mimeType);
                i.putExtra(Intent.EXTRA_TITLE, fileName);
                // The actual write happens later in onActivityResult under FILE_CREATE_REQUEST.
                // This call returns to JavaScript before the user picks a place and gives the page
                // no result.
                startActivityForResult(i, FILE_CREATE_REQUEST);
            } catch (Exception e) {
                pendingBytes = null;
            }
        }

        @JavascriptInterface
        public void saveReportPdf(String fileName, String reportTitle, String className, String teacherName,
                                  String fromDate, String toDate, String reportDataJson,
                                  String totalAdmission, String totalPresent, String totalLeave, String totalAbsent) {
            try {
                // The whole PDF is rendered in memory before the picker opens. Any JSON or drawing
                // exception lands in the catch, and then no picker appears.
                pendingBytes = buildReportPdf(reportTitle, className, teacherName, fromDate, toDate,
                        reportDataJson, totalAdmission, totalPresent, totalLeave, totalAbsent);
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.setType("application/pdf");
                i.putExtra(Intent.EXTRA_TITLE, fileName);
                startActivityForResult(i, FILE_CREATE_REQUEST);
            } catch (Exception e) {
                pendingBytes = null;
            }
        }
    }

    /**
     * Renders one or more 842 by 595 point pages (A4 landscape) and returns the finished PDF
     * bytes. reportDataJson is read as an object with optional month, days (objects with n and
     * hol) and rows (objects with sn, name and cells, one mark string per day); any missing key
     * falls back to a default. The document is closed here after writeTo.
     */
    private byte[] buildReportPdf(String reportTitle, String className, String teacherName,
                                  String fromDate, String toDate, String reportDataJson,
                                  String totalAdmission, String totalPresent, String totalLeave, String totalAbsent) throws Exception {
        int pageWidth = 842;
        int pageHeight = 595;
        int margin = 28;
        int rollW = 46;      // width of Roll Number column
        int nameW = 100;     // width of Student Name column
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans", Typeface.NORMAL));

        // Background
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.rgb(16, 46, 101));
        canvas.drawRect(0, 0, pageWidth, 10, paint);

        // A null payload is parsed as an empty object, so the report still renders its headers and
        // totals but no grid rows. Malformed JSON throws JSONException to the caller.
        JSONObject data = new JSONObject(reportDataJson == null ? "{}" : reportDataJson);
        String month = data.optString("month", "");

        // Header
        paint.setColor(Color.rgb(16, 46, 101));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        String headerTitle = reportTitle != null && !reportTitle.isEmpty()
                ? reportTitle : "Al-Suffah Hazri Register";
        paint.setTextSize(25);
        // Shrinks the size one point at a time from 25 until the title fits 780 points (page width
        // less 62), stopping at 16. A title that is still too long at 16 points is drawn anyway.
        while (paint.getTextSize() > 16 && paint.measureText(headerTitle) > pageWidth - 62) {
            paint.setTextSize(paint.getTextSize() - 1);
        }
        // x 420 is about the page centre (842 / 2). centered only switches the shared paint to
        // centre alignment and returns it.
        canvas.drawText(headerTitle, 420, 52, centered(paint, headerTitle));
        paint.setTextSize(16);
        paint.setTypeface(Typeface.DEFAULT);
        String summaryTitle = month.isEmpty() ? "مجموعی حاضری رپورٹ" : "مجموعی حاضری رپورٹ — " + month;
        // The text drawn is summaryTitle, including the month; the string passed to centered does
        // not affect placement.
        canvas.drawText(summaryTitle, 420, 78, centered(paint, "مجموعی حاضری رپورٹ"));
        paint.setColor(Color.rgb(214, 166, 64));
        canvas.drawRect(margin, 92, pageWidth - margin, 95, paint);

        // Class + teacher name, right aligned
        paint.setColor(Color.rgb(30, 45, 70));
        paint.setTextSize(12);
        // safe turns null into an empty string, so a missing class skips this line instead of
        // printing the word null.
        if (!safe(className).isEmpty()) {
            String classText = "کلاس: " + safe(className);
            // Text wider than 400 points drops to 10 points once, with no further shrinking. The
            // size is reset to 12 afterwards so the next line starts from the same size.
            if (paint.measureText(classText) > 400) paint.setTextSize(10);
            canvas.drawText(classText, 805, 118, right(paint, classText));
            paint.setTextSize(12);
        }
        String teacherText = "نام استاد: " + safe(teacherName);
        if (paint.measureText(teacherText) > 400) paint.setTextSize(10);
        canvas.drawText(teacherText, 805, 138, right(paint, teacherText));
        paint.setTextSize(12);
        // right() left the shared paint right-aligned, so alignment must be reset here. The period
        // line then starts from the left margin on the same baseline as the teacher line.
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("مدت: " + safe(fromDate) + " تا " + safe(toDate), 37, 138, paint);

        // Summary boxes
        String[] labels = {"کل طلبہ", "حاضر", "رخصت", "غیر حاضر"};
        String[] values = {totalAdmission, totalPresent, totalLeave, totalAbsent};
        int[] colors = {
                Color.rgb(16, 46, 101),
                Color.rgb(35, 160, 95),
                Color.rgb(214, 166, 64),
                Color.rgb(214, 64, 64)
        };
        int boxY = 165;
        int boxW = 185;
        int boxH = 28;
        int boxGap = 13;
        // Four boxes 185 wide with gaps of 13 give x values of 28, 226, 424 and 622, so the last
        // box ends at 807, inside the 814 right margin. Each box has a coloured label band and a
        // pale band below it holding the value in 20-point text.
        for (int i = 0; i < 4; i++) {
            int x = margin + i * (boxW + boxGap);
            paint.setColor(colors[i]);
            canvas.drawRoundRect(x, boxY, x + boxW, boxY + boxH, 8, 8, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(12);
            // Centring comes from the alignment set by centeredAt; the x given to drawText is the
            // box middle, for example 28 + 92 = 120 for the first box.
            canvas.drawText(labels[i], x + boxW / 2, boxY + 19, centeredAt(paint, labels[i], x + boxW / 2));
            paint.setColor(Color.rgb(245, 248, 252));
            canvas.drawRect(x, boxY + boxH, x + boxW, boxY + boxH + 30, paint);
            paint.setColor(Color.rgb(16, 46, 101));
            paint.setTextSize(20);
            canvas.drawText(values[i], x + boxW / 2, boxY + boxH + 22, centeredAt(paint, values[i], x + boxW / 2));
        }

        // Get data arrays
        JSONArray days = data.optJSONArray("days") != null ? data.optJSONArray("days") : new JSONArray();
        JSONArray rows = data.optJSONArray("rows") != null ? data.optJSONArray("rows") : new JSONArray();

        int headerH = 30; // header height in points
        // The grid header starts at y 245 and is 30 tall, so the first student row begins at y
        // 275.
        int headerY = 245;
        int y = headerY + headerH;
        int pageNo = 1;

        // Define X positions
        int gridX = margin;  // Start of grid
        int tableRight = pageWidth - margin;
        int nameX = tableRight - nameW;
        int rollX = nameX - rollW;
        // Columns run right to left: the name column covers 714..814, roll covers 668..714, and
        // the day grid fills 28..668, so gridW is 640. With 30 days each mark cell is 640 / 90 ≈
        // 7.11 points wide, and with 31 days it is ≈ 6.88. With no days the 7-point fallback never
        // sizes a cell.
        int gridW = rollX - gridX;
        // Each day takes 3 marks
        float dayW = days.length() > 0 ? (float) gridW / (days.length() * 3) : 7f;

        // Draw grid header
        drawGridHeader(canvas, paint, days, gridX, dayW, rollX, nameX, gridX, tableRight, headerY);

        // Draw student rows
        int rowH = 15;
        for (int i = 0; i < rows.length(); i++) {
            // A new page starts before any row would cross y 555 (page height less 40). On page
            // one rows start at 275, so 18 rows fit, the last at y 530. Later pages start at 65,
            // below a 30-point header at 35, so 32 rows fit.
            if (y + rowH > pageHeight - 40) {
                // New page
                document.finishPage(page);
                // Pages are numbered from 1. The previous page is finished first because
                // PdfDocument keeps only one page open at a time.
                pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo + 1).create();
                page = document.startPage(pageInfo);
                canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);
                pageNo++;
                // Redraw header on new page
                drawGridHeader(canvas, paint, days, gridX, dayW, rollX, nameX, gridX, tableRight, 35);
                // Continuation pages carry only the grid header, with no title or summary boxes.
                y = 35 + headerH;
            }

            JSONObject row = rows.getJSONObject(i);

            // Alternate row background
            if (i % 2 == 0) {
                paint.setColor(Color.rgb(247, 250, 253));
            } else {
                paint.setColor(Color.WHITE);
            }
            // The stripe spans the whole row, but the day cells are painted over it below. It
            // therefore shows only in the roll and name columns, or across the whole row when
            // there are no days.
            canvas.drawRect(gridX, y, tableRight, y + rowH, paint);

            // Draw row data
            paint.setColor(Color.rgb(25, 45, 72));
            paint.setTextSize(9);
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            // Roll Number
            paint.setTextAlign(Paint.Align.CENTER);
            // A missing sn prints a dash, centred in the 46-point roll column at x 691.
            String rollNo = row.optString("sn", "—");
            canvas.drawText(rollNo, rollX + (rollW / 2), y + 11, paint);

            // Student Name - Right justified
            String studName = row.optString("name", "");
            paint.setTextSize(9);
            // The name first shrinks in half-point steps, down to 6 points, to fit 92 points
            // (nameW less 8 padding). A name that still does not fit then loses characters from the
            // end until it fits with an ellipsis, keeping at least one, and ends with the ellipsis.
            while (paint.getTextSize() > 6 && paint.measureText(studName) > nameW - 8) {
                paint.setTextSize(paint.getTextSize() - 0.5f);
            }
            String displayName = studName;
            boolean cut = paint.measureText(studName) > nameW - 8;
            while (cut && displayName.length() > 1 && paint.measureText(displayName + "…") > nameW - 8) {
                displayName = displayName.substring(0, displayName.length() - 1);
            }
            if (cut) displayName += "…";
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(displayName, tableRight - 4, y + 11, paint);

            // Attendance grid cells
            paint.setTypeface(Typeface.DEFAULT);
            // A row without cells gets an empty array, so every one of its days reads as "---".
            JSONArray cells = row.optJSONArray("cells") != null ? row.optJSONArray("cells") : new JSONArray();
            for (int d = 0; d < days.length(); d++) {
                // Each day's string holds up to three mark letters in column order. A missing
                // entry becomes "---", and a short string is padded with '-' below, so each day
                // always fills three cells. Any unknown letter draws as no entry.
                String mark = cells.optString(d, "---");
                // 3 cells per day
                for (int m = 0; m < 3; m++) {
                    // The cell index runs across the whole grid. For example, day 2 mark 1 is cell
                    // 7, so x = 28 + 7 × dayW.
                    float cellX = gridX + (d * 3 + m) * dayW;
                    char c = mark.length() > m ? mark.charAt(m) : '-';
                    drawGridCellBg(canvas, paint, cellX, y, dayW, rowH, c);
                }
            }
            // Draw symbols on top
            for (int d = 0; d < days.length(); d++) {
                // All backgrounds are drawn in the first pass so that no later cell's fill covers
                // a symbol that spills past its narrow cell. Marks use 7-point text for months of
                // 31 or more days and 9-point otherwise.
                String mark = cells.optString(d, "---");
                for (int m = 0; m < 3; m++) {
                    float cellX = gridX + (d * 3 + m) * dayW;
                    char c = mark.length() > m ? mark.charAt(m) : '-';
                    drawGridCellMark(canvas, paint, cellX, y, dayW, rowH, c, days.length() >= 31 ? 7f : 9f);
                }
            }

            // Border
            paint.setColor(Color.rgb(200, 215, 232));
            // The border and separators are stroked, and the style goes back to FILL afterwards.
            // Later rects on the shared paint, such as the next row's stripe and cells, are meant
            // to be filled.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f);
            canvas.drawRect(gridX, y, tableRight, y + rowH, paint);
            // Vertical separators
            for (int d = 1; d < days.length(); d++) {
                // Separators fall only on day boundaries, every third cell, not between a day's
                // three marks.
                float sepX = gridX + d * 3 * dayW;
                canvas.drawLine(sepX, y, sepX, y + rowH, paint);
            }
            canvas.drawLine(rollX, y, rollX, y + rowH, paint);
            canvas.drawLine(nameX, y, nameX, y + rowH, paint);
            paint.setStyle(Paint.Style.FILL);

            y += rowH;
        }

        // Legend
        if (y + 24 > pageHeight - 47) {
            // The legend needs about 24 points above a limit of 548. When the rows leave less
            // room, it moves to a fresh page where y starts at 30, which puts the legend baseline
            // at 48.
            document.finishPage(page);
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo + 1).create();
            page = document.startPage(pageInfo);
            canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            y = margin + 2;
        }
        paint.setColor(Color.rgb(80, 95, 115));
        paint.setTextSize(10);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        // The legend baseline sits 18 points below the last row.
        y += 18;
        String legend = "✓ حاضر  ·  ✗ غیر حاضر  ·  ر رخصت  ·  ع تعطیل  ·  — درج نہیں";
        canvas.drawText(legend, pageWidth / 2, y, paint);

        // Bottom separator
        paint.setColor(Color.rgb(214, 166, 64));
        // The gold rule and the footer text are drawn only on the last page, at y 560 and y 580.
        canvas.drawRect(margin, pageHeight - 35, pageWidth - margin, pageHeight - 33, paint);
        paint.setColor(Color.rgb(80, 95, 115));
        paint.setTextSize(10);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Al-Suffah Hazri Register", margin + 7, pageHeight - 15, paint);

        // finishPage must come before writeTo, and close releases the document once its bytes are
        // copied into out.
        document.finishPage(page);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.writeTo(out);
        document.close();
        return out.toByteArray();
    }

    /**
     * Draws the 30-point table header at y. A 16-point band holds the day numbers, with holiday
     * days shaded in a different blue-grey. A 14-point band below holds the roll and name captions
     * and three letters under each day. It leaves the paint centre-aligned with the default
     * typeface, and callers set their own colour and size.
     */
    private void drawGridHeader(Canvas canvas, Paint paint, JSONArray days,
                                float gridX, float dayW, float rollX, float nameX, float tableLeft, float tableRight, int y) throws Exception {
        int totalDays = days.length();

        // Background
        paint.setColor(Color.rgb(16, 46, 101));
        canvas.drawRect(tableLeft, y, tableRight, y + 16, paint);

        // Title row
        paint.setColor(Color.rgb(16, 46, 101));
        canvas.drawRect(tableLeft, y + 16, tableRight, y + 30, paint);

        // Day numbers
        paint.setColor(Color.WHITE);
        paint.setTextSize(8);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);

        for (int d = 0; d < totalDays; d++) {
            JSONObject dayObj = days.getJSONObject(d);
            // Only a hol value of 1 marks a holiday; any other value or a missing key means a
            // normal day.
            boolean isHol = dayObj.optInt("hol", 0) == 1;
            if (isHol) {
                paint.setColor(Color.rgb(90, 107, 130));
                canvas.drawRect(gridX + d * 3 * dayW, y, gridX + (d + 1) * 3 * dayW, y + 16, paint);
                paint.setColor(Color.WHITE);
            }
            // n falls back to position plus one, so day 0 is labelled 1.
            int dayNum = dayObj.optInt("n", d + 1);
            // Each number is centred over the day's middle mark; for day 0, x = gridX + 1.5 ×
            // dayW.
            float midX = gridX + d * 3 * dayW + 1.5f * dayW;
            canvas.drawText(String.valueOf(dayNum), midX, y + 11, paint);
            if (isHol) paint.setColor(Color.WHITE);
        }

        // Column headers
        paint.setTextSize(9);
        canvas.drawText("نمبر شمار", rollX + 23, y + 19, paint);
        // Captions are centred at 668 + 23 = 691 for roll and 714 + 50 = 764 for name. These
        // offsets match rollW and nameW in buildReportPdf, so changing those widths means changing
        // these offsets too.
        canvas.drawText("طالب علم", nameX + 100 / 2, y + 19, paint);

        // Sub headers (ص د ش)
        paint.setTextSize(6.5f);
        String[] subHeaders = {"ص", "د", "ش"};
        for (int d = 0; d < totalDays; d++) {
            for (int m = 0; m < 3; m++) {
                float cellX = gridX + (d * 3 + m) * dayW;
                canvas.drawText(subHeaders[m], cellX + dayW / 2, y + 26, paint);
            }
        }

        paint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Fills one mark cell according to its letter. P, A, L and H get their own colours, and any
     * other character, including the '-' padding, gets white.
     */
    private void drawGridCellBg(Canvas canvas, Paint paint, float x, float y, float w, float h, char code) {
        int bgColor;
        switch (code) {
            case 'P': bgColor = Color.rgb(35, 160, 95); break;        // Present - green
            case 'A': bgColor = Color.rgb(214, 64, 64); break;        // Absent - red
            case 'L': bgColor = Color.rgb(247, 197, 43); break;       // Leave - yellow
            case 'H': bgColor = Color.rgb(232, 237, 243); break;      // Holiday - grey
            default: bgColor = Color.WHITE; break;                     // '-' - white
        }
        paint.setColor(bgColor);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /**
     * Draws the symbol for a letter centred in its cell. The baseline y + h / 2 + 3 lies 10.5
     * points down a 15-point row, so the glyph sits near the vertical middle.
     */
    private void drawGridCellMark(Canvas canvas, Paint paint, float x, float y, float w, float h, char code, float textSize) {
        String mark;
        int textColor;
        switch (code) {
            case 'P': mark = "✓"; textColor = Color.WHITE; break;        // Present
            case 'A': mark = "✗"; textColor = Color.WHITE; break;        // Absent
            case 'L': mark = "ر"; textColor = Color.rgb(43, 33, 0); break; // Leave
            case 'H': mark = "ع"; textColor = Color.rgb(141, 160, 184); break; // Holiday
            default: mark = "—"; textColor = Color.rgb(141, 160, 184); break; // No entry
        }

        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mark, x + w / 2, y + h / 2 + 3, paint);
    }

    /**
     * Only sets the alignment on the shared paint and returns it, so the call can sit inline in
     * drawText. The x given to drawText is what positions the text.
     */
    private Paint centered(Paint paint, String text) {
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /**
     * Works like centered: it sets centre alignment only, and the drawText x gives the position.
     */
    private Paint centeredAt(Paint paint, String text, float x) {
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /**
     * Sets right alignment, so the drawText x (805 in the header) marks where the text ends.
     */
    private Paint right(Paint paint, String text) {
        paint.setTextAlign(Paint.Align.RIGHT);
        return paint;
    }

    /**
     * Turns null into an empty string. Plain string concatenation would otherwise print the word
     * null into the report.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Builds the WebView, enables the JavaScript and DOM storage the page uses, registers the
     * bridge, installs the clients, then loads the bundled page. All of this is set up before
     * loadUrl, so the first page load already sees the bridge and clients.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Page script reaches the bridge methods through a global named AndroidBridge.
        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        webView.setWebViewClient(new WebViewClient() {
            // Both overloads delegate to openExternal, so links are handled the same way on
            // platform versions that call only the String form.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openExternal(request.getUrl().toString());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openExternal(url);
            }
            private boolean openExternal(String url) {
                // Returning true stops the WebView from loading the link, while other URLs return
                // false and load inside the WebView. If no app can open the link, the failure is
                // swallowed but true is still returned, so tapping the link does nothing.
                if (url.startsWith("https://wa.me/") || url.startsWith("https://api.whatsapp.com/")
                        || url.startsWith("sms:") || url.startsWith("smsto:")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {}
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // The dialog can't be dismissed without its button, so result.confirm is always called
            // and the waiting script resumes. Returning true tells the WebView that the app shows
            // the dialog itself.
            @Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("ٹھیک ہے", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }

            // The positive button makes the page's confirm return true and the negative button
            // makes it return false. The dialog is not cancelable, so one of the two always
            // answers.
            @Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("جی ہاں", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("نہیں", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }

            // Each callback must be answered exactly once, so a still-pending one is answered with
            // null before the new one is stored. If no chooser can start, the callback is dropped
            // and false is returned.
            @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception e) {
                    fileCallback = null;
                    return false;
                }
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This writes only when the user picked a location and bytes are waiting, and a write that
        // fails is told to the user. A cancelled dialog does not reach this branch, so pendingBytes
        // is kept.
        if (requestCode == FILE_CREATE_REQUEST && resultCode == RESULT_OK && data != null && pendingBytes != null) {
            boolean saved = false;
            try {
                // openOutputStream can return null; then saved stays false and the error dialog
                // shows. Exceptions thrown while opening or writing end up in the same dialog.
                OutputStream out = getContentResolver().openOutputStream(data.getData());
                if (out != null) {
                    try {
                        out.write(pendingBytes);
                    } finally {
                        out.close();
                    }
                    saved = true;
                }
            } catch (Exception ignored) {}
            if (!saved) {
                new AlertDialog.Builder(this).setMessage("فائل محفوظ نہیں ہو سکی").setPositiveButton("ٹھیک ہے", null).show();
            }
            // pendingBytes is cleared even after a failed write, so trying again needs a new save
            // call from the page.
            pendingBytes = null;
            return;
        }
        // A cancelled chooser is answered with null, which the page sees as no file selected. The
        // callback is then cleared so that onShowFileChooser does not answer it a second time.
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) results = new Uri[]{data.getData()};
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        }
    }

    /**
     * Back walks the WebView history first, and the activity closes only when there is no earlier
     * page.
     */
    @Override public void onBackPressed() {
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }
}
