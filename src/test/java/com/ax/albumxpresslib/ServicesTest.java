/*
 * Exercises the service-backed screens end to end under Robolectric: placing an order, viewing and
 * refreshing a photographer, downloading a sample album, the settings menu, reseller search and
 * registration. Most tests start the local test service and prepare the app through
 * AppTestSupport, build activities with Robolectric, click their views and answer the alert
 * dialogs they raise. Hand-offs between screens are followed by reading the recorded started
 * intents and feeding result intents back with receiveResult, so the order of steps mirrors the
 * order in which control passes between activities. Validation cases check the numbered text of
 * each alert and that nothing is written before the input is valid.
 */
package com.ax.albumxpresslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import static com.ax.albumxpresslib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Order, photographer, sample album, settings menu with support/website, and registration. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * setup() drives the activity through create, start and resume, so its views exist before the
     * test touches them.
     */
    private static <T extends Activity> T open(Class<T> theClass, Intent theIntent) {
        return Robolectric.buildActivity(theClass, theIntent).setup().get();
    }

    private static Intent intent(Class<?> theClass) {
        return new Intent(RuntimeEnvironment.getApplication(), theClass);
    }

    private static void type(Activity theActivity, int theId, String theText) {
        ((EditText) theActivity.findViewById(theId)).setText(theText);
    }

    private static String shown(Activity theActivity, int theId) {
        return ((TextView) theActivity.findViewById(theId)).getText().toString();
    }

    /** Clicks theButton and waits for the alert with theText, then closes it with OK. */
    private static void alertAfterClick(Activity theActivity, int theButton, String theText) throws Exception {
        theActivity.findViewById(theButton).performClick();
        press(waitForDialog(theText, 10000), AlertDialog.BUTTON_POSITIVE);
    }

    private static PopupMenu settingsMenu(AlbumMainActivity theMain) {
        theMain.findViewById(R.id.imageButtonAlbumXpressSettings).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu thePopup, int theItem) {
        // Calls the popup's listener directly with the menu item, which is what a tap on that item
        // would deliver.
        shadowOf(thePopup).getOnMenuItemClickListener().onMenuItemClick(thePopup.getMenu().findItem(theItem));
    }

    @Test
    public void orderIsSentThroughTheServiceAndMissingFieldsAreRefused() throws Exception {
        // startService returns the service's data folder; an accepted order ends up as the last
        // line of orders.txt there.
        File lOrders = new File(startService(), "orders.txt");
        setUpApp();
        AlbumData lAlbum = new AlbumData();
        lAlbum.albumPreview = "";
        OrderActivity lOrder = open(OrderActivity.class, intent(OrderActivity.class).putExtra("album_name", "Wedding")
                .putExtra("album_data", lAlbum).putExtra("AlbumId", "DEMO-0001").putExtra("photographerId", "PG0001"));
        // Recorded so the test can show that refused clicks add nothing to the order file.
        long lBefore = lOrders.length();
        // Fields are checked in a fixed order: name, then mobile, then email, and each refusal has
        // its own numbered alert.
        alertAfterClick(lOrder, R.id.buttonOrder, "2308 - Error : Please enter your Name.");
        type(lOrder, R.id.editTextOrderName, "Ann Lee");
        alertAfterClick(lOrder, R.id.buttonOrder, "2309 - Error : Please enter your Mobile.");
        type(lOrder, R.id.editTextOrderMobile, "5550100");
        alertAfterClick(lOrder, R.id.buttonOrder, "2310 - Error : Please enter your Email.");
        assertEquals("nothing sent", lBefore, lOrders.length());

        type(lOrder, R.id.editTextOrderEmail, "ann@mail.example");
        ((Spinner) lOrder.findViewById(R.id.spinnerPlaceOrder)).setSelection(1);
        lOrder.findViewById(R.id.buttonOrder).performClick();
        press(waitForDialog("Thank you, Ann Lee. Order", 10000), AlertDialog.BUTTON_POSITIVE);
        // Pressing OK on the thank-you alert finishes the order screen.
        assertTrue(lOrder.isFinishing());
        List<String> lLines = Files.readAllLines(lOrders.toPath());
        // The last line is tab separated, with album key, photographer id, place, name, mobile and
        // email in that order and other fields around them.
        assertTrue(lLines.get(lLines.size() - 1),
                lLines.get(lLines.size() - 1).contains("\tDEMO-0001\tPG0001\tPhotos\tAnn Lee\t5550100\tann@mail.example\t"));
    }

    @Test
    public void photographerOfAFetchedAlbumIsShownRefreshedAndItsSampleAlbumGoesUpToTheAlbumList() throws Exception {
        startService();
        setUpApp();
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        fetchAlbum(lMain, "DEMO-0001");
        ((GridView) lMain.findViewById(R.id.gridViewContentAlbumMain)).performItemClick(null, 0, 0);
        Intent lDetailsIntent = shadowOf(lMain).getNextStartedActivity();
        AlbumDetailsActivity lDetails = open(AlbumDetailsActivity.class, lDetailsIntent);
        lDetails.findViewById(R.id.imageViewAlbumDetailsKnowMore).performClick();
        IntentForResult lPgStart = shadowOf(lDetails).getNextStartedActivityForResult();
        // Know more starts the photographer screen for a result with request code 100.
        assertEquals(100, lPgStart.requestCode);
        PhotographerDetailsActivity lPg = open(PhotographerDetailsActivity.class, lPgStart.intent);
        assertEquals("Asha Rao", shown(lPg, R.id.textViewPhotographerDetailsName));
        assertEquals("Rao Studio", shown(lPg, R.id.textViewPhotographerDetailsCompanyName));
        // The two phone numbers from the service are joined with a slash.
        assertEquals("+91 90000 00001/+91 90000 00002", shown(lPg, R.id.textViewPhotographerDetailsPhone));
        assertEquals("asha@studio.example", shown(lPg, R.id.textViewPhotographerDetailsEmail));
        View lSample = lPg.findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum1);
        assertEquals(View.VISIBLE, lSample.getVisibility());
        // This photographer has one sample album, so only the first sample button is visible.
        assertEquals(View.GONE, lPg.findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum2).getVisibility());
        lPg.findViewById(R.id.imageButtonPhotographerDetailsAddress).performClick();
        // The address button opens a geo query Uri with the multi-line address encoded into q.
        assertEquals(Uri.parse("geo:0,0?q=" + Uri.encode("12 Lake Road\nPune, Maharashtra, India-411001")),
                shadowOf(lPg).getNextStartedActivity().getData());
        // With activity checking on, Robolectric refuses to start an intent that no installed app
        // resolves, so the WhatsApp click ends in the install toast. Checking is turned off again
        // so later starts in this test are recorded.
        shadowOf(lPg.getApplication()).checkActivities(true);
        lPg.findViewById(R.id.imageButtonPhotographerDetailsWhatsApp).performClick();
        assertEquals("3003 : Please install WhatsApp", ShadowToast.getTextOfLatestToast());
        shadowOf(lPg.getApplication()).checkActivities(false);

        // Refresh rewrites Photographer/<id>/<id>.json from the service
        String lJson = CommonUtils.SDCardBasePath + "/Photographer/PG0001/PG0001.json";
        // The stale file has a different name and no sample albums, so any change to it can only
        // come from the refresh.
        CommonUtils.writeFileToSDCard("{\"Name\":\"Old\",\"SampleAlbums\":[]}", lJson);
        lPg.findViewById(R.id.buttonPhotographerDetailsRefresh).performClick();
        // Waits both for the rewritten file and for no dialog to be shown before the screen is
        // used again.
        assertTrue(idleUntil(() -> CommonUtils.readFile(lJson).contains("Asha Rao") && shownDialog() == null, 10000));
        assertEquals("SMPL-0001", new JSONObject(CommonUtils.readFile(lJson)).getJSONArray("SampleAlbums")
                .getJSONObject(0).getString("AccessCode"));

        // Accepting the sample album closes the photographer screen with photographerUpdated set.
        // That result goes to the details screen, which finishes in turn, and its result goes to
        // the album list, which starts the sample album screen with code 105 and the album's JSON.
        lSample.performClick();
        shownDialog().findViewById(R.id.buttonDialogSampleAlbumYes).performClick();
        assertTrue(lPg.isFinishing());
        Intent lPgResult = shadowOf(lPg).getResultIntent();
        assertTrue(lPgResult.getBooleanExtra("photographerUpdated", false));
        shadowOf(lDetails).receiveResult(lPgStart.intent, Activity.RESULT_OK, lPgResult);
        assertTrue(lDetails.isFinishing());
        shadowOf(lMain).receiveResult(lDetailsIntent, shadowOf(lDetails).getResultCode(), shadowOf(lDetails).getResultIntent());
        IntentForResult lSampleStart = shadowOf(lMain).getNextStartedActivityForResult();
        assertEquals(105, lSampleStart.requestCode);
        assertEquals(SampleAlbumActivity.class.getName(), lSampleStart.intent.getComponent().getClassName());
        assertTrue(lSampleStart.intent.getBooleanExtra("downloadSampleAlbum", false));
        assertEquals("SMPL-0001", new JSONObject(lSampleStart.intent.getStringExtra("sampleAlbumJsonString")).getString("AccessCode"));
    }

    @Test
    public void unknownPhotographerGivesTheLoadError() throws Exception {
        startService();
        setUpApp();
        // PG9999 is an id the service does not know, so loading fails with 3002 and OK closes the
        // screen.
        PhotographerDetailsActivity lPg = open(PhotographerDetailsActivity.class,
                intent(PhotographerDetailsActivity.class).putExtra("photographerId", "PG9999"));
        press(waitForDialog("3002 - Error", 10000), AlertDialog.BUTTON_POSITIVE);
        assertTrue(lPg.isFinishing());
    }

    /**
     * The access code is put into the JSON as it is, which lets a test pass a relative path such
     * as ../Album.
     */
    private static SampleAlbumActivity openSample(String theAccessCode) {
        return open(SampleAlbumActivity.class, intent(SampleAlbumActivity.class).putExtra("downloadSampleAlbum", true)
                .putExtra("sampleAlbumJsonString", "{\"AccessCode\":\"" + theAccessCode + "\",\"AlbumName\":\"Sample Portraits\"}"));
    }

    @Test
    public void sampleAlbumIsFetchedCompletedAndOpenedAndLaterOpensAtOnce() throws Exception {
        startService();
        setUpApp();
        SampleAlbumActivity lSample = openSample("SMPL-0001");
        // The sample album downloads in the background, so up to 20 s is allowed before the
        // details screen is started with code 101.
        assertTrue(idleUntil(() -> shadowOf(lSample).peekNextStartedActivityForResult() != null, 20000));
        IntentForResult lShown = shadowOf(lSample).getNextStartedActivityForResult();
        assertEquals(101, lShown.requestCode);
        String lFolder = CommonUtils.SDCardBasePath + "/SampleAlbum/SMPL-0001";
        // The .complete file marks a finished download with CompleteDownload set to 1, and the
        // pages and Data.json sit in the same folder.
        assertEquals("1", new JSONObject(CommonUtils.readFile(lFolder + "/SMPL-0001.complete")).getString("CompleteDownload"));
        assertTrue(new File(lFolder + "/page2.png").exists() && new File(lFolder + "/Data.json").exists());
        AlbumDetailsActivity lDetails = open(AlbumDetailsActivity.class, lShown.intent);
        assertEquals("Sample Portraits", shown(lDetails, R.id.textViewAlbumDetailsTitle));

        // Opened again with the album already complete, the screen starts the details screen
        // during setup, with no waiting.
        SampleAlbumActivity lAgain = openSample("SMPL-0001");
        assertEquals(AlbumDetailsActivity.class.getName(),
                shadowOf(lAgain).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void sampleAlbumOutsideItsFolderOrUnknownIsRefused() throws Exception {
        startService();
        setUpApp();
        // ../Album would lead outside the SampleAlbum folder and is refused with 9001. A code the
        // service does not know gets its own message, and neither case starts another screen.
        SampleAlbumActivity lOutside = openSample("../Album");
        press(waitForDialog("9001 - Error", 2000), AlertDialog.BUTTON_POSITIVE);
        assertTrue(lOutside.isFinishing());
        SampleAlbumActivity lUnknown = openSample("NONE-0000");
        press(waitForDialog("'NONE-0000' is not known", 10000), AlertDialog.BUTTON_POSITIVE);
        assertTrue(lUnknown.isFinishing());
        assertNull(shadowOf(lUnknown).getNextStartedActivity());
    }

    @Test
    public void settingsMenuOpensSupportAndTheWebsite() {
        setUpApp();
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        PopupMenu lPopup = settingsMenu(lMain);
        Menu lMenu = lPopup.getMenu();
        // With the registration flag off, the register item is hidden while support and website
        // are shown.
        assertFalse(lMenu.findItem(R.id.register).isVisible());
        assertTrue(lMenu.findItem(R.id.support).isVisible() && lMenu.findItem(R.id.website).isVisible());
        choose(lPopup, R.id.support);
        assertEquals(ContactActivity.class.getName(), shadowOf(lMain).getNextStartedActivity().getComponent().getClassName());
        choose(settingsMenu(lMain), R.id.website);
        Intent lChooser = shadowOf(lMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, lChooser.getAction());
        // The website is opened through a chooser that wraps a VIEW intent for the site address.
        Intent lBrowse = lChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, lBrowse.getAction());
        assertEquals("http://www.example.com", lBrowse.getDataString());
        // The website item is shown only while IsOEM is true; this static flag outlives the test,
        // so it is set back afterwards.
        CommonUtils.IsOEM = false;
        assertFalse(settingsMenu(lMain).getMenu().findItem(R.id.website).isVisible());
        CommonUtils.IsOEM = true;
    }

    @Test
    public void resellerSearchListsTheCitysResellersAndRefusesAbsentOrEmptySearches() throws Exception {
        setUpApp();
        ContactActivity lContact = open(ContactActivity.class, intent(ContactActivity.class));
        // An empty search and a city with no resellers each raise their own alert; lower-case pune
        // then matches one reseller.
        alertAfterClick(lContact, R.id.buttonFindContact, "7002 - Error : Please enter City / Division.");
        type(lContact, R.id.editTextFindContact, "Atlantis");
        alertAfterClick(lContact, R.id.buttonFindContact, "7003 - Error : No resellers found for Atlantis.");
        type(lContact, R.id.editTextFindContact, "pune");
        lContact.findViewById(R.id.buttonFindContact).performClick();
        GridView lGrid = lContact.findViewById(R.id.gridViewContacts);
        assertTrue(idleUntil(() -> lGrid.getAdapter() != null, 5000));
        assertEquals(1, lGrid.getAdapter().getCount());
        assertTrue(text(lGrid.getAdapter().getView(0, null, lGrid)).contains("Lakeview Photo Lab"));
        // a contacts list without SearchFields is searched in all fields
        new LongRunningSearch(lContact, "", "hill", new JSONObject("{\"Contacts\":[{\"SL.no\":\"1\",\"Firm_Name\":\"Hill Studio\"}]}"), null).execute();
        assertTrue(idleUntil(() -> text(lGrid.getAdapter().getView(0, null, lGrid)).contains("Hill Studio"), 5000));
    }

    /**
     * Reads the app's preference file as XML properties; a missing file gives empty properties, so
     * unset keys read as null.
     */
    private static Properties preferences(Activity theActivity) throws Exception {
        Properties lPreferences = new Properties();
        File lFile = theActivity.getFileStreamPath(CommonUtils.PreferenceFileName);
        if (lFile.exists()) {
            try (FileInputStream lIn = new FileInputStream(lFile)) {
                lPreferences.loadFromXML(lIn);
            }
        }
        return lPreferences;
    }

    @Test
    public void registrationFromTheMenuStoresTheUserAndChecksNameAndEmail() throws Exception {
        startService();
        setUpApp();
        // The flag is set before the menu is shown so the register item appears, and reset right
        // after because static state carries over into other tests.
        CommonUtils.IsShowRegistration = true;
        AlbumMainActivity lMain = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        choose(settingsMenu(lMain), R.id.register);
        CommonUtils.IsShowRegistration = false;
        IntentForResult lStart = shadowOf(lMain).getNextStartedActivityForResult();
        // Registration is started for a result with code 102.
        assertEquals(102, lStart.requestCode);
        RegistrationActivity lReg = open(RegistrationActivity.class, lStart.intent);
        type(lReg, R.id.editTextMobileRegistration, "5550100");
        type(lReg, R.id.editTextReEnterMobileRegistration, "5550100");
        type(lReg, R.id.editTextEmailRegistration, "ann@mail.example");
        // Name is checked before email format: with no name the name alert comes first, and ann@
        // then fails the email check. Nothing is stored after either refusal.
        alertAfterClick(lReg, R.id.buttonRegister, "0001 : Please enter name.");
        type(lReg, R.id.editTextNameRegistration, "Ann Lee");
        type(lReg, R.id.editTextEmailRegistration, "ann@");
        alertAfterClick(lReg, R.id.buttonRegister, "0002 : Please enter correct email.");
        assertNull(preferences(lReg).getProperty("reg_name"));

        type(lReg, R.id.editTextEmailRegistration, "ann@mail.example");
        lReg.findViewById(R.id.buttonRegister).performClick();
        waitForDialog("0007 : Thank you for Registration.", 10000);
        Properties lPreferences = preferences(lReg);
        // A successful registration stores the flag and the three fields as strings and hides the
        // register button.
        assertEquals("true", lPreferences.getProperty("registration"));
        assertEquals("Ann Lee", lPreferences.getProperty("reg_name"));
        assertEquals("ann@mail.example", lPreferences.getProperty("reg_email"));
        assertEquals("5550100", lPreferences.getProperty("reg_mobile"));
        assertEquals(View.GONE, lReg.findViewById(R.id.buttonRegister).getVisibility());
    }
}
