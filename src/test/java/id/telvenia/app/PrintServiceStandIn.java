/*
 * Replaces PrintManager.print so no job reaches a print service; it stores the job's name and
 * attributes at the same index of two lists, which the harness empties before each test, and
 * returns null in place of a PrintJob.
 */
package id.telvenia.app;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test stand-in for Android's print service (a device): it records each job handed to it. */
@Implements(PrintManager.class)
public class PrintServiceStandIn {
    /**
     * Copy-on-write lists, so additions from any thread are seen by the test's reads.
     */
    static final List<String> names = new CopyOnWriteArrayList<>();
    static final List<PrintAttributes> attributes = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
        names.add(name);
        attributes.add(attrs);
        return null;
    }
}
