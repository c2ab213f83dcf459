/*
 * The start command's host: starts the broker's server stand-in, launches the app under
 * Robolectric from its launcher activity (with its own Application and manifest), then reads
 * commands from standard input, one a line, and prints the screen after each.
 */
package stub.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.selmelin.android.wskh.module.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static final String HELP = "commands: screen | tap ID | tap \"text\" | type ID text | check ID | back"
            + " | longpress ID | menu N | dialog N | fling left|right | photo FILE | js CODE DATA | link URL"
            + " | wait | start ACTIVITY | quit";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        stub.server.StubServer.start(port);
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        stub.server.StubServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println(HELP);
        Device device = Device.launch(WelcomeActivity.class);
        System.out.print(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                command(device, line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.print(device.screen());
            if (device.current() == null) {
                System.out.println("the app has closed");
                break;
            }
        }
    }

    /** Starts an activity of the app by its intent, as "am start" would; ".x.Y" is under the app's package. */
    private static void start(Device device, String name) {
        android.app.Activity top = device.current();
        String pkg = top.getPackageName();
        // Unlike am start, no new-task flag is set: the intent is sent from the foreground
        // activity, so the started activity joins that activity's stack.
        top.startActivity(new android.content.Intent().setClassName(pkg, name.startsWith(".") ? pkg + name : name));
        device.settle();
    }

    private static void command(Device device, String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? line.substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "screen": break;
            case "tap": device.tap(arg); break;
            case "type": device.type(w[1], w.length > 2 ? w[2] : ""); break;
            case "check": device.check(arg); break;
            case "back": device.back(); break;
            case "longpress": device.longPress(arg); break;
            case "menu": device.menu(Integer.parseInt(arg)); break;
            case "dialog": device.dialog(Integer.parseInt(arg)); break;
            case "fling": device.fling(arg); break;
            case "photo": device.photo(new File(arg)); break;
            case "js":
                if (w[1].matches("-?\\d+")) {
                    device.js(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "");
                } else {
                    device.bridge(w[1], (Object[]) (w.length > 2 ? w[2].split("\\s+") : new String[0]));
                }
                break;
            case "link": device.link(arg); break;
            case "wait": device.waitFor(3000); break;
            case "start": start(device, arg); break;
            default: System.out.println(HELP);
        }
    }
}
