/*
 * Drives the asset screens end to end on Robolectric: each test signs in through AppHost against a
 * fresh StubServer, opens fragments through the drawer menu, feeds barcodes to the scanner's
 * result handler, and then checks both the views and the lines the StubServer recorded. The
 * helpers build on each other. shown waits until a fragment found by its tag is resumed, view and
 * text read from that fragment, and scan, scanOnForm and choose combine taps and looper pumps into
 * the steps a user takes. start must run first in every test, since the helpers read drawer and
 * host and tearDown closes the server that start creates.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.solletia.service.tcp.TCPConnectionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asset registration (the Sams form and the other systems' list and form) and asset look-up,
 * against the server replacement, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetRegistrationTest {

    /**
     * Set only by start; tearDown dereferences it, so start must run in every test.
     */
    private StubServer server;
    private AppHost host;
    private DrawerActivity drawer;

    /** Signs in with the given targetSystem (null: unset) and returns once the drawer is up. */
    private void start(String targetSystem) throws Exception {
        // Granted before the app launches, so any camera permission check made by the scanner
        // fragment already passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        server = new StubServer();
        // Null leaves the preference unset, so the app opens with its default target system, which
        // shows the Sams registration form.
        if (targetSystem != null) {
            // commit writes synchronously, so the value is already stored when AppHost.launch
            // starts the app and reads it.
            RuntimeEnvironment.getApplication().getSharedPreferences(BuildConfig.FLAVOR, 0).edit()
                    .putString("targetSystem", targetSystem).commit();
        }
        host = AppHost.launch();
        host.signIn("jsmith", "secret");
        drawer = host.loggedIn();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Fires the navigation item as a tap would but does not pump the looper, so callers wait
     * afterwards through shown or host.until.
     */
    private void drawerItem(int id) {
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    private Fragment fragment(int tag) {
        // Looks fragments up by the decimal string of the id passed in; returns null while no
        // fragment with that tag is attached.
        return drawer.getSupportFragmentManager().findFragmentByTag(String.valueOf(tag));
    }

    private Fragment shown(int tag) {
        // Polls for up to 10 seconds until the fragment is both attached and resumed, so that
        // getView is set up; the label names what was awaited.
        host.until(() -> fragment(tag) != null && fragment(tag).isResumed(), 10000, "fragment " + tag);
        return fragment(tag);
    }

    private <T extends View> T view(int tag, int id) {
        // Every call waits for the fragment again, so a view read after navigation comes from the
        // fragment now on screen; T is whatever type the caller assigns to.
        return shown(tag).getView().findViewById(id);
    }

    private String text(int tag, int id) {
        return ((TextView) view(tag, id)).getText().toString();
    }

    private void tapRow(ListView list, int row) {
        // Builds the row's view from the adapter and passes the position as both position and id,
        // then pumps 100 ms so the click handlers have run before the caller goes on.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        host.pump(100);
    }

    /**
     * String.valueOf turns a null item into "null" instead of throwing, so adapter contents can
     * always be compared with expected string lists.
     */
    private static List<String> rows(android.widget.Adapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    /** Hands the text to the open scanner as the camera's decoder does, in two frames (a code stays in view). */
    private void scan(String text) throws Exception {
        com.journeyapps.barcodescanner.BarcodeView camera = view(R.id.barcodeFragment, R.id.barcode_scanner);
        // Reflection reaches BarcodeView's private resultHandler, the Handler to which the
        // decode-succeeded message is sent.
        Field results = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("resultHandler");
        results.setAccessible(true);
        // Only the text and the QR format are set; raw bytes, result points and the source image
        // are null.
        BarcodeResult frame = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        // Two identical frames make one scan. The register test asserts that this repeat raises no
        // duplicate-barcode toast.
        for (int i = 0; i < 2; i++) {
            ((Handler) results.get(camera)).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, frame).sendToTarget();
        }
        host.pump(100);
    }

    /** On the Sams form: scans through the barcode list's first row. */
    private void scanOnForm(String text) throws Exception {
        // On the form, row 0 of the barcode list opens the scanner. After the scan, shown waits
        // for the form to be resumed again.
        tapRow(view(R.id.registerAssetSamsFragment, R.id.barcode_list), 0);
        scan(text);
        shown(R.id.registerAssetSamsFragment);
    }

    /** On the Sams form: opens the field's list, taps the value and returns the values listed. */
    private List<String> choose(int field, String value) {
        // Clicking the field opens samsListFragment. The value must be in that list, because
        // indexOf otherwise gives -1 and tapRow passes -1 on as the row.
        view(R.id.registerAssetSamsFragment, field).performClick();
        ListView values = view(R.id.samsListFragment, R.id.sams_list_values);
        List<String> listed = rows(values.getAdapter());
        tapRow(values, listed.indexOf(value));
        return listed;
    }

    private void awaitToast(int resId) {
        String text = drawer.getString(resId);
        // ShadowToast.showedToast searches every toast shown so far in the test, not only the
        // latest, so an earlier toast with the same text also ends the wait.
        host.until(() -> ShadowToast.showedToast(text), 10000, "toast " + text);
    }

    @Test
    public void assetRegisteredOnTheSamsFormIsFoundByRetrieve() throws Exception {
        start(null);
        // With the target system unset, the drawer shows the Sams form directly, and the form
        // sends a request that the StubServer logs as "recv 127" before any scan.
        shown(R.id.registerAssetSamsFragment);
        host.until(() -> server.saw("recv 127"), 10000, "the form fetch");
        scanOnForm("NEW-0042");
        // Checked right after the two-frame scan: had the repeated frame counted as a second scan,
        // the duplicate toast would already have been shown.
        assertFalse("a code seen in two frames is one scan", ShadowToast.showedToast(drawer.getString(R.string.duplicate_barcode)));
        host.until(() -> server.saw("recv 127"), 10000, "the barcode fetch");
        // 300 ms of looper time lets the answer to the barcode fetch reach the form before its
        // lists are opened.
        host.pump(300);
        // Each choice narrows the next list: Defibrillator leaves two manufacturers, and Acme then
        // leaves the single model AED-5.
        assertEquals(Arrays.asList("Infusion Pump", "Patient Monitor", "Defibrillator"),
                choose(R.id.type_content, "Defibrillator"));
        assertEquals(Arrays.asList("CardioCo", "Acme"), choose(R.id.manufacturer_content, "Acme"));
        assertEquals(Arrays.asList("AED-5"), choose(R.id.model_content, "AED-5"));
        ((EditText) view(R.id.registerAssetSamsFragment, R.id.trust_id_input)).setText("TR-0042");
        view(R.id.registerAssetSamsFragment, R.id.done).performClick();
        // await returns the recorded line, which must carry the REGISTER command and the scanned
        // barcode in its JSON text.
        String sent = server.await("recv 60");
        assertTrue(sent, sent.contains("\"REGISTER\"") && sent.contains("\"NEW-0042\""));
        awaitToast(R.string.registration_success);

        // scan itself waits for the barcode fragment, which the retrieve item brings up without a
        // row tap. The model is polled because it arrives with the server's answer.
        drawerItem(R.id.action_retrieve);
        scan("NEW-0042");
        host.until(() -> "AED-5".equals(text(R.id.retrieveAssetFragment, R.id.model_content)), 10000, "the asset's model");
        assertEquals("Defibrillator", text(R.id.retrieveAssetFragment, R.id.type_content));
        assertEquals("Acme", text(R.id.retrieveAssetFragment, R.id.manufacturer_content));
        assertEquals("TR-0042", text(R.id.retrieveAssetFragment, R.id.trust_id_content));
    }

    @Test
    public void formScansAndBarcodeListEdits() throws Exception {
        start(null);
        shown(R.id.registerAssetSamsFragment);
        host.until(() -> server.saw("recv 127"), 10000, "the form fetch");
        // a registered barcode: the form shows the asset, locked (update mode)
        scanOnForm("PUMP-0001");
        // PUMP-0001 is already registered at the StubServer, so the form fills from its answer and
        // locks the fields.
        host.until(() -> "P100".equals(text(R.id.registerAssetSamsFragment, R.id.model_content)), 10000, "the known asset");
        assertEquals("Infusion Pump", text(R.id.registerAssetSamsFragment, R.id.type_content));
        assertEquals("Acme", text(R.id.registerAssetSamsFragment, R.id.manufacturer_content));
        assertEquals("TR-0001", text(R.id.registerAssetSamsFragment, R.id.trust_id_input));
        ListView list = view(R.id.registerAssetSamsFragment, R.id.barcode_list);
        // Row 0 is the scanner row, so barcodes start at row 1; the known asset brings a second
        // barcode with it.
        assertEquals(Arrays.asList("PUMP-0001", "SN-44871"), rows(list.getAdapter()).subList(1, 3));
        // In update mode a click on the type field opens no list, so after 100 ms samsListFragment
        // still does not exist.
        view(R.id.registerAssetSamsFragment, R.id.type_content).performClick();
        host.pump(100);
        assertNull(fragment(R.id.samsListFragment));

        // a duplicate is refused at once, an invalid one is taken off again after the server's error
        scanOnForm("SN-44871");
        // SN-44871 is already in the list, so the fragment refuses it without asking the server.
        awaitToast(R.string.duplicate_barcode);
        // BAD! is listed first and removed after the server's error. The count of 4 is row 0, the
        // two barcodes and the last row.
        scanOnForm("BAD!");
        awaitToast(R.string.invalid_barcode);
        ListView afterScans = view(R.id.registerAssetSamsFragment, R.id.barcode_list);
        host.until(() -> afterScans.getAdapter().getCount() == 4, 5000, "the invalid barcode removed");

        // a long press on row 2 deletes barcode 2 (index 1), the last row clears the list
        afterScans.getOnItemLongClickListener().onItemLongClick(afterScans, null, 2, 2);
        // Position 2 holds SN-44871. Confirming the dialog leaves PUMP-0001 alone at row 1.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(100);
        assertEquals(Arrays.asList("PUMP-0001"), rows(afterScans.getAdapter()).subList(1, 2));
        // The last row clears the list: the count drops from 3 rows (row 0, PUMP-0001 and the last
        // row) to 2.
        tapRow(afterScans, afterScans.getAdapter().getCount() - 1);
        assertEquals(2, afterScans.getAdapter().getCount());

        // the known asset's data goes with its barcodes: the form is open again for a new asset
        assertEquals("", text(R.id.registerAssetSamsFragment, R.id.type_content));
        // After clearing, the form takes new data, so choosing a type opens the full type list
        // again.
        scanOnForm("NEW-0042");
        // Waits on the progress bar instead of the server log, since a "recv 127" line was already
        // seen earlier in this test and would end the wait at once.
        host.until(() -> view(R.id.registerAssetSamsFragment, R.id.pBar).getVisibility() != View.VISIBLE, 10000, "the barcode fetch");
        assertEquals(Arrays.asList("Infusion Pump", "Patient Monitor", "Defibrillator"),
                choose(R.id.type_content, "Defibrillator"));
    }

    @Test
    public void retrieveTellsUnknownAndInvalidBarcodes() throws Exception {
        start(null);
        shown(R.id.registerAssetSamsFragment);
        drawerItem(R.id.action_retrieve);
        // NEW-9999 is unknown to the StubServer, so retrieve asks for registration and leaves the
        // fields empty.
        scan("NEW-9999");
        awaitToast(R.string.please_register_asset);
        assertEquals("", text(R.id.retrieveAssetFragment, R.id.type_content));
        // After each scan the retrieve screen is back, and row 0 of its barcode list reopens the
        // scanner.
        tapRow(view(R.id.retrieveAssetFragment, R.id.barcode_list), 0);
        scan("BAD!");
        awaitToast(R.string.invalid_barcode);

        // leaving while a fetch waits for its answer (here the connection drops it) ends the wait
        TCPConnectionManager.getTcpManager().disconnect();
        // The disconnect comes before the scan, so the NEW-0042 fetch is sent on a dropped
        // connection and gets no answer.
        tapRow(view(R.id.retrieveAssetFragment, R.id.barcode_list), 0);
        scan("NEW-0042");
        drawerItem(R.id.registerAssetFragment);
        // idleFor runs every main-looper task due within 11 seconds, so delayed work left by the
        // abandoned fetch runs before the Sams form is required to be resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        shown(R.id.registerAssetSamsFragment);
    }

    @Test
    public void otherSystemsRegisterThroughTheTypeList() throws Exception {
        // A target system other than the default replaces the Sams form with a type list from the
        // server; three types are awaited before one is picked.
        start("Orbis");
        drawerItem(R.id.registerAssetFragment);
        ListView types = view(R.id.registerAssetStoreFragment, R.id.store_list_types);
        host.until(() -> types.getAdapter().getCount() == 3, 10000, "the asset types");
        tapRow(types, rows(types.getAdapter()).indexOf("Infusion Pump"));
        // Picking a type opens postRegisterFragment, whose spinners start at the first
        // manufacturer and that manufacturer's models.
        Spinner manufacturer = view(R.id.postRegisterFragment, R.id.post_reg_manufacturer);
        Spinner model = view(R.id.postRegisterFragment, R.id.post_reg_model);
        assertEquals(Arrays.asList("Acme", "MedFlow"), rows(manufacturer.getAdapter()));
        assertEquals(Arrays.asList("P100", "P200"), rows(model.getAdapter()));
        // Selecting manufacturer 1 reloads the model spinner. Going back to 0 restores both Acme
        // models, and model 1 is P200, which the sent line must carry.
        manufacturer.setSelection(1);
        host.until(() -> rows(model.getAdapter()).equals(Arrays.asList("MF-3")), 5000, "MedFlow's models");
        manufacturer.setSelection(0);
        host.until(() -> rows(model.getAdapter()).size() == 2, 5000, "Acme's models");
        model.setSelection(1);
        host.pump(100);
        ((EditText) view(R.id.postRegisterFragment, R.id.post_reg_trust_id)).setText("TR-0077");
        // The scan button opens the scanner. The scanned barcode then appears in post_reg_barcodes
        // before the form is sent.
        view(R.id.postRegisterFragment, R.id.post_reg_scan).performClick();
        host.pump(100);
        scan("PUMP-0077");
        host.until(() -> "PUMP-0077".equals(text(R.id.postRegisterFragment, R.id.post_reg_barcodes)), 5000, "the scanned barcode");
        view(R.id.postRegisterFragment, R.id.post_reg_register).performClick();
        String sent = server.await("recv 60");
        assertTrue(sent, sent.contains("\"REGISTER\"") && sent.contains("\"manufacturer\": \"Acme\"")
                && sent.contains("\"model\": \"P200\"") && sent.contains("\"trustID\": \"TR-0077\"")
                && sent.contains("\"PUMP-0077\""));
        awaitToast(R.string.registration_success);
    }
}
