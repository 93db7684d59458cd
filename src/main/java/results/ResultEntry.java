package results;

import com.solvilio.cmbsdk.enums.ResultType;

import java.util.Date;
import java.util.HashSet;

/**
 * A class which is used to build up a set of results into a queue. It will
 * later collapse the items into larger "groups" in the context of a ResultCollector.
 */
public class ResultEntry {

    /**
     * Null after the no-argument constructor. The collector calls getResult() on every entry it
     * handles, so such entries need a result.
     */
    private SimpleResult result;

    /**
     * Entries with status below 1 are reported as dropped when evicted or replaced in the
     * collector's queue.
     */
    private int status = 0;

    /** IDs of results contained in this entry. */
    public HashSet<Integer> containedIds = new HashSet<Integer>();

    /** IDs of images contained in this entry. */
    public HashSet<Integer> containedImageIds = new HashSet<Integer>();

    /** IDs of results referred to by this entry. */
    public HashSet<Integer> refersToIds = new HashSet<Integer>();

    /** IDs of images referred to by this entry. */
    public HashSet<Integer> refersToImageIds = new HashSet<Integer>();

    /** Keys of other results linked to this entry, not specified by ID alone. */
    public HashSet<ResultKey> linkedKeys = new HashSet<ResultKey>();

    /**
     * Setup a ResultEntry instance.
     */
    public ResultEntry() {}

    /**
     * Constructor, directly using the SimpleResult.
     * @param newResult - SimpleResult to add.
     */
    public ResultEntry(SimpleResult newResult) {
        this();
        this.result = newResult;
    }

    /**
     * Constructor which creates its own SimpleResult.
     * @param resultType - ResultType of the result to be created.
     * @param resultId - Result ID to be used to create.
     * @param resultData - Data for the result.
     * @param timestamp - Timestamp for the result.
     */
    public ResultEntry(ResultType resultType, int resultId, Object resultData, Date timestamp) {
        // Contained IDs are what this entry provides, and referred IDs are what it needs from
        // others. Groups merge when one group's contained IDs meet the other's referred ones.
        this(new SimpleResult(new ResultKey(resultType, resultId), resultData, timestamp));
    }

    /**
     * Add multiple result references.
     * @param ids - Iterable collection of IDs to add.
     */
    public void addRefs(Iterable<Integer> ids) {
        // Each Integer is unboxed, so a null element throws NullPointerException. Duplicates
        // collapse in the set.
        for (int id : ids) {
            this.refersToIds.add(id);
        }
    }

    /**
     * Add an ID to the set of contained ids.
     * @param id - ID to add.
     */
    public void addContained(int id) {
        this.containedIds.add(id);
    }
    public void addContainedAll(Iterable<Integer> ids) {
        for (int id : ids) {
            this.containedIds.add(id);
        }
    }
    /**
     * Add an image reference to the set of referenced IDs.
     * @param id - to add to the reference set.
     */
    public void addRefImage(int id) {
        this.refersToImageIds.add(id);
    }

    /**
     * Add multiple image references to the set of referenced IDs.
     * @param ids - Collection to add.
     */
    public void addRefImages(Iterable<Integer> ids) {
        for (int id : ids) {
            this.refersToImageIds.add(id);
        }
    }

    public void addContainedImage(int id) {
        // An image contains its own ID, so graphics and READ_XML entries that refer to it join its
        // group.
        this.containedImageIds.add(id);
    }

    /**
     * Add an explicitly-linked key to the set in this entry.
     * @param key - to add to the linked keys set.
     */
    public void addLinkedKey(ResultKey key) {
        this.linkedKeys.add(key);
    }

    public SimpleResult getResult() {
        return result;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        // onResult sets 0 before queueing an entry.
        this.status = status;
    }
}
