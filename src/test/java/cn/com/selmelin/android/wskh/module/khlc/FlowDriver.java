/*
 * Static helpers with no state of their own. Each step method acts through the Device passed in
 * and leaves the flow where the next one expects it, so calls must follow the flow's order. image
 * makes the picture the photo steps feed in; shows, text and step read the screen; until polls by
 * letting device time pass.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import cn.com.selmelin.android.wskh.module.khlc.ui.WskhJbxxFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stub.host.Device;

/**
 * Drives a phone number through the account-opening flow's first steps on the KhlcActivity the
 * device shows, as a user would: sjyz (code, login), yxcj (photos, agreement box), jbzl (lists,
 * confirm). For the steps after them: {@code sjyz(d, sj); yxcj(d, image(1200, 900)); jbzl(d);}
 * leaves the flow on spjz for 13800000001 or 13800000003 (the OCR stand-in reads the data file's
 * customer; 13800000004's postcode shows empty, so type et_yzbm before jbzl).
 */
public final class FlowDriver {

    private FlowDriver() {
    }

    /** A real PNG (a colour gradient) in a temp file. */
    public static File image(int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red rises with x and green with y, from 0 up to 254, with blue fixed at 0x80;
                // for example, at width 1200 and x 600, red is 600*255/1200 = 127.
                img.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x80);
            }
        }
        File f = File.createTempFile("idcard", ".png");
        // The temp file is removed when the JVM exits, so tests need not delete it.
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return f;
    }

    /** sjyz: the phone number, the code (the app fills it in), Next. */
    public static void sjyz(Device d, String sj) {
        d.type("et_sjh", sj);
        d.tap("btn_yzm");
        d.tap("next_btn");
    }

    /** yxcj: a camera photo for each row still offering 拍照. */
    public static void photos(Device d, File image) throws IOException {
        // Each photo takes one row's 拍照 away, so the loop ends once no row offers it.
        while (shows(d, "\"拍照\"")) {
            photo(d, 1, image);
        }
    }

    /** yxcj: the first row still offering 拍照, by camera (choice 1) or gallery (choice 2). */
    public static void photo(Device d, int choice, File image) throws IOException {
        d.tap("\"拍照\"");
        d.dialog(choice);
        d.photo(image);
    }

    /** yxcj: the photos, the agreement box when shown, Next. */
    public static void yxcj(Device d, File image) throws IOException {
        photos(d, image);
        // shows catches the IllegalArgumentException that find throws for a missing view, so the
        // box is checked only when present.
        if (shows(d, "cb_khxz")) {
            d.check("cb_khxz");
        }
        d.tap("next_btn");
    }

    /** jbzl: the first occupation, education and branch, Next, confirm. */
    public static void jbzl(Device d) {
        for (String id : new String[] {"et_zy", "et_xl", "et_yyb"}) {
            d.tap(id);
            d.dialog(1);
        }
        d.tap("next_btn");
        d.dialog(2); // 确定; the save runs after the step's next look at the answer
        // Waits up to 20 s for the step to leave WskhJbxxFragment; the result is ignored, so a
        // timeout does not fail here.
        until(d, () -> !(step(d) instanceof WskhJbxxFragment));
    }

    /** The step the flow shows. */
    public static WskhBaseFragment step(Device d) {
        // Reads the activity's stepManager field directly; the cast fails if the device is not on
        // KhlcActivity.
        return ((KhlcActivity) d.current()).stepManager.currentFragment;
    }

    /** The text of the view with that id name. */
    public static String text(Device d, String id) {
        return ((android.widget.TextView) d.find(id)).getText().toString();
    }

    /** True if the view (id name, or quoted text) is on screen. */
    public static boolean shows(Device d, String idOrText) {
        try {
            return d.find(idOrText) != null;
        } catch (IllegalArgumentException none) {
            return false;
        }
    }

    /** Lets time pass until the condition holds (at most 20 s); true if it did. */
    public static boolean until(Device d, BooleanSupplier condition) {
        // Polls at most 100 × 200 ms = 20 s. The condition is checked once more after the loop, so
        // a success on the last wait still returns true.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            d.waitFor(200);
        }
        return condition.getAsBoolean();
    }
}
