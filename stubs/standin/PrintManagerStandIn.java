package standin;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the print service, which Robolectric lacks: a shadow of PrintManager that keeps
 * the name of each job that print receives, and prints nothing. The launcher and the tests
 * install it with @Config(shadows = PrintManagerStandIn.class).
 */
@Implements(PrintManager.class)
public class PrintManagerStandIn {
    private final List<String> jobNames = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
            PrintAttributes attributes) {
        jobNames.add(printJobName);
        return null;
    }

    public List<String> getJobNames() {
        return jobNames;
    }
}
