/*
 * Drives the app's task screens against StubServer. setUp starts the server, sets targetSystem to
 * Actrack, signs in and waits for Active Tasks; tearDown closes the server. shown finds a fragment
 * by the tag String.valueOf(id) only while it is resumed, so null means that screen is not in
 * front. pushAndAccept sends a task on the server's stdin, reads back its id, clicks its row and
 * accepts it. scan and swipe reach private callbacks by reflection to feed in what the decoder or
 * a touch would, and awaitCompleted matches the server's printed Completed status.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.solletia.model.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Tasks pushed by the server replacement, opened from Active Tasks, accepted, scanned (the scan is
 * handed to the scanner's BarcodeCallback as the camera's decoder would) and completed.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {

    private StubServer server;
    private AppHost host;
    private DrawerActivity drawer;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        // Written after StubServer's constructor has committed its own keys, and before launch, so
        // the app starts with this target system.
        RuntimeEnvironment.getApplication().getSharedPreferences(BuildConfig.FLAVOR, 0).edit()
                .putString("targetSystem", "Actrack").commit();
        host = AppHost.launch();
        host.signIn("jsmith", "secret");
        drawer = host.loggedIn();
        host.until(() -> shown(R.id.messagesFragment) != null, 10000, "Active Tasks");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The fragment under the tag String.valueOf(id) while it is resumed, else null. */
    private Fragment shown(int id) {
        Fragment f = drawer.getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
        return f != null && f.isResumed() ? f : null;
    }

    /** Pushes a task, clicks its row in Active Tasks and accepts it; returns its serverMessageID. */
    private long pushAndAccept(String task, int screenId) {
        server.command("task " + task);
        // The server answers with "task " and the id; substring(5) skips those five characters, so
        // "task 12" gives 12.
        long id = Long.parseLong(server.await("task ").substring(5));
        ListView list = shown(R.id.messagesFragment).getView().findViewById(R.id.listViewMessagesInbox);
        // A one-element array lets the lambda store the row it found, since lambdas capture only
        // effectively final locals.
        int[] row = {-1};
        host.until(() -> (row[0] = rowOf(list, id)) >= 0, 10000, "the task's row");
        // getChildAt takes an index among visible child views, so the adapter position is offset;
        // position 5 with first visible 3 is child 2.
        View rowView = list.getChildAt(row[0] - list.getFirstVisiblePosition());
        assertEquals(R.id.messageRowId, rowView.getId());
        list.performItemClick(rowView, row[0], list.getItemIdAtPosition(row[0]));
        host.until(() -> shown(R.id.alertFragment) != null, 10000, "the accept screen");
        shown(R.id.alertFragment).getView().findViewById(R.id.progress_view_button).performClick();
        host.until(() -> shown(screenId) != null, 10000, "the task screen");
        return id;
    }

    private static int rowOf(ListView list, long serverMessageID) {
        // Only the visible range is searched, since only those rows have views to click; a task
        // scrolled off screen gives -1 and until keeps waiting.
        for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
            if (((Message) list.getItemAtPosition(i)).getServerMessageID() == serverMessageID) {
                return i;
            }
        }
        return -1;
    }

    private View screen(int id) {
        return shown(id).getView();
    }

    /** Clicks the task screen's Scan button and hands the scanner a decoded barcode. */
    private void scan(int scanButtonId, String text) throws ReflectiveOperationException {
        drawer.findViewById(scanButtonId).performClick();
        host.until(() -> shown(R.id.barcodeFragment) != null, 10000, "the scanner");
        View barcodeView = screen(R.id.barcodeFragment).findViewById(R.id.barcode_scanner);
        // BarcodeView keeps its decode callback in the private field "callback"; the test calls it
        // with a QR_CODE Result holding only the text, no raw bytes or points.
        Field callback = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(barcodeView)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        host.until(() -> shown(R.id.barcodeFragment) == null, 10000, "the scanner to close");
    }

    /** Waits for the server to get the task's Completed status; the screen closes to Active Tasks. */
    private void awaitCompleted(String extraInfo) {
        // Each status the app sends shows as a "recv 68" line. Lines without "Completed" are
        // skipped, each await allowing up to 15 s.
        String line = server.await("recv 68");
        while (!line.contains("\"Completed\"")) {
            line = server.await("recv 68");
        }
        // extraInfo must match exactly: "" for types 3 and 7, and the remaining asset NEW-0042 for
        // type 6.
        assertTrue(line, line.contains("\"extraInfo\": \"" + extraInfo + "\""));
        host.until(() -> shown(R.id.messagesFragment) != null, 10000, "Active Tasks again");
    }

    private RecyclerView assetList() {
        return screen(R.id.taskType6Fragment).findViewById(R.id.asset_list);
    }

    private int assetRows() {
        // -1 means the screen or its list is not there yet, so an until comparing with 1 or 2
        // keeps waiting instead of hitting a null.
        return shown(R.id.taskType6Fragment) == null || assetList() == null ? -1 : assetList().getChildCount();
    }

    /** Hands a row to the swipe callback, as the list's ItemTouchHelper does after a swipe. */
    private void swipe(int position) throws ReflectiveOperationException {
        // ItemTouchHelper keeps its Callback in the private mCallback. The helper is taken as the
        // list's first item decoration, and onSwiped is called with LEFT without any touch events.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        RecyclerView list = assetList();
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
    }

    private String toast() {
        // The latest toast text is null when none was shown or after ShadowToast.reset, and then
        // toast returns null.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void type3TicksItsBarcodesRefusesOthersAndCompletes() throws Exception {
        pushAndAccept("{\"type\": 3, \"text\": \"Check pumps\", \"barcodes\": [\"A1\", \"A2\"]}", R.id.taskType3Fragment);
        assertEquals("Check pumps", ((TextView) screen(R.id.taskType3Fragment).findViewById(R.id.task3_title)).getText().toString());
        ListView list = screen(R.id.taskType3Fragment).findViewById(R.id.task3_barcode_list);
        // One row for each of the two barcodes, A1 and A2.
        host.until(() -> list.getChildCount() == 2, 5000, "the check list");

        // ZZ9 is not in the task, so the scanner closes back to the check list with the
        // barcode_not_in_task toast.
        scan(R.id.task3_scan_button, "ZZ9");
        host.until(() -> shown(R.id.taskType3Fragment) != null, 5000, "the check list again");
        assertEquals(drawer.getString(R.string.barcode_not_in_task), toast());

        scan(R.id.task3_scan_button, "A2");
        ListView ticks = screen(R.id.taskType3Fragment).findViewById(R.id.task3_barcode_list);
        // A2 is the second barcode, so only row 1 gets checked and row 0 stays unchecked.
        host.until(() -> ticks.getChildCount() == 2 && ((CheckedTextView) ticks.getChildAt(1)).isChecked(), 5000, "A2 ticked");
        assertFalse(((CheckedTextView) ticks.getChildAt(0)).isChecked());

        // Scanning the last unticked barcode completes the task with an empty extraInfo.
        scan(R.id.task3_scan_button, "A1");
        awaitCompleted("");
        assertEquals(drawer.getString(R.string.task_completed), toast());
    }

    @Test
    public void type7CompletesOnlyOnItsBarcodeAndItsScannerTogglesTheTorch() throws Exception {
        pushAndAccept("{\"type\": 7, \"text\": \"Check bed 4\", \"barcode\": \"B7\"}", R.id.taskType7Fragment);
        assertEquals(drawer.getString(R.string.expected_barcode, "B7"),
                ((TextView) screen(R.id.taskType7Fragment).findViewById(R.id.task7_expected_barcode)).getText().toString());

        drawer.findViewById(R.id.task7_scan_button).performClick();
        host.until(() -> shown(R.id.barcodeFragment) != null, 10000, "the scanner");
        ImageButton torch = screen(R.id.barcodeFragment).findViewById(R.id.torch_button);
        BarcodeView barcodeView = screen(R.id.barcodeFragment).findViewById(R.id.barcode_scanner);
        // Each click toggles the torch, and the icon switches with it: the flash-off icon while
        // lit, the flash-on icon while dark.
        torch.performClick();
        assertTrue(barcodeView.getTorchOn());
        assertEquals(R.drawable.ic_flash_off_white_48dp, shadowOf(torch.getDrawable()).getCreatedFromResId());
        torch.performClick();
        assertFalse(barcodeView.getTorchOn());
        assertEquals(R.drawable.ic_flash_on_white_48dp, shadowOf(torch.getDrawable()).getCreatedFromResId());
        // Back leaves the scanner without a scan and returns to the task screen.
        drawer.onBackPressed();
        host.until(() -> shown(R.id.taskType7Fragment) != null, 5000, "the task screen again");

        // B8 is not the task's barcode B7, so the task screen returns with the barcode_not_in_task
        // toast and the task stays open.
        scan(R.id.task7_scan_button, "B8");
        host.until(() -> shown(R.id.taskType7Fragment) != null, 5000, "the task screen again");
        assertEquals(drawer.getString(R.string.barcode_not_in_task), toast());

        scan(R.id.task7_scan_button, "B7");
        awaitCompleted("");
    }

    @Test
    public void type6ListsFetchedAssetsDropsSwipedOnesAndCompletesWithTheRest() throws Exception {
        pushAndAccept("{\"type\": 6, \"text\": \"Collect pumps\"}", R.id.taskType6Fragment);
        View complete = screen(R.id.taskType6Fragment).findViewById(R.id.task6_complete_button);
        // Complete starts disabled, before any asset is listed.
        assertFalse(complete.isEnabled());

        // SN-44871 appears with the fetched title. NEW-0042 still gets a row as an unknown asset,
        // and "x" only raises invalid_barcode, leaving two rows.
        scan(R.id.task6_scan_button, "SN-44871");
        host.until(() -> assetRows() == 1, 10000, "the fetched asset");
        assertEquals("Infusion Pump with Trust ID TR-0001",
                ((TextView) assetList().getChildAt(0).findViewById(R.id.asset_title)).getText().toString());
        scan(R.id.task6_scan_button, "NEW-0042");
        host.until(() -> assetRows() == 2, 10000, "the unknown asset");
        scan(R.id.task6_scan_button, "x");
        host.until(() -> drawer.getString(R.string.invalid_barcode).equals(toast()), 10000, "the invalid barcode toast");

        // Swiping row 0 drops SN-44871 and frees it to be scanned again. After it is re-added and
        // row 1 is swiped, one row is left, and completion must carry NEW-0042.
        swipe(0);
        host.until(() -> assetRows() == 1, 5000, "the swiped row gone");
        // a swiped asset may be scanned again
        scan(R.id.task6_scan_button, "SN-44871");
        host.until(() -> assetRows() == 2, 10000, "the asset again");
        swipe(1);
        host.until(() -> assetRows() == 1, 5000, "the swiped row gone");

        screen(R.id.taskType6Fragment).findViewById(R.id.task6_complete_button).performClick();
        awaitCompleted("NEW-0042");
    }

    @Test
    public void aCancelFromTheServerClosesTheTaskScreenAndTheScanner() {
        long first = pushAndAccept("{\"type\": 7, \"text\": \"Check bed 4\", \"barcode\": \"B7\"}", R.id.taskType7Fragment);
        // Cancelling the accepted task's id closes its screen back to Active Tasks with the
        // task_cancelled toast.
        server.command("cancel " + first);
        host.until(() -> shown(R.id.messagesFragment) != null, 10000, "Active Tasks after the cancel");
        assertEquals(drawer.getString(R.string.task_cancelled), toast());

        long second = pushAndAccept("{\"type\": 3, \"text\": \"Check pumps\", \"barcodes\": [\"A1\"]}", R.id.taskType3Fragment);
        drawer.findViewById(R.id.task3_scan_button).performClick();
        host.until(() -> shown(R.id.barcodeFragment) != null, 10000, "the scanner");
        // Clears the first cancel's toast, so the next assertion passes only on a new one.
        ShadowToast.reset();
        server.command("cancel " + second);
        host.until(() -> shown(R.id.messagesFragment) != null, 10000, "Active Tasks after the cancel");
        assertEquals(drawer.getString(R.string.task_cancelled), toast());
        // The scanner opened over the cancelled task must close along with the task screen.
        assertNull(shown(R.id.barcodeFragment));
    }
}
