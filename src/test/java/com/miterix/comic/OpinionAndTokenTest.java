/*
 * Drives the opinion form on the launched activity and calls the token endpoint through
 * AppInterface, then checks what the service DeviceHost runs has written to opinions.txt and
 * tokens.properties in its folder. openForm has to run before send, since send uses the form and
 * fields that openForm looks up. The tests cover the order of field checks, a kept opinion, a
 * refused one, an answer that arrives after recreation, and a token replaced for the same device.
 */
package com.miterix.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.miterix.fragments.AppInterface;
import com.miterix.models.TokenModel;
import com.miterix.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import retrofit2.Response;

/**
 * Jobs 9 and 11: sending an opinion from the form and registering a device token, against the
 * stand-in web service.
 */
@RunWith(RobolectricTestRunner.class)
public class OpinionAndTokenTest {

    private EditText name, email, mobile, opinion;
    private Fragment form;

    private void send(String nameText, String emailText, String mobileText, String opinionText) {
        name.setText(nameText);
        email.setText(emailText);
        mobile.setText(mobileText);
        opinion.setText(opinionText);
        // All four fields are set before the tap, so each call replaces whatever an earlier call
        // typed.
        form.getView().findViewById(R.id.send).performClick();
    }

    private void openForm() throws Exception {
        form = ScreensTest.open(ScreensTest.launch(), R.id.menu_opinion);
        name = form.getView().findViewById(R.id.name);
        email = form.getView().findViewById(R.id.email);
        // The mobile field has the id no, and the opinion field has the id feed.
        mobile = form.getView().findViewById(R.id.no);
        opinion = form.getView().findViewById(R.id.feed);
    }

    @Test
    public void aGoodOpinionReachesTheServiceAndClearsTheForm() throws Exception {
        File kept = new File(DeviceHost.STUB, "opinions.txt");
        // Deleted first, so the file read below holds only what this test sent.
        kept.delete();
        openForm();
        send("Asha", "asha@example.com", "9876543210", "Lovely pictures");
        DeviceHost.runUntil(() -> "Thank you for your opinion".equals(ShadowToast.getTextOfLatestToast()));
        // The service is expected to store the opinion as one JSON line with these four keys, in
        // this order.
        assertEquals("{\"opinionName\":\"Asha\",\"opinionEmail\":\"asha@example.com\",\"opinionMobile\":\"9876543210\",\"opinion\":\"Lovely pictures\"}\n",
                Files.readString(kept.toPath()));
        // After success every field is cleared and focus returns to the name field.
        assertEquals("", name.getText().toString() + email.getText() + mobile.getText() + opinion.getText());
        assertTrue(name.isFocused());
    }

    @Test
    public void anAnswerThatComesAfterTheScreenIsRecreatedIsLeftAlone() throws Exception {
        File kept = new File(DeviceHost.STUB, "opinions.txt");
        kept.delete();
        openForm();
        send("Asha", "asha@example.com", "9876543210", "Lovely pictures");
        form.getActivity().recreate();
        // The file appears once the service has taken the opinion; the looper then runs for about
        // one more second of uptime so that the answer reaches the destroyed screen, and the test
        // passes if nothing throws.
        DeviceHost.runUntil(kept::exists);
        long answered = SystemClock.uptimeMillis() + 1000;
        DeviceHost.runUntil(() -> SystemClock.uptimeMillis() > answered);
    }

    @Test
    public void theFormChecksItsFieldsInOrder() throws Exception {
        openForm();
        // An empty name is reported first.
        send("", "", "", "");
        assertEquals("Please Enter Contact Person Name", ShadowToast.getTextOfLatestToast());
        assertTrue(name.isFocused());

        // Email is checked before mobile, so the five-digit number is not reported while email is
        // empty.
        send("Asha", "", "98765", "");
        assertEquals("Please Enter Email", ShadowToast.getTextOfLatestToast());
        assertTrue(email.isFocused());

        // A five-digit number is refused, while the ten-digit number below passes.
        send("Asha", "asha@example.com", "98765", "Lovely");
        assertEquals("Please Enter Valid Mobile Number", ShadowToast.getTextOfLatestToast());
        assertTrue(mobile.isFocused());

        // The opinion text is checked last.
        send("Asha", "asha@example.com", "9876543210", "");
        assertEquals("Please Enter Your Opinion", ShadowToast.getTextOfLatestToast());
        assertTrue(opinion.isFocused());
    }

    @Test
    public void anAnswerOtherThanCodeOneShowsSomethingWrong() throws Exception {
        openForm();
        // The service cannot keep the opinion where a folder stands in its place, and refuses.
        File kept = new File(DeviceHost.STUB, "opinions.txt");
        kept.delete();
        kept.mkdir();
        try {
            send("Asha", "asha@example.com", "9876543210", "Lovely");
            DeviceHost.runUntil(() -> "Something wrong, please try again later".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // File.delete removes only an empty folder, which is what mkdir made, so later tests
            // can write the file again.
            kept.delete();
        }
        // A refused opinion leaves the form as typed.
        assertEquals("Asha", name.getText().toString());
    }

    @Test
    public void aDeviceTokenIsKeptForItsDevice() throws Exception {
        // Uses the app's own Retrofit setup with no screen involved, and execute runs each call on
        // this thread.
        AppInterface service = Constants.getService(Constants.BASE_URL).create(AppInterface.class);
        assertTrue(service.sendToken("first-token", "device-7").execute().body() instanceof TokenModel);
        // A second token for the same device must replace the first instead of adding an entry.
        Response<TokenModel> response = service.sendToken("second-token", "device-7").execute();
        assertTrue(response.isSuccessful() && response.body() != null);

        Properties tokens = new Properties();
        try (FileInputStream in = new FileInputStream(new File(DeviceHost.STUB, "tokens.properties"))) {
            tokens.load(in);
        }
        assertEquals("second-token", tokens.getProperty("device-7"));
        // No log line may contain the text of the first token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(String.valueOf(item.msg).contains("first-token"));
        }
    }
}
