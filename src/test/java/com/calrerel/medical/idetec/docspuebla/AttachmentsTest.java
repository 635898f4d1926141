/*
 * Drives the app under Robolectric through an admission's image attachments and checks each result
 * in three places: the server's tables (read back with server.query), the local database (read
 * with DataBaseMethods) and the private image store (TOOLS.getPrivateImage). The Gallery provider
 * and the takePhoto and pickPicture helpers play the device's part: they answer the camera,
 * permission and picker requests the app starts. The attachment helper seeds server rows together
 * with their base64 image data, so the fetch path has something to load. Gallery keeps its state
 * in static fields, so a test that changes withPath restores it in a finally block.
 */
package com.calrerel.medical.idetec.docspuebla;

import static com.calrerel.medical.idetec.docspuebla.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;
import com.calrerel.medical.idetec.docspuebla.controllers.Attachments.AddAttachments;
import com.calrerel.medical.idetec.docspuebla.controllers.Attachments.ZoomImageFragment;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.ShowAttachmentsDetails;
import com.calrerel.medical.idetec.docspuebla.controllers.Ingresos.AddMoreInformation;
import com.calrerel.medical.idetec.docspuebla.controllers.NavigationActivity;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseMethods;
import com.calrerel.medical.idetec.docspuebla.managers.database.DataBaseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Images attached to an admission: taken, uploaded, stored, listed and opened. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest extends AppDriver {

    /**
     * Column list of the attachment table including ide, used to read local rows back for
     * comparison with what the server received.
     */
    private static final String[] ATTACHMENT = TABLES.addIdeToEntity(TABLES.ENTITIES_TBL_SK_ADJUNTOS_INGRESO);

    /** The device's gallery: one picked image, with its path in the DATA column unless it keeps none. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set the file before the app queries the provider instance
         * Robolectric creates; query and openFile dereference it, so it must be set before
         * pickPicture's result is delivered.
         */
        static File image;
        /**
         * True by default; the test that clears it restores it in finally, because the static
         * value would otherwise leak into later tests.
         */
        static boolean withPath = true;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With a path, the single column is MediaStore's DATA holding the full file path;
            // without one, only a _display_name column holding the file name is offered, which
            // drives the app's handling of a picture that has no file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{withPath ? MediaStore.Images.Media.DATA : "_display_name"});
            // The Uri, projection and selection are ignored, so any content URI under this
            // authority yields the same single row.
            cursor.addRow(new Object[]{withPath ? image.getPath() : image.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Serves the same file read-only, so the app can still read the bytes through the
            // content resolver when the cursor gave no path.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Encodes a blank RGB image of the given size as JPEG in memory; tests tell images apart by
     * their width only.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Takes a photo with the device's camera. */
    private static void takePhoto(NavigationActivity navigation) throws Exception {
        // Registers a camera activity with an ACTION_IMAGE_CAPTURE filter in Robolectric's package
        // manager, so the app's capture intent resolves to something.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        shadowOf(navigation.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(navigation.getPackageManager()).addIntentFilterForActivity(camera, capture);
        navigation.findViewById(R.id.btnAAAddPhoto).performClick(); // the app asks for the camera
        // The first request started for a result must carry code 11; the CAMERA grant is then
        // delivered under that same code, so the app can go on to launch the capture.
        assertEquals(11, shadowOf(navigation).getNextStartedActivityForResult().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        navigation.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // This second started intent is the capture itself; the app expects the photo at its
        // EXTRA_OUTPUT URI, so a 1200x800 JPEG is written there before RESULT_OK is reported with
        // no data intent.
        ShadowActivity.IntentForResult photo = shadowOf(navigation).getNextStartedActivityForResult();
        try (OutputStream out = navigation.getContentResolver().openOutputStream((Uri) photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(1200, 800));
        }
        shadowOf(navigation).receiveResult(photo.intent, Activity.RESULT_OK, null);
    }

    /** Picks an image from the device's gallery. */
    private static void pickPicture(NavigationActivity navigation) throws Exception {
        // A 300x200 JPEG is written to the cache directory and the Gallery provider is registered
        // under com.example.gallery, so the content URI returned below resolves to that file.
        Gallery.image = new File(navigation.getCacheDir(), "picked.jpg");
        Files.write(Gallery.image.toPath(), jpeg(300, 200));
        Robolectric.setupContentProvider(Gallery.class, "com.example.gallery");
        navigation.findViewById(R.id.btnAAAddPicture).performClick();
        Intent picker = shadowOf(navigation).getNextStartedActivityForResult().intent;
        shadowOf(navigation).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/images/7")));
        // Lets the app's posted work on the picked image finish before the caller asserts on the
        // grid.
        idle();
    }

    @Test
    public void aNewAdmissionsPhotoAndPictureAreUploadedStoredAndTheNotesOpen() throws Exception {
        // Ana's admission is seeded on the server; the app then creates a second admission and
        // attaches images to it.
        admission("Ana");
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        admissions(navigation, 1);
        // Waits for the patients to sync locally; selectAllFrom gives null, not an empty list,
        // while the table is empty.
        waitUntil(() -> DataBaseMethods.selectAllFrom("pkcinpacientes", new String[]{"ide"}, null) != null);
        navigation.findViewById(R.id.floatingAddEntrance).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        navigation.findViewById(R.id.btnNEAddEntrance).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> current(navigation) instanceof AddAttachments);

        // Clearing earlier dialogs ensures latestDialog is the warning shown by continuing with no
        // image; answering negative stays on the screen.
        ShadowDialog.reset();
        navigation.findViewById(R.id.btnAAContinue).performClick();
        assertEquals("¿No ha adjuntado ninguna imagen, desea continuar?", message(latestDialog()));
        press(AlertDialog.BUTTON_NEGATIVE);

        takePhoto(navigation);
        pickPicture(navigation);
        GridView grid = (GridView) navigation.findViewById(R.id.gridADAttahcments);
        assertEquals(2, grid.getAdapter().getCount());
        // The 1200-wide camera photo is drawn 900 wide in the grid's first cell.
        assertEquals(900, width(grid.getAdapter().getView(0, null, grid))); // the photo, scaled down
        navigation.findViewById(R.id.btnAAContinue).performClick();
        waitUntil(() -> current(navigation) instanceof AddMoreInformation);

        // The join keeps only attachment rows whose image data also reached archivos, matched by
        // table name and the ide cast to text.
        List<Map<String, String>> sent = server.query("select a.ide, a.fkpkciningreso, a.desfilename from skcinadjuntosingreso a"
                + " join archivos f on f.tabla = 'skcinadjuntosingreso' and f.indice = cast(a.ide as varchar) order by a.ide");
        assertEquals(2, sent.size());
        // Local rows are read for admission 2, the ide the admission created in the app is
        // expected to get after Ana's seeded one, ordered by ide like the server rows.
        ArrayList<DataBaseObject> stored = DataBaseMethods.selectAll("skcinadjuntosingreso", ATTACHMENT, "fkpkciningreso", "2", "ide");
        // For each of the two uploads, the admission, the ide and file name must match the local
        // row at the same position, and the image must be saved privately under that file name.
        for (int i = 0; i < 2; i++) {
            assertEquals("2", sent.get(i).get("fkpkciningreso"));
            assertEquals(sent.get(i).get("ide") + "|" + sent.get(i).get("desfilename"),
                    stored.get(i).content.get("ide") + "|" + stored.get(i).content.get("desfilename"));
            assertNotNull(TOOLS.getPrivateImage(navigation, sent.get(i).get("desfilename")));
        }
    }

    private static void attachment(String admission, String file, int width) throws Exception {
        // Seeds one attachment row on the server for the given admission, with a fixed update
        // timestamp.
        server.query("insert into skcinadjuntosingreso (fkpkciningreso, fkckadmtipoadjuntos, fkckadmusuarios, desfilename, ext,"
                + " fecha_act) values (?, '1', '1', ?, 'jpg', '2026-12-05 09:00:00')", admission, file);
        // The image row is keyed to max(ide), i.e. the attachment just inserted; this holds only
        // because the two inserts run one after the other. Its height is 48 and its width
        // identifies it.
        server.query("insert into archivos (tabla, indice, datos) select 'skcinadjuntosingreso', cast(max(ide) as varchar), ?"
                + " from skcinadjuntosingreso", Base64.getEncoder().encodeToString(jpeg(width, 48)));
    }

    /** The width of the image drawn (the placeholder is 48 wide). */
    private static int width(View image) {
        // The width of the bitmap actually drawn; seeded images differ only in width, so this
        // shows which image a cell holds.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
    }

    /** The attachments screen of the admission in the given row of the admissions list. */
    private static GridView openAttachments(NavigationActivity navigation, int row) {
        // openAdmission opens the given row of the admissions list; its show-attachments button
        // must switch to ShowAttachmentsDetails.
        openAdmission(navigation, row).getView().findViewById(R.id.btnShowAtachments).performClick();
        assertTrue(current(navigation) instanceof ShowAttachmentsDetails);
        return (GridView) navigation.findViewById(R.id.gridAttachments);
    }

    @Test
    public void anAdmissionsAttachmentsAreFetchedStoredDrawnZoomedAndMoreCanBeAdded() throws Exception {
        admission("Ana");
        // Berta's admission gets two attachments, 21.jpg 64 wide and 22.jpg 80 wide; Ana's gets
        // none. Row 1 of the list opens Ana's admission and row 0 Berta's.
        String admission = admission("Berta");
        attachment(admission, "21.jpg", 64);
        attachment(admission, "22.jpg", 80);
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        GridView none = openAttachments(navigation, 1);
        // Nothing is expected to arrive, so a waitUntil cannot be used; a fixed pause then idle
        // gives the fetch time to finish before asserting that the grid is empty.
        Thread.sleep(300);
        idle();
        assertEquals(0, none.getAdapter().getCount());
        assertEquals(View.VISIBLE, navigation.findViewById(R.id.noAttachments).getVisibility());

        GridView grid = openAttachments(navigation, 0);
        waitUntil(() -> grid.getAdapter().getCount() == 2 && TOOLS.getPrivateImage(navigation, "21.jpg") != null
                && TOOLS.getPrivateImage(navigation, "22.jpg") != null);
        assertEquals(View.GONE, navigation.findViewById(R.id.noAttachments).getVisibility());
        ArrayList<DataBaseObject> stored = DataBaseMethods.selectAll("skcinadjuntosingreso", ATTACHMENT, "fkpkciningreso", admission, "ide");
        // Locally, ide 1 holds 21.jpg and ide 2 holds 22.jpg.
        assertEquals("1|21.jpg|2|22.jpg", stored.get(0).content.get("ide") + "|" + stored.get(0).content.get("desfilename")
                + "|" + stored.get(1).content.get("ide") + "|" + stored.get(1).content.get("desfilename"));
        // The grid lists them in reverse: 22.jpg (80 wide) first, then 21.jpg (64 wide).
        assertEquals(80, width(grid.getAdapter().getView(0, null, grid)));
        assertEquals(64, width(grid.getAdapter().getView(1, null, grid)));

        // Position 1 is 21.jpg, so the zoom screen must draw the 64-wide image.
        grid.performItemClick(null, 1, 1);
        assertTrue(current(navigation) instanceof ZoomImageFragment);
        assertEquals(64, width(navigation.findViewById(R.id.imgZoom)));

        // Back returns to the attachment list; confirming the add-more dialog opens AddAttachments
        // already holding the two existing attachments.
        navigation.onBackPressed();
        idle();
        navigation.findViewById(R.id.floatingAddMoreAtachments).performClick();
        assertEquals("¿Desea agregar nuevos adjuntos?", message(latestDialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(current(navigation) instanceof AddAttachments);
        assertEquals(2, ((GridView) navigation.findViewById(R.id.gridADAttahcments)).getAdapter().getCount());
    }

    @Test
    public void anAttachmentAlreadyStoredIsNotSentAgain() throws Exception {
        String admission = admission("Ana");
        attachment(admission, "11.jpg", 64);
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        // One attachment is already stored for this admission; one more picture is then added and
        // sent.
        GridView grid = openAttachments(navigation, 0);
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        navigation.findViewById(R.id.floatingAddMoreAtachments).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
        pickPicture(navigation);
        navigation.findViewById(R.id.btnAAContinue).performClick();
        waitUntil(() -> current(navigation) instanceof ShowAttachmentsDetails);

        // Two rows in each server table means only the new picture was uploaded and the stored one
        // was not sent again.
        assertEquals(2, server.query("select ide from skcinadjuntosingreso").size());
        assertEquals(2, server.query("select indice from archivos").size());
        GridView again = (GridView) navigation.findViewById(R.id.gridAttachments);
        waitUntil(() -> again.getAdapter().getCount() == 2);
    }

    @Test
    public void aPictureWithoutAFilePathIsAddedAndARefusedUploadShowsItsErrorAndStaysToBeSent() throws Exception {
        String admission = admission("Ana");
        NavigationActivity navigation = logIn("medico@hospital.mx", "medico123");
        // Opens AddAttachments directly with the arguments "1" and the admission; commitNow makes
        // its views available at once.
        navigation.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_navigation, AddAttachments.newInstance("1", admission)).commitNow();
        Gallery.withPath = false;
        try {
            pickPicture(navigation);
        } finally {
            Gallery.withPath = true;
        }
        assertEquals(1, ((GridView) navigation.findViewById(R.id.gridADAttahcments)).getAdapter().getCount());

        // Dropping archivos makes the server accept the attachment row but fail the image insert.
        server.query("drop table archivos"); // the server takes the row but not its image
        ShadowDialog.reset();
        navigation.findViewById(R.id.btnAAContinue).performClick();
        // The failure must surface as an AlertDialog naming the missing table while the screen
        // stays on AddAttachments.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(message(latestDialog()).contains("archivos"));
        assertTrue(current(navigation) instanceof AddAttachments);
        // No attachment is stored locally, so the picture remains on the screen to be sent again.
        assertNull(DataBaseMethods.selectAllFrom("skcinadjuntosingreso", ATTACHMENT, null));
    }
}
