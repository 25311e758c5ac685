/*
 * Checks the KpsAndroid savePostcard export from the page. A save opens an ACTION_CREATE_DOCUMENT
 * picker with request code 7047, then writes the decoded image to the picked URI and reports saved
 * through window.__kpsAndroidExportResult(id, status). A cancelled picker reports cancelled. A
 * second save while a picker is open, a filename that does not fit the type, an id with disallowed
 * characters, or bytes that do not match the declared type each report error without opening a
 * picker.
 */
package com.dorvatro.mapguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PostcardExportTest {
    private MainActivity activity;
    private WebView web;
    private byte[] png;

    @Before
    public void launch() {
        activity = App.launch().get();
        web = App.web(activity);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A real 8×8 PNG, so the bytes written can be compared with what was encoded and pass as
        // image/png.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        png = bytes.toByteArray();
    }

    private void save(String id, String mime, byte[] image, String filename) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("KpsAndroid");
        // Looked up and called by reflection, so the test needs no compile-time type for the
        // bridge object.
        Method method = bridge.getClass().getMethod("savePostcard", String.class, String.class, String.class, String.class);
        method.setAccessible(true);
        method.invoke(bridge, id, mime, Base64.getEncoder().encodeToString(image), filename);
    }

    private static String result(String id, String status) {
        // The expected script calls the page's result hook only if it exists, passing the id and
        // the status as string literals.
        return "window.__kpsAndroidExportResult&&window.__kpsAndroidExportResult(\"" + id + "\",\"" + status + "\");";
    }

    @Test
    public void savesThePostcardWhereThePickerPoints() throws Exception {
        save("card-1", "image/png", png, "card.png");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7047, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("image/png", picker.intent.getType());
        assertEquals("card.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(true, picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri target = Uri.parse("content://documents/card.png");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Robolectric's content resolver sends the bytes written to this URI into the buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
        // The write ends asynchronously, so the test runs the loopers until the saved report has
        // been evaluated.
        App.idleUntil(() -> result("card-1", "saved").equals(App.script(web)));
        assertEquals(result("card-1", "saved"), App.script(web));
        assertArrayEquals(png, written.toByteArray());
    }

    @Test
    public void refusesBadExportsAndReportsACancelledPicker() throws Exception {
        save("first", "image/png", png, "card.png");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The first picker is still open, so the second save fails at once and opens no picker.
        save("second", "image/png", png, "other.png");
        assertEquals(result("second", "error"), App.script(web));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(result("first", "cancelled"), App.script(web));

        // Each save below fails its own check: a .webp name with image/png, an id with a space and
        // !, and PNG bytes declared as image/webp.
        save("wrong-name", "image/png", png, "card.webp");
        assertEquals(result("wrong-name", "error"), App.script(web));
        save("bad id!", "image/png", png, "card.png");
        assertEquals(result("bad id!", "error"), App.script(web));
        save("not-webp", "image/webp", png, "card.webp");
        assertEquals(result("not-webp", "error"), App.script(web));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
