/*
 * Exercises page-bridge calls that need platform services Robolectric does not provide, standing
 * shadows in for them. Loads records HTML loaded into a WebView and reports the load as finished.
 * Pdf writes each page's size as a line of text instead of a real PDF. Printer records print jobs.
 * The static lists in these shadows live across tests and are cleared before each one; Pdf's list
 * is also cleared on each new document. Answers come back as JavaScript the app evaluates: answer
 * finds the script for a callback id, and callback cuts the JSON response out of it.
 */
package com.quadaza.mowbly.android.ui;

import static com.quadaza.mowbly.android.AppHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Parcel;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.PageFeature;
import com.quadaza.mowbly.android.page.InAppPage;
import com.quadaza.mowbly.android.service.EnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.stub.EnterpriseServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page extras a page reaches through the page bridge: child browser, preload, PDF, print, signature. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageExtrasTest.Loads.class, PageExtrasTest.Pdf.class, PageExtrasTest.Printer.class})
public class PageExtrasTest {

	/** The web engine's part: data loaded into a view finishes loading, as a real one does. */
	@Implements(WebView.class)
	public static class Loads extends AppHost.Scripts {
		/**
		 * HTML strings in load order, compared with what saveAsPdf rendered.
		 */
		static final List<String> data = new ArrayList<>();

		@Implementation
		@Override
		protected void loadData(String html, String mimeType, String encoding) {
			data.add(html);
			// Without these callbacks a caller that waits for the page to finish loading would
			// never continue.
			performSuccessfulPageLoadClientCallbacks();
			super.loadData(html, mimeType, encoding);
		}
	}

	/** The PDF library: a document of one "WxH" line a page. */
	@Implements(PdfDocument.class)
	public static class Pdf {
		static final List<String> pages = new ArrayList<>();

		@Implementation
		protected long nativeCreateDocument() {
			// Clearing here makes each written document hold only its own pages.
			pages.clear();
			return 1;
		}

		@Implementation
		protected static long nativeStartPage(long doc, int width, int height, int left, int top, int right, int bottom) {
			pages.add(width + "x" + height);
			// Returns a real Canvas's native handle, so the app has a canvas to draw each page on.
			return new Canvas().getNativeCanvasWrapper();
		}

