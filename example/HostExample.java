/*
 * Runs the extension outside the AIR runtime, under Robolectric. It reads the initializer class
 * name from extension.xml, builds that class by reflection, initializes it, creates a context
 * bound to a Robolectric activity and takes its function map. It then starts a loopback HTTP
 * endpoint and publishes its URL as nanigans.url before any call. Each line of the calls file is
 * replayed as a function call with its quoted strings as arguments, and the query of every request
 * that arrived is printed. The context is disposed before the extension.
 */
import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import endpoint.NanigansEndpoint;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the AIR host, under Robolectric: loads the extension that extension.xml names, then makes the
 * ActionScript calls in the file given as -Dcalls, one a line, e.g. trackNanigansEvent("u1", "install", "launch").
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Captures the text between a pair of double quotes, so an argument can't contain a quote and
     * unquoted tokens are dropped: f("a", 4.99) yields the single argument a.
     */
    private static final Pattern STRING_ARGUMENT = Pattern.compile("\"([^\"]*)\"");

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console.
        ShadowLog.stream = System.out;
        // Uses the trimmed text of the first initializer element; a missing element makes item(0)
        // null and the chain throws.
        String initializer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("extension.xml"))
                .getElementsByTagName("initializer").item(0).getTextContent().trim();
        FREExtension extension = (FREExtension) Class.forName(initializer).getDeclaredConstructor().newInstance();
        extension.initialize();
        FREContext context = extension.createContext("");
        // setup() takes the activity through create, start and resume, and it is set before
        // getFunctions(), the order FREContext asks for.
        context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        Map<String, FREFunction> functions = context.getFunctions();

        // try-with-resources stops the server even when a call throws, but then the disposals
        // below are skipped.
        try (NanigansEndpoint endpoint = new NanigansEndpoint()) {
            System.setProperty("nanigans.url", endpoint.url());
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
                // Lines without an opening parenthesis, such as blank ones, are skipped.
                int open = line.indexOf('(');
                if (open < 0) {
                    continue;
                }
                String name = line.substring(0, open).trim();
                List<FREObject> args = new ArrayList<>();
                // For trackNanigansEvent("u1", "install", "launch") the name is trackNanigansEvent
                // and the arguments are u1, install and launch.
                Matcher argument = STRING_ARGUMENT.matcher(line.substring(open));
                while (argument.find()) {
                    args.add(FREObject.newObject(argument.group(1)));
                }
                System.out.println("CALL " + line.trim());
                FREFunction function = functions.get(name);
                if (function == null) {
                    System.out.println("  the context offers no function named " + name);
                } else {
                    function.call(context, args.toArray(new FREObject[0]));
                }
            }
            // Returns once 3 s pass with no request. When nothing arrives, the count starts from
            // the endpoint's creation, so a long run of calls can return at once.
            List<String> requests = endpoint.awaitQuiet(3000);
            System.out.println("REQUESTS RECEIVED BY THE ENDPOINT STAND-IN: " + requests.size());
            for (String query : requests) {
                System.out.println("  GET /mobile.php?" + query);
            }
        }
        context.dispose();
        extension.dispose();
    }
}
