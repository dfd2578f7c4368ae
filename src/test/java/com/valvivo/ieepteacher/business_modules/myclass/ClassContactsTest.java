/*
 * Drives the class contacts list and a contact card against the server started by TestSupport,
 * after logging in. The list test adds ClassContactsFragment to a bare BaseActivity, waits for its
 * rows, and reads each one through row() to check the birthday icon, the row taps and the birthday
 * greeting link. The card tests build ContactInfoActivity for one uid through card(), tap a row
 * with tap(), then answer the contact-method dialog with choose(). That order is required because
 * choose() reads whichever dialog is latest. save() writes the screens to target/screens as PNG
 * files.
 */
package com.valvivo.ieepteacher.business_modules.myclass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.business_modules.me.activity.MeInfoActivity;
import com.valvivo.ieepteacher.business_modules.myclass.activity.ContactInfoActivity;
import com.valvivo.ieepteacher.business_modules.myclass.fragment.ClassContactsFragment;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.activity.BrowserActivity;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Class contacts and a contact card against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ClassContactsTest {

    /**
     * Started fresh by setUp for every test; tests change user records on it before opening a
     * screen, so the screen loads the changed data.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.login();
    }

    /**
     * Casts without a check, so the id must belong to a TextView inside view, or the test ends
     * with a ClassCastException or NullPointerException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Renders the decor view into an ARGB_8888 bitmap of the view's own size and writes it as a
     * lossless PNG to target/screens/NAME.png, creating the folder first. The view must already be
     * laid out, which is why activities are built with visible(); a zero width or height makes
     * Bitmap.createBitmap throw.
     */
    private static void save(BaseActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Marks uid 20002 as already greeted, then checks seven rows: a teachers header, two teachers,
     * a class header and three parents. Row 4 keeps its birthday icon, while row 5, the changed
     * user, reads "已祝福" and has the icon hidden.
     */
    @Test
    public void contactsListTeachersAndParents() throws Exception {
        server.user("20002").addProperty("birthdaystatus", "2");
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().visible().get();
        ClassContactsFragment contacts = new ClassContactsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, contacts).commitNow();
        ListView list = (ListView) contacts.getView().findViewById(R.id.pinnedSectionListView);
        // Two waits are needed because the adapter gets its data first, and only a later layout
        // pass creates the seven child views that getChildAt reads.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        TestSupport.waitFor(() -> list.getChildCount() == 7);
        save(activity, "class_contacts");

        // Each row is read as name, a space, then info, so a parent whose info text is empty ends
        // in a trailing space.
        assertEquals(Arrays.asList("老师 2人", "王丽 班主任", "李老师 配班老师", "大一班 3人", "小明妈妈 ", "小红爸爸 已祝福",
                "小刚妈妈 "), Arrays.asList(row(list, 0), row(list, 1), row(list, 2), row(list, 3), row(list, 4),
                row(list, 5), row(list, 6)));
        assertEquals(View.VISIBLE, list.getChildAt(4).findViewById(R.id.iv_contact_item_birthday).getVisibility());
        assertEquals(View.GONE, list.getChildAt(5).findViewById(R.id.iv_contact_item_birthday).getVisibility());

        // Item clicks pass the child view, its position and its id. Row 5 opens the contact card
        // carrying that contact's uid, while row 1, a teacher row, opens MeInfoActivity instead.
        list.performItemClick(list.getChildAt(5), 5, 5);
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("20002", card.getStringExtra("uid"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(MeInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // wishes for 小明妈妈's birthday open the greeting page with her filled in
        list.getChildAt(4).findViewById(R.id.iv_contact_item_birthday).performClick();
        // Tapping the birthday icon starts BrowserActivity rather than the card. Its url extra
        // carries uid, kid, ids, names and births as query parameters, with the name
        // percent-encoded as UTF-8.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        // her name (小明妈妈) URL-encoded
        assertEquals(server.getBaseUrl() + "web/birthday?uid=10001&kid=201&ids=20001"
                + "&names=%E5%B0%8F%E6%98%8E%E5%A6%88%E5%A6%88&births=2021-03-08",
                page.getStringExtra("url"));
    }

    /**
     * Tells section headers from contact rows by whether tv_kind_name exists, since the two row
     * layouts use different ids for name and info.
     */
    private static String row(ListView list, int i) {
        View v = list.getChildAt(i);
        return v.findViewById(R.id.tv_kind_name) != null
                ? text(v, R.id.tv_kind_name) + " " + text(v, R.id.tv_kind_info)
                : text(v, R.id.tv_contact_item_name) + " " + text(v, R.id.tv_contact_item_info);
    }

    /**
     * Starts the card with the uid extra and waits until the list is visible and holds more than
     * the header, meaning the contact's details have arrived and been laid out.
     */
    private ContactInfoActivity card(String uid) {
        Intent intent = new Intent().putExtra("uid", uid);
        ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().visible().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_contact_info);
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 1);
        return activity;
    }

    /** Taps a row of the card (0 = the header) */
    private static void tap(ContactInfoActivity activity, int position) {
        // Position 0 is the header, so the contact's fields start at 1; on the cards shown here, 4
        // is the phone number and 5 is the health record.
        ListView list = (ListView) activity.findViewById(R.id.lv_contact_info);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Picks a way to reach the contact: 0 call, 1 text */
    private static AlertDialog choose(int which) {
        // Valid only right after tapping the phone row, since it takes the most recent dialog and
        // asserts its title and its two items in order before clicking one. The dialog is returned
        // so a caller can check that no later dialog replaced it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请选择联系方式", shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("打电话", "发短信"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(which);
        return dialog;
    }

    /**
     * The card for 20001 has six rows, header included. Calling goes through the chooser, then a
     * confirmation dialog, then ACTION_CALL with a tel: URI. Texting goes through the chooser, one
     * positive button, then ACTION_SENDTO with an smsto: URI. The main looper is idled after each
     * positive click so the started activity is recorded before getNextStartedActivity reads it.
     */
    @Test
    public void contactCardCallsTextsAndOpensTheHealthRecord() throws Exception {
        ContactInfoActivity activity = card("20001");
        assertEquals("详细资料", text(activity.getWindow().getDecorView(), R.id.navigation_title));
        assertEquals("小明妈妈", text(activity.getWindow().getDecorView(), R.id.tv_contact_info_name));
        ListView list = (ListView) activity.findViewById(R.id.lv_contact_info);
        assertEquals(6, list.getChildCount());
        assertEquals("男", text(list.getChildAt(1), R.id.tv_me_info_info));
        assertEquals("13900000001", text(list.getChildAt(4), R.id.tv_me_info_info));
        assertEquals("健康档案", text(list.getChildAt(5), R.id.tv_me_info_name));
        save(activity, "contact_info");

        tap(activity, 4);
        choose(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定拨打电话吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:13900000001"), call.getData());

        tap(activity, 4);
        choose(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:13900000001"), sms.getData());

        tap(activity, 5);
        Intent health = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), health.getComponent().getClassName());
        // The child's name is expected in this URL as plain text, while the birthday page's names
        // are percent-encoded.
        assertEquals(server.getBaseUrl() + "web/child_health?child=小明&touid=20001", health.getStringExtra("url"));
    }

    /**
     * Blanks the phone number of 20002 first. Choosing to call then only shows a toast, and the
     * latest dialog is still the chooser, which shows that no confirmation dialog opened.
     */
    @Test
    public void contactWithoutNumberCannotBeCalled() {
        server.user("20002").addProperty("telephone", "");
        ContactInfoActivity activity = card("20002");
        tap(activity, 4);
        AlertDialog dialog = choose(0);
        assertEquals("该用户没有填写手机号码，抱歉", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
    }
}