		@Implementation
		protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
			// Writes the sizes, one per line. The chunk buffer is not used.
			out.write(String.join("\n", pages).getBytes());
		}
	}

	/** The print service: records each job handed to PrintManager. */
	@Implements(PrintManager.class)
	public static class Printer {
		static final List<String> jobs = new ArrayList<>();

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			// Records the job name, media size id and minimum margins, and returns no PrintJob.
			jobs.add(name + " " + attributes.getMediaSize().getId() + " " + attributes.getMinMargins());
			return null;
		}
	}

	static String json(String text) {
		return text.replace('\'', '"');
	}

	@Before
	public void newProcess() throws ReflectiveOperationException {
		AppHost.newProcess();
		// The shadow lists are static, so they are cleared to keep one test's records out of the
		// next.
		Loads.data.clear();
		Printer.jobs.clear();
	}

	@Test
	public void childBrowserCallsTheOpenerBackOnAMatchingUrlAndGoesBackToIt() {
		AppRunner app = new AppRunner();
		PageFragment opener = app.activity().getActiveFragment();
		// The answer goes to callback id cbB on the opener page.
		Mowbly.getFeatureBinder().invoke("page", "openChildBrowser", json("{'name':'b','url':'http://example.com/start',"
				+ "'configuration':{'patterns':['/DONE'],'navigation':false,'addressBar':false,'openInBrowser':false,'clearCache':false}}"),
				"cbB", opener.getPage().getName());
		AppRunner.idle();
		// The browser fragment is tagged with the name given in the call.
		InAppBrowserFragment browser = (InAppBrowserFragment) app.activity().getSupportFragmentManager().findFragmentByTag("b");
		WebView view = (WebView) browser.getView();
		assertEquals("http://example.com/start", shadowOf(view).getLastLoadedUrl());
		// The site moves on to the page the opener waits for.
		shadowOf(view).pushEntryToHistory("http://example.com/start");
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		// Loading a URL that matches a pattern answers the opener with the pattern, the URL and
		// the history.
		view.loadUrl("http://example.com/done");
		assertEquals("__mowbly__.__CallbackClient.onreceive('cbB', " + json("{'code':1,'result':{'pattern':'/DONE',"
				+ "'url':'http://example.com/done','history':['http://example.com/start']}}") + ", false);",
				answer("cbB"));
		// After answering, the browser is gone and the opener is the active fragment again.
		assertSame(opener, app.activity().getActiveFragment());
	}

	@Test
	public void aChildBrowserPageWithoutConfigurationParcels() {
		Parcel parcel = Parcel.obtain();
		new InAppPage("b", "http://example.com/start").writeToParcel(parcel, 0);
		// Rewinding to position 0 is needed before reading back what was just written.
		parcel.setDataPosition(0);
		InAppPage page = InAppPage.CREATOR.createFromParcel(parcel);
		// A page built without a configuration comes back with an empty pattern list.
		assertEquals("b http://example.com/start []", page.getName() + " " + page.getUrl() + " " + page.getPatterns());
	}

	@Test
	public void preloadedPageOpensInItsCachedView() throws Exception {
		// The port is read back with getPort once the server starts.
		EnterpriseServer server = new EnterpriseServer(EnterpriseServer.copyOf(new File("stubs/server/data")), 0).start();
		try {
			((EnterprisePreferenceService) Mowbly.getPreferenceService()).setClientSettings(json("{'service_url':'http://localhost:"
					+ server.getPort() + "','company_identifier':'baramati','space':'prod'}"));
			AppRunner app = new AppRunner();
			call(app, "accountmanager", "verifyUser", json("{'username':'asha','password':'asha123'}"));
			call(app, "accountmanager", "switchAccount", json("{'username':'asha'}"));
			call(app, "packmanager", "getUpdates", "{}");
			call(app, "packmanager", "installPack", json("{'packId':101,'space':'prod'}"));
			// Only pb is expected in the cache. The page none is never cached, as checked below.
			call(app, "page", "preloadPages", json("{'pages':[{'name':'pb','url':'/passbook/index.html'},{'name':'none','url':'/passbook/none.html'}]}"));
			// Preloading finishes later, so the loop idles for up to 5 seconds until pb is cached.
			long end = System.currentTimeMillis() + 5000;
			while (!app.activity().getPageViewsCache().containsKey("pb") && System.currentTimeMillis() < end) {
				AppRunner.idle();
			}
			PageView preloaded = app.activity().getPageViewsCache().get("pb");
			// The preloaded view loaded the page from asha's installed pack in space prod.
			assertTrue(shadowOf(preloaded).getLastLoadedUrl().endsWith("/files/Application/asha/prod/passbook/index.html"));
			assertFalse(app.activity().getPageViewsCache().containsKey("none"));
			call(app, "page", "open", json("{'name':'pb','url':'/passbook/index.html','data':'hi','configuration':{}}"));
			// Opening the page reuses the cached view instead of creating a new one.
			assertSame(preloaded, app.activity().getActiveFragment().getPageView());
			String opened = shadowOf(preloaded).getLastEvaluatedJavascript();
			// The open data reaches the page quoted as a JavaScript string, 'hi'.
			assertTrue(opened, opened.startsWith("__mowbly__._pageOpened({\"pageName\":\"pb\"") && opened.contains("\"data\":\"'hi'\""));
		} finally {
			// Stopping in finally frees the server even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void saveAsPdfDrawsEachEntryOnAnA4PageInThePagesDocuments() throws Exception {
		AppRunner app = new AppRunner();
		// The second element of call's result is the callback script that callback parses.
		String answer = call(app, "page", "saveAsPdf", json("{'options':{'path':'a.pdf'},'data':['<p>one</p>','<p>two</p>']}"))[1];
		JsonObject response = callback(answer);
		assertEquals(answer, 1, response.get("code").getAsInt());
		File pdf = new File(response.get("result").getAsString());
		// With no one logged in, the file goes into the anonymous account's documents for pack 0
		// in space prod.
		assertEquals(new File(((EnterpriseFileService) Mowbly.getFileService()).getAccountPackDocumentsDir(
				EnterpriseMowbly.AnonymousName, "prod", EnterpriseMowbly.AnonymousId, 0), "a.pdf"), pdf);
		assertEquals(Arrays.asList("<p>one</p>", "<p>two</p>"), Loads.data);
		// A4 is 210 by 297 mm, which is 595.3 by 841.9 points, truncated here to 595x841. There is
		// one page for each of the two entries.
		assertEquals("595x841\n595x841", new String(Files.readAllBytes(pdf.toPath())));
	}

	@Test
	public void printHandsThePageToThePrintManagerOnA4() {
		AppRunner app = new AppRunner();
		assertEquals(1, callback(call(app, "page", "print", json("{'jobName':'statement'}"))[1]).get("code").getAsInt());
		// The job is sent on A4 with no margins.
		assertEquals(Arrays.asList("statement ISO_A4 " + PrintAttributes.Margins.NO_MARGINS), Printer.jobs);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void captureSignatureAnswersTheDrawingAsABase64Png() {
		AppRunner app = new AppRunner();
		Mowbly.getFeatureBinder().invoke("page", "captureSignature",
				json("{'config':{'title':'Sign','strokeColor':'#ff0000','strokeWidth':8}}"), "cbS",
				app.activity().getActiveFragment().getPage().getName());
		Dialog dialog = null;
		// The dialog is shown later, so the loop idles up to 50 times until it appears.
		for (int i = 0; i < 50 && (dialog = ShadowDialog.getLatestDialog()) == null; i++) {
			AppRunner.idle();
		}
		View pad = find(dialog.getWindow().getDecorView(), PageFeature.signature.class);
		// A horizontal stroke at y = 50 inside the pad, from x = 10 to x = 100.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 50, 0));
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JsonObject response = callback(answer("cbS"));
		assertEquals(1, response.get("code").getAsInt());
		byte[] png = Base64.decode(response.get("result").getAsString(), 0);
		Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The image is read at the pad's offset. At (50, 50) inside the pad the point lies on the
		// 8-pixel stroke, so it is red. At (50, 80) it is 30 pixels away, so it shows the white
		// background.
		assertEquals(Color.RED, image.getPixel(pad.getLeft() + 50, pad.getTop() + 50));
		assertEquals(Color.WHITE, image.getPixel(pad.getLeft() + 50, pad.getTop() + 80));
	}

	@Test
	public void captureSignatureWithoutAStrokeOpensThePad() {
		AppRunner app = new AppRunner();
		Mowbly.getFeatureBinder().invoke("page", "captureSignature", json("{'config':{}}"), "cbN",
				app.activity().getActiveFragment().getPage().getName());
		Dialog dialog = null;
		for (int i = 0; i < 50 && (dialog = ShadowDialog.getLatestDialog()) == null; i++) {
			AppRunner.idle();
		}
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(-1, callback(answer("cbN")).get("code").getAsInt());
	}

	/** The callback the page received for the id, waiting a moment for it. */
	private static String answer(String id) {
		for (int i = 0; i < 50; i++) {
			AppRunner.idle();
			// Iterating a copy keeps the loop from breaking when idling adds scripts. The first
			// match is returned, and null is returned after 50 rounds without one.
			for (String script : new ArrayList<>(AppHost.Scripts.run)) {
				if (script.startsWith("__mowbly__.__CallbackClient.onreceive('" + id + "'")) {
					return script;
				}
			}
		}
		return null;
	}

	// Depth-first search that returns the first view of the type, the root included, or null.
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static JsonObject callback(String script) {
		// For onreceive('cbB', {...}, false); the JSON is cut between the first ", " and the last
		// ", false);". An id that contains ", " would cut in the wrong place.
		String json = script.substring(script.indexOf(", ") + 2, script.lastIndexOf(", false);"));
		return JsonParser.parseString(json).getAsJsonObject();
	}
}
