/*
 * Feeds a ResultCollector results by hand and watches what its listener receives. One test shows
 * that a read string, XML result, image and graphics are held until every enabled type has arrived
 * and are then delivered as one ComplexResult. These parts are linked by a shared id, or through
 * the XML's image_id and the svg's group ids. The other test covers each route to
 * onSimpleResultDropped: a replaced key, a type not being collected, stop(), and expiry after
 * about ten seconds. Both lists are filled only through the listener.
 */
package results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ResultType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/** How ResultCollector groups a reader's results into ComplexResults and when it drops them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ResultCollectorTest {
    private final DataManSystem system = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress());
    /**
     * Copy-on-write lists, because expiry drops are added while the test thread sleeps and reads
     * them.
     */
    private final List<ComplexResult> delivered = new CopyOnWriteArrayList<>();
    private final List<String> dropped = new CopyOnWriteArrayList<>();
    private final ResultCollector.ResultListener listener = new ResultCollector.ResultListener() {
        @Override
        public void onComplexResultArrived(ComplexResult complexResult) { delivered.add(complexResult); }

        @Override
        public void onSimpleResultDropped(SimpleResult droppedResult) { dropped.add(droppedResult.getText()); }
    };

    private ResultCollector collector(ResultType... types) {
        // EnumSet.of(first, rest) lists the first type twice, which a set ignores; Runnable::run
        // calls the listener on the calling thread, so a delivery is visible right after the call
        // that completes a group.
        ResultCollector collector = new ResultCollector(system, EnumSet.of(types[0], types), Runnable::run);
        collector.setListener(listener);
        return collector;
    }

    /** The delivered group's keys as "TYPE id". */
    private Set<String> keys(int index) {
        // A TreeSet orders the keys so the comparison does not depend on the order of the group's
        // results.
        Set<String> keys = new TreeSet<>();
        for (SimpleResult r : delivered.get(index).getResults()) keys.add(r.getKey().getType() + " " + r.getKey().getId());
        return keys;
    }

    @Test
    public void resultsGroupByTheirIdsAndImageReferences() {
        ResultCollector c = collector(ResultType.READ_XML, ResultType.READ_STRING, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS);
        c.onReadStringArrived(system, 3, "A");
        c.onXmlResultArrived(system, 3, "<result id=\"3\" image_id=\"3\" version=\"1\"/>");
        c.onReadStringArrived(system, 4, "B"); // another read's string stays apart
        c.onImageDataArrived(system, 3, new byte[] {1});
        assertTrue(delivered.isEmpty()); // the graphics the XML links are still missing
        c.onImageGraphicsArrived(system, 3, "<svg id=\"3\"><g id=\"3\"></g></svg>");
        // The string that came first is grouped with its XML, image and graphics once the last of
        // the four arrives.
        assertEquals(new TreeSet<>(List.of("READ_XML 3", "READ_STRING 3", "IMAGE 3", "IMAGE_GRAPHICS 3")), keys(0));

        // Without a version or image_id, the XML's first result id stands for its image.
        c.onXmlResultArrived(system, 4, "<result id=\"4\"/>");
        c.onImageGraphicsArrived(system, 4, "<svg id=\"4\"><g id=\"4\"></g></svg>");
        // Graphics alone still leave the image missing, so only the first group has been
        // delivered.
        assertEquals(1, delivered.size());
        c.onImageDataArrived(system, 4, new byte[] {2});
        // The string "B" that arrived while group 3 was incomplete was kept under id 4 and now
        // completes this group.
        assertEquals(new TreeSet<>(List.of("READ_XML 4", "READ_STRING 4", "IMAGE 4", "IMAGE_GRAPHICS 4")), keys(1));

        // An XML result of several codes joins the string of its read and the graphics of its codes.
        c.onXmlResultArrived(system, 9, "<result id=\"9\" image_id=\"-1\" version=\"1\"><result id=\"8\" image_id=\"9\"/>"
                + "<result id=\"7\" image_id=\"9\"/></result>");
        // The svg groups 8 and 7 match the inner results, which both point at image 9 even though
        // the outer result's image_id is -1.
        c.onImageGraphicsArrived(system, 9, "<svg id=\"9\"><g id=\"8\"></g><g id=\"7\"></g></svg>");
        c.onImageDataArrived(system, 9, new byte[] {3});
        // XML, graphics and image for 9 are present but the read string is not, so nothing new is
        // delivered.
        assertEquals(2, delivered.size());
        c.onReadStringArrived(system, 9, "C\r\nD");
        assertEquals(new TreeSet<>(List.of("READ_XML 9", "READ_STRING 9", "IMAGE 9", "IMAGE_GRAPHICS 9")), keys(2));
        // None of the grouping steps drops anything.
        assertTrue(dropped.isEmpty());
    }

    @Test
    public void replacedUncollectedStoppedAndExpiredResultsAreDropped() throws Exception {
        ResultCollector c = collector(ResultType.READ_XML, ResultType.READ_STRING);
        c.onReadStringArrived(system, 7, "old");
        c.onReadStringArrived(system, 7, "new"); // same key: the newer replaces the older
        c.onXmlStatisticsArrived(system, "<stats/>"); // not collected
        assertEquals(List.of("old", "<stats/>"), dropped);
        // stop drops whatever is still pending, here the string "new".
        c.stop();
        assertEquals(List.of("old", "<stats/>", "new"), dropped);
        c.onXmlResultArrived(system, 7, "<result id=\"7\" version=\"1\"/>");
        // After stop this XML is neither delivered nor dropped at once; it is held until it times
        // out.
        assertTrue(delivered.isEmpty());

        // Entries older than 10 s go at the next tick of the expiry timer.
        long start = System.currentTimeMillis();
        while (dropped.size() < 4 && System.currentTimeMillis() - start < 15000) Thread.sleep(50);
        // Requiring more than 9 s shows the fourth drop came from age rather than from stop or
        // arrival.
        assertTrue(System.currentTimeMillis() - start > 9000);
        assertEquals("<result id=\"7\" version=\"1\"/>", dropped.get(3));
        // A string arriving after the XML expired finds nothing to join, so it is neither
        // delivered nor dropped yet.
        c.onReadStringArrived(system, 7, "late");
        assertTrue(delivered.isEmpty());
        assertEquals(new ArrayList<>(List.of("old", "<stats/>", "new", "<result id=\"7\" version=\"1\"/>")), dropped);
    }
}
