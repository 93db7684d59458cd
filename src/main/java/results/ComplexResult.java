package results;

import java.util.ArrayList;
import java.util.List;

/**
 * The simple results of one read event, as delivered by ResultCollector: e.g. the XML result,
 * the read string and the image of the same read.
 */
public class ComplexResult {

    private final List<SimpleResult> results = new ArrayList<>();

    /**
     * @return the results of this event; the collector adds to this list.
     */
    public List<SimpleResult> getResults() {
        return results;
    }
}
