package results;

import com.solvilio.cmbsdk.enums.ResultType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of entries joined because their IDs overlap or refer to one another. The ID and key sets
 * only ever grow, so they hold the union over every entry added.
 */
public class ResultGroup {

    /** IDs of results contained in this group. */
    private HashSet<Integer> containedResultIds = new HashSet<Integer>();

    /** IDs of results referred to by entries in this group. */
    private HashSet<Integer> refersToResultIds = new HashSet<Integer>();

    /** IDs of images contained in this group. */
    private HashSet<Integer> containedImageIds = new HashSet<Integer>();

    /** IDs of images referred to by entries in this group. */
    private HashSet<Integer> refersToImageIds = new HashSet<Integer>();

    /** Keys linked by entries in this group, which must be present for the group to be complete. */
    private HashSet<ResultKey> linkedKeys = new HashSet<ResultKey>();

    /** Collect all the result types. Useful for verification later. */
    public EnumSet<ResultType> resultTypes = EnumSet.noneOf(ResultType.class);

    /** Hashmap containing all entries. */
    public HashMap<ResultKey, ResultEntry> entries = new HashMap<ResultKey, ResultEntry>();

    /**
     * Constructor.
     */
    public ResultGroup() {}

    /**
     * Does this set of result types contain the image type?
     *
     * @param set - The set of result types to examine.
     * @return boolean - Whether the set contains image data.
     */
    public static boolean hasImage(EnumSet<ResultType> set) {
        return set.contains(ResultType.IMAGE);
    }

    /**
     * Does this set of result types contain the image graphics type?
     *
     * @param set - The set of result types to examine.
     * @return boolean - Whether the set contains image graphics data.
     */
    public static boolean hasImageGraphics(EnumSet<ResultType> set) {
        return set.contains(ResultType.IMAGE_GRAPHICS);
    }

    /**
     * Does this set of result types contain the Read XML type?
     *
     * @param set - The set of result types to examine.
     * @return boolean - Whether the set contains Read XML data.
     */
    public static boolean hasReadXml(EnumSet<ResultType> set) {
        return set.contains(ResultType.READ_XML);
    }

    /**
     * Static function to aggregate the entries of a ResultGroup into a ComplexResult object.
     * @param complexResultEvent - Results group to aggregate.
     * @param skipEmptyResults - Whether to leave out results which have an empty/null value.
     * @return ComplexResult object containing the collected results.
     */
    public static ComplexResult collectResults(ResultGroup complexResultEvent, boolean skipEmptyResults) {
        ComplexResult outGroup = new ComplexResult();
        // Keys already taken, so each entry's result is added at most once.
        HashSet<ResultKey> keysSet = new HashSet<ResultKey>(complexResultEvent.getEntries().size());
        for (ResultKey key : complexResultEvent.getEntries().keySet()) {
            if (!keysSet.contains(key)) {
                // An entry goes in when its result is present, or always when skipEmptyResults is
                // false. Output order follows the HashMap's iteration order, not arrival order.
                if (complexResultEvent.getEntries().get(key).getResult().isPresent() || !skipEmptyResults) {
                    outGroup.getResults().add(complexResultEvent.getEntries().get(key).getResult());
                    keysSet.add(key);
                }
            }
        }
        return outGroup;
    }

