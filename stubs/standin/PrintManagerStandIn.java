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
 * each job that print receives, its name and its adapter, and prints nothing. The launcher and
 * the tests install it with @Config(shadows = PrintManagerStandIn.class).
 */
@Implements(PrintManager.class)
public class PrintManagerStandIn {
    private final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
            PrintAttributes attributes) {
        jobs.add(new Job(printJobName, documentAdapter));
        return null;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public static class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;

        Job(String name, PrintDocumentAdapter adapter) {
            this.name = name;
            this.adapter = adapter;
        }
    }
}