    /**
     * Static function to compile a list of comma-delimited integer IDs.
     *
     * @param idSet to join.
     * @return String containing the comma-delimited list of IDs.
     */
    static String joinIds(Iterable<Integer> idSet) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : idSet) {
            // A comma goes before every ID but the first: {3, 7} gives "3,7" and an empty set
            // gives "". The order is the set's iteration order.
            sb.append(String.format("%s%s", (sb.length() > 0 ? "," : ""), id));
        }
        return sb.toString();
    }

    /**
     * Static function to check if two sets have any items in common.
     *
     * @param set1 - HashSet to examine for the first item.
     * @param set2 - HashSet to compare that against.
     * @param <T> - Types contained within the set. Must support .equals() and .hashcode().
     *
     * @return boolean - Whether the sets have any items in common.
     */
    private static <T> boolean intersects(Set<T> set1, Set<T> set2) {
        // An empty set on either side gives false.
        for (T item : set2)
            if (set1.contains(item)) return true;

        return false;
    }

    /**
     * Describe the results contained in this group.
     *
     * @return Human-readable string.
     */
    public String describeContainedResults() {
        return joinIds(this.containedResultIds);
    }

    /**
     * Describe the results referred to by this group.
     *
     * @return Human-readable string.
     */
    public String describeRefersToResults() {
        return joinIds(this.refersToResultIds);
    }

    /**
     * Describe the images contained in this group.
     *
     * @return Human-readable string.
     */
    public String describeContainedImages() {
        return joinIds(this.containedImageIds);
    }

    /**
     * Describe the images referred to by this group.
     *
     * @return Human-readable string.
     */
    public String describeRefersToImages() {
        return joinIds(this.refersToImageIds);
    }

    /**
     * Merge this group's entries into another group, if the two are related.
     *
     * @param target - ResultGroup to merge this group's entries into.
     * @return boolean - If the merge happened.
     */
    public boolean absorb(ResultGroup target) {
        // Related means one group contains a result or image ID that the other refers to, or both
        // contain a common result ID. Shared contained image IDs alone do not count. Entries move
        // from this group into target, and this group is left as it was. An entry in target
        // with the same key is replaced.
        if (intersects(this.containedResultIds, target.refersToResultIds)
            || intersects(this.containedImageIds, target.refersToImageIds)
            || intersects(target.containedResultIds, this.refersToResultIds)
            || intersects(target.containedImageIds, this.refersToImageIds)
            || intersects(this.containedResultIds, target.containedResultIds)) {
            for (ResultEntry entry : this.entries.values()) {
                target.addEntry(entry);
            }
            return true;
        }
        return false;
    }

    /**
     * Add a ResultEntry to this group.
     *
     * @param newEntry - ResultEntry to add.
     */
    public void addEntry(ResultEntry newEntry) {

        // A same-key entry is replaced in the map, but the ID and key sets only take the union, so
        // IDs from the replaced entry remain.
        this.entries.put(newEntry.getResult().getKey(), newEntry);
        this.resultTypes.add(newEntry.getResult().getKey().getType());

        for (int id : newEntry.containedIds) this.containedResultIds.add(id);
        for (int id : newEntry.containedImageIds) this.containedImageIds.add(id);
        for (int id : newEntry.refersToIds) this.refersToResultIds.add(id);
        for (int id : newEntry.refersToImageIds) this.refersToImageIds.add(id);
        for (ResultKey key : newEntry.linkedKeys) this.linkedKeys.add(key);
    }

    /**
     * Check whether this group is complete.
     *
     * @param collectedResultTypes - The group must contain exactly these result types to be valid.
     * @return boolean - Whether the group is complete.
     */
    public boolean isComplete(EnumSet<ResultType> collectedResultTypes) {
        // The types must match exactly: a group with one type too many or too few is incomplete.
        if (!this.resultTypes.equals(collectedResultTypes)) return false;
        // Image references must be met only when images are collected. Image entries of a type not
        // collected are never queued, so the check would never pass.
        if (hasImage(this.resultTypes)) {
            for (int id : this.refersToImageIds) {
                if (!this.containedImageIds.contains(id)) {
                    return false;
                }
            }
        }
        // Likewise, referenced results must be contained only when READ_XML is among the types.
        if (hasReadXml(this.resultTypes)) {
            for (int id : this.refersToResultIds) {
                if (!this.containedResultIds.contains(id)) {
                    return false;
                }
            }
        }
        // Every key linked by an entry must itself be an entry of this group.
        for (ResultKey key : this.linkedKeys) {
            if (!this.entries.containsKey(key)) return false;
        }
        return true;
    }

    /**
     * Get the hashmap of entries in the group.
     *
     * @return HashMap<ResultKey, ResultEntry> object describing the entries.
     */
    public HashMap<ResultKey, ResultEntry> getEntries() {
        return entries;
    }

    /**
     * Produce a human-readable string describing this object.
     *
     * @return Human-readable string describing the content of the combined group.
     */
    @Override
    public String toString() {
        return String.format("SimpleResults=(%s), Contains: Results=%s, Images=%s; RefersTo: Results=%s, Images=%s",
            this.describeEntries(),
            this.describeContainedResults(),
            this.describeContainedImages(),
            this.describeRefersToResults(),
            this.describeRefersToImages()
        );
    }

    /**
     * Get a human-readable string describing the individual entries.
     *
     * @return String describing the individual entries.
     */
    public String describeEntries() {
        StringBuilder sb = new StringBuilder();
        for (ResultKey key : entries.keySet()) {
            // Each entry is written as type[id], and entries are joined by commas.
            sb.append(String.format("%s%s[%d]", (sb.length() > 0 ? "," : ""), key.getType(), key.getId()));
        }
        return sb.toString();
    }
}
