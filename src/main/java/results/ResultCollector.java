package results;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ResultType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Collects simple results from a DataManSystem and groups them into complex results.
 */
public class ResultCollector implements
    DataManSystem.OnCodeQualityDataArrivedListener,
    DataManSystem.OnImageDataArrivedListener,
    DataManSystem.OnImageGraphicsArrivedListener,
    DataManSystem.OnXmlResultArrivedListener,
    DataManSystem.OnReadStringArrivedListener,
    DataManSystem.OnXmlStatisticsArrivedListener,
    DataManSystem.OnTrainingResultArrivedListener
{
    /** Executor that runs the collection code. */
    private Executor executor;

    /** Result type set. */
    private EnumSet<ResultType> resultTypes;

    /** Timer used to schedule expiry ticks. */
    private Timer timer;

    /** Created task. Can be canceled. */
    private ExpiryTask expiryTask;

    /** Maximum age of a result in the queue, in ms. */
    private long maxAgeMillis = 10000;

    /** How many milliseconds between ticks of the timer? */
    private long periodMillis = 1000;

    /** Maximum number of entries that should remain in the queue. */
    private int maxQueued = 1024;

    /** Lock for thread-safety. */
    private Object lock = new Object();

    /** Internal tracking of what's in the collector's queue. */
    private LinkedList<ResultEntry> queue = new LinkedList<>();

    /** A list of processed keys. */
    private HashMap<ResultKey, Boolean> presentKeys = new HashMap<>();

    /** Listener to attach to the complex results. */
    private WeakReference<ResultListener> listenerRef;

    /**
     * Receives results from the collector.
     */
    public interface ResultListener {
        /**
         * These may be called on an executor thread, the timer thread, the thread calling stop(),
         * or the thread delivering device callbacks.
         */
        public void onComplexResultArrived(ComplexResult complexResult);
        /**
         * Dropped results are those of types not collected, queued entries replaced by a newer one
         * with the same key, and entries evicted by age, queue size or stop().
         */
        public void onSimpleResultDropped(SimpleResult droppedResult);
    }

    /**
     * Constructor.
     *
     * @param device on which results will be collected.
     * @param newResultTypes to be collected.
     * @param exec to use for running the collection code.
     */
    public ResultCollector(DataManSystem device, EnumSet<ResultType> newResultTypes, Executor exec) {

        // Only NONE is rejected. An empty set passes, and then every arriving result is reported
        // as dropped.
        boolean hasNone = newResultTypes.contains(ResultType.NONE);
        if (hasNone) {
            throw new IllegalArgumentException("No result type was set for the ResultCollector.");
        }

        // XML_CONTENT becomes READ_STRING because createEntry builds no entry for XML_CONTENT, and
        // isComplete compares types exactly.
        this.resultTypes = normalizeTypes(newResultTypes);
        this.executor = exec;
        // Each collector owns a Timer with its own background thread, and the expiry tasks run on
        // it.
        this.timer = new Timer();

        // Every callback kind is registered, and dispatch filters out the types not collected.
        device.setOnCodeQualityDataArrivedListener(this);
        device.setOnReadStringArrivedListener(this);
        device.setOnImageDataArrivedListener(this);
        device.setOnImageGraphicsArrivedListener(this);
        device.setOnXmlResultArrivedListener(this);
        device.setOnXmlStatisticsArrivedListener(this);
        device.setOnTrainingResultArrivedListener(this);
    }

    /**
     * Replace synthetic result types with their constituent parts.
     *
     * @param types that may contain synthetic types.
     * @return EnumSet<ResultType> containing the concrete types.
     */
    private EnumSet<ResultType> normalizeTypes(EnumSet<ResultType> types) {
        EnumSet<ResultType> outSet = EnumSet.noneOf(ResultType.class);
        for (ResultType type : types) {
            if (type == ResultType.XML_CONTENT) {
                outSet.add(ResultType.READ_STRING);
            } else {
                outSet.add(type);
            }
        }
        return outSet;
    }

    /**
     * Start the "invalidate aged results" timer.
     */
    private void startExpiryTimer() {
        // If the timer already exists, kill it.
        if (this.expiryTask != null) {
            // Only one expiry task runs at a time. A cancelled TimerTask cannot be scheduled
            // again, so each start makes a new one.
            this.expiryTask.cancel();
        }

        this.expiryTask = new ExpiryTask(this);
        // stop() ends the timer's thread, so the first result collected after it makes a new timer.
        if (this.timer == null) {
            this.timer = new Timer();
        }
        // The first tick comes after maxAgeMillis (10000 ms), then one every periodMillis (1000
        // ms).
        this.timer.scheduleAtFixedRate(this.expiryTask, this.maxAgeMillis, this.periodMillis);
    }

    /**
     * Stop the "invalidate aged results" timer.
     */
    private void stopExpiryTimer() {
        if (this.expiryTask != null) {
            this.expiryTask.cancel();
            // Clearing the task lets onResult start a fresh one for the next queued result.
            this.expiryTask = null;
        }
    }

    /**
     * Create a ResultEntry for the result arriving from the sensor.
     *
     * @param type - Type of result being created.
     * @param id - ID of result being created.
     * @param data - Result data object.
     * @return newly created ResultEntry.
     */
    private ResultEntry createEntry(ResultType type, int id, Object data) {

        ResultEntry entry = null;
        XmlResultParser.ParsedResultSet parsedResults;
        XmlResultParser.ParsedGraphics parsedGraphics;
        // Stamped when the entry is built, not when the device sent it. Expiry ages count from
        // this time.
        Date timestamp = new Date();

        switch (type) {
            case READ_STRING:
                entry = new ResultEntry(ResultType.READ_STRING, id, data, timestamp);
                // A read string contains its own ID, so it joins a READ_XML entry that lists that
                // ID.
                entry.addContained(id);
                break;
            case XML_CONTENT:
                // No entry is built, and onResult ignores the null.
                break;
            case READ_XML:
                entry = new ResultEntry(ResultType.READ_XML, id, data, timestamp);
                // A READ_XML entry contains the result IDs listed in its XML rather than its
                // callback ID, and refers to their images.
                parsedResults = XmlResultParser.parseResults(entry.getResult().getText());
                entry.addContainedAll(parsedResults.resultIds);
                entry.addRefImages(parsedResults.imageIds);
                addReferences(entry, parsedResults.imageIds);
                break;
            case XML_STATISTICS:
                entry = new ResultEntry(ResultType.XML_STATISTICS, id, data, timestamp);
                entry.addContained(id);
                break;
            case IMAGE:
                entry = new ResultEntry(ResultType.IMAGE, id, data, timestamp);
                entry.addContainedImage(id);
                break;
            case IMAGE_GRAPHICS:
                entry = new ResultEntry(ResultType.IMAGE_GRAPHICS, id, data, timestamp);
                parsedGraphics = XmlResultParser.parseGraphics(entry.getResult().getText());

                // If we found an associated image ID, record that.
                if (parsedGraphics.svgId > 0) {
                    // Graphics refer to their image through the svg id, and to results through the
                    // g element IDs.
                    entry.addRefImage(parsedGraphics.svgId);
                }

                entry.addRefs(parsedGraphics.elementIds);
                break;
            case TRAINING_RESULTS:
                entry = new ResultEntry(ResultType.TRAINING_RESULTS, id, data, timestamp);
                entry.addContained(id);
                break;
            case CODE_QUALITY_DATA:
                entry = new ResultEntry(ResultType.CODE_QUALITY_DATA, id, data, timestamp);
                entry.addContained(id);
                break;
            default:
                break;
        }

        return entry;
    }

    /**
     * Add references from the ID to the ResultEntry, as necessary.
     *
     * @param entry - ResultEntry to add references to.
     * @param imageIds - Collection of IDs for references.
     */
    private void addReferences(ResultEntry entry, HashSet<Integer> imageIds) {
        // Keys are linked only for collected image types. A key of a type that is never queued
        // would keep the group incomplete until it expires.
        if (!ResultGroup.hasImage(this.resultTypes)
            && !ResultGroup.hasImageGraphics(this.resultTypes)) return;

        for (int imageId : imageIds) {
            // Add an image reference.
            if (ResultGroup.hasImage(this.resultTypes)) {
                entry.addLinkedKey(new ResultKey(ResultType.IMAGE, imageId));
            }

            // Add a graphics reference.
            if (ResultGroup.hasImageGraphics(this.resultTypes)) {
                entry.addLinkedKey(new ResultKey(ResultType.IMAGE_GRAPHICS, imageId));
            }
        }
    }

    /**
     * Build instances of the complex results, and return the ones that are complete.
     *
     * @return List of completed ComplexResults, if any.
     */
    private List<ResultGroup> buildComplexResults() {
        LinkedList<ResultGroup> combinedGroups = new LinkedList<ResultGroup>();

        // The queue is in arrival order. Each entry merges only into the most recent group, or
        // else starts a new one.
        for (ResultEntry newEntry : queue) {

            ResultGroup combinedResultGroup = new ResultGroup();

            combinedResultGroup.addEntry(newEntry);
            // absorb moves the new single-entry group into the last group.
            boolean didInsert = combinedGroups.size() > 0 && combinedResultGroup.absorb(combinedGroups.getLast());

            if (!didInsert) {
                combinedGroups.addLast(combinedResultGroup);
            }
        }

        // If, during some multi-pass operation through the queue, we end up combining things in a new way, continue.
        int successfulOps = 1;
        // Finds the first pair in which an earlier group merges into a later one, removes the
        // earlier one and rescans. Each merge removes one group, so the loop ends after a full
        // pass with no merge.
        while (combinedGroups.size() >= 2 && successfulOps > 0) {
            successfulOps = 0;
            for (int initIndex = 0; successfulOps == 0 && initIndex < combinedGroups.size(); initIndex++) {
                ResultGroup left = combinedGroups.get(initIndex);
                for (int innerIndex = initIndex + 1; successfulOps == 0 && innerIndex < combinedGroups.size(); innerIndex++) {
                    successfulOps += left.absorb(combinedGroups.get(innerIndex)) ? 1 : 0;
                    if (successfulOps > 0) {
                        // Removal is by identity, since ResultGroup does not override equals.
                        combinedGroups.remove(left);
                    }

                }
            }
        }
        List<ResultGroup> outmerged = new ArrayList<ResultGroup>();
        for (ResultGroup combinedResultGroup : combinedGroups) {
            // Only complete groups are returned. Incomplete ones are rebuilt from the queue on the
            // next arrival.
            if (combinedResultGroup.isComplete(this.resultTypes)) {
                outmerged.add(combinedResultGroup);
            }
        }
        return outmerged;
    }

    /**
     * Hand the result to the executor for collection, or report it as dropped if its type is not collected.
     *
     * @param type of the input result.
     * @param id of the input result.
     * @param data of the input result.
     */
    private void dispatch(final ResultType type, final int id, final Object data) {

        // Types that are not collected are reported as dropped right away.
        if (!this.resultTypes.contains(type)) {
            // Runs on the calling thread, stamped with the time of the drop.
            SimpleResult simpleResult = new SimpleResult(new ResultKey(type, id), data, new Date());
            this.notifyDropped(simpleResult);
            return;
        }

        // A rejected result is neither queued nor reported as dropped.
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ResultCollector.this.onResult(type, id, data);
                }
            });
        } catch (RejectedExecutionException e) {
            // The executor no longer accepts tasks; the result is ignored.
        }
    }

    /**
     * Notify listeners about anything leaving the queue.
     */
    private void flush() {
        // Every queued entry qualifies, whatever its age or the queue size.
        evict(true, Long.MAX_VALUE, 0);
    }

    /**
     * Notify listeners about any elements that are expiring.
     */
    private void expireOld() {
        // For example, at 100000 ms with a maximum age of 10000 ms, entries stamped before 90000
        // are evicted. The queue is also trimmed to maxQueued (1024).
        evict(false, new Date().getTime() - this.maxAgeMillis, this.maxQueued);
    }

    /**
     * Evict elements from the queue. Then, send notifications about the ones that were dropped.
     *
     * @param ignoreTime - Whether to evict every entry, regardless of age and queue size.
     * @param earliestAllowed - The time in ms UTC after which results should not live. (put another way, evict anything older than this)
     * @param hardLimit - The maximum allowed size of the queue.
     */
    private void evict(boolean ignoreTime, long earliestAllowed, int hardLimit) {

        ArrayList<SimpleResult> activelyDropped = new ArrayList<SimpleResult>();
        synchronized (this.lock) {
            // Iterates a copy, because removeEntry changes the queue.
            for (ResultEntry entry : this.queue.toArray(new ResultEntry[this.queue.size()])) {
                boolean isTooOld = entry.getResult().getTimestamp().getTime() < earliestAllowed;
                // Size is rechecked for each entry, so the oldest entries at the front go until
                // the size is at most hardLimit. With 1030 entries and a limit of 1024, the first
                // six go.
                boolean queueTooLarge = this.queue.size() > hardLimit;
                if (ignoreTime || isTooOld || queueTooLarge) {
                    // Only entries with status below 1 are reported, and onResult sets 0 on every
                    // queued entry.
                    if (entry.getStatus() < 1) {
                        activelyDropped.add(entry.getResult());
                    }
                    this.removeEntry(entry);
                }
            }
        }

        // Notify the listeners that results have been dropped.
        for (SimpleResult simpleResult : activelyDropped) {
            // Listeners are notified outside the lock, so their code never runs while the lock is
            // held.
            notifyDropped(simpleResult);
        }

    }

    /**
     * Notify the listener that the complex result is arriving.
     *
     * @param group - ResultGroup that is arriving.
     */
    private void notifyComplex(ResultGroup group) {

        // Is a listener added?
        if (this.listenerRef == null) return;

        // Is the object on the other side still there?
        ResultListener listener = this.listenerRef.get();
        // The listener is held weakly. Once the application drops its own reference, notifications
        // are silently skipped.
        if (listener == null) return;

        // Notify the weakref'd listener in the main application.
        listener.onComplexResultArrived(ResultGroup.collectResults(group, false));
    }

    /**
     * Notify the listener that this plain result group is arriving.
     *
     * @param result - ComplexResult that is arriving.
     */
    private void notifyGroup(ComplexResult result) {

        // Is a listener added?
        if (this.listenerRef == null) return;

        // Is the object on the other side still there?
        ResultListener listener = this.listenerRef.get();
        if (listener == null) return;

        // Notify the weakref'd listener in the main application.
        listener.onComplexResultArrived(result);
    }

    /**
     * Notify the listener that the simple result has been dropped.
     *
     * @param result - The result that has been dropped.
     */
    private void notifyDropped(SimpleResult result) {

        // Is a listener added?
        if (this.listenerRef == null) return;

        // Is the object on the other side still there?
        ResultListener listener = this.listenerRef.get();
        if (listener == null) return;

        // Notify the weakref'd listener in the main application.
        listener.onSimpleResultDropped(result);
    }

    /**
     * Add the given entry to internal tracking indices.
     *
     * @param entry - Entry to add to the indices.
     */
    private void addEntry(ResultEntry entry) {
        this.queue.addLast(entry);
        // presentKeys mirrors the queue's keys so that findEntry can answer a miss without
        // scanning. onResult removes any older entry first, so each key is queued at most once.
        this.presentKeys.put(entry.getResult().getKey(), true);
    }

    /**
     * Iterate over the internal list of results, to find any that match the given set.
     * Then, remove them from all tracking indices.
     *
     * @param matchSet - Collection to compare to the results.
     */
    private void removeMatching(HashMap<ResultKey, ResultEntry> matchSet) {
        for (ResultEntry entry : this.queue.toArray(new ResultEntry[this.queue.size()])) {
            // Matched by key, so only the entries delivered in the group leave the queue.
            if (!matchSet.containsKey(entry.getResult().getKey())) continue;
            this.removeEntry(entry);
        }
    }

    /**
     * Remove the specified entry from this collector's internal indices.
     *
     * @param entry - The entry to remove from internal tracking indices.
     */
    private void removeEntry(ResultEntry entry) {
        if (entry == null) return;
        ResultKey key = entry.getResult().getKey();
        this.presentKeys.remove(key);
        // LinkedList.remove uses equals, which ResultEntry does not override, so exactly this
        // instance is removed.
        this.queue.remove(entry);
    }

    /**
     * Iterate over the queue, to find the ResultEntry matching the specified key.
     *
     * @param key - ResultKey to identify the entry.
     * @return ResultEntry if matching; null otherwise.
     */
    private ResultEntry findEntry(ResultKey key) {

        if (!this.presentKeys.containsKey(key)) {
            return null;
        }

        for (ResultEntry entry : this.queue) {
            ResultKey entryKey = entry.getResult().getKey();
            if (entryKey.equals(key))
                return entry;
        }
        return null;
    }

    /**
     * Set the listener for this object.
     *
     * @param listener - ResultListener to notify of events.
     */
    public void setListener(ResultListener listener) {
        // A null listener acts like none. The caller must keep its own strong reference.
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * Stop timers and flush the internal queue.
     */
    public void stop() {
        // The timer and its thread stop first. Flushing then reports every entry still queued as
        // dropped. A later collected result starts a new timer.
        synchronized (this.lock) {
            this.stopExpiryTimer();
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        }
        this.flush();
    }

    /**
     * Receive the result from the camera.
     *
     * @param type of the input result.
     * @param id of the input result.
     * @param data of the input result.
     */
    public void onResult(ResultType type, int id, Object data) {

        ResultEntry entry = createEntry(type, id, data);
        if (entry == null) return;

        List<ResultGroup> outgoing;
        List<SimpleResult> outLost;

        // With one collected type, each result is delivered at once as its own group, with no
        // queueing, locking or expiry.
        if (resultTypes.size() == 1) {
            ComplexResult complexResult = new ComplexResult();
            complexResult.getResults().add(entry.getResult());
            notifyGroup(complexResult);
        } else {
            outLost = new ArrayList<>();
            synchronized (this.lock) {
                // A newer result with the same key replaces the queued one, which is reported as
                // dropped.
                ResultEntry current = findEntry(entry.getResult().getKey());
                if (current != null) {
                    if (current.getStatus() < 1) {
                        outLost.add(current.getResult());
                    }
                    removeEntry(current);
                }
                entry.setStatus(0);
                addEntry(entry);
                // The timer starts lazily, with the entry under the lock, and is stopped by the expiry
                // task once the queue is empty.
                if (this.expiryTask == null) {
                    this.startExpiryTimer();
                }
                // Groups are rebuilt from the whole queue on every arrival, and complete ones
                // leave the queue.
                outgoing = buildComplexResults();
                for (ResultGroup group : outgoing) {
                    removeMatching(group.getEntries());
                }
            }
            // Drops are reported before completed groups, and both after the lock is released.
            for (SimpleResult removed : outLost) {
                notifyDropped(removed);
            }
            for (ResultGroup result : outgoing) {
                notifyComplex(result);
            }
        }
    }

    /**
     * Listener method to receive training results from the system.
     *
     * @param system which is sending the event.
     * @param trainingResults in XML format.
     */
    @Override
    public void onTrainingResultArrived(DataManSystem system, String trainingResults) {
        // Training, statistics and code quality results carry no ID and use 0, so a newer one
        // replaces any still queued of the same type.
        this.dispatch(ResultType.TRAINING_RESULTS, 0, trainingResults);
    }

    /**
     * Listener method to receive XML statistics from the system.
     *
     * @param system which is sending the event.
     * @param xmlStatistics in XML format.
     */
    @Override
    public void onXmlStatisticsArrived(DataManSystem system, String xmlStatistics) {
        this.dispatch(ResultType.XML_STATISTICS, 0, xmlStatistics);
    }

    /**
     * Listener method to receive full-structure XML results from the system.
     *
     * @param system which is sending the event.
     * @param resultId of the result.
     * @param xmlResults in XML format.
     */
    @Override
    public void onXmlResultArrived(DataManSystem system, int resultId, String xmlResults) {
        this.dispatch(ResultType.READ_XML, resultId, xmlResults);
    }

    /**
     * Listener method to receive short results from the system.
     *
     * @param system which is sending the event.
     * @param resultId of the result.
     * @param result in text format.
     */
    @Override
    public void onReadStringArrived(DataManSystem system, final int resultId, final String result) {
        this.dispatch(ResultType.READ_STRING, resultId, result);
    }

    /**
     * Listener method to receive the image graphics in SVG format.
     *
     * @param system which is sending the event.
     * @param id of the image.
     * @param graphics that describe element locations.
     */
    @Override
    public void onImageGraphicsArrived(DataManSystem system, int id, String graphics) {
        this.dispatch(ResultType.IMAGE_GRAPHICS, id, graphics);
    }

    /**
     * Listener method to receive the raw bitmap data from the system.
     *
     * @param system which is sending the event.
     * @param id at which the image occurred.
     * @param bitmapBytes in byte[] format.
     */
    @Override
    public void onImageDataArrived(DataManSystem system, int id, byte[] bitmapBytes) {
        this.dispatch(ResultType.IMAGE, id, bitmapBytes);
    }

    /**
     * Listener method to receive Code Quality information from the system.
     *
     * @param system which is sending the event.
     * @param codeQualityData in XML format.
     */
    @Override
    public void onCodeQualityDataArrived(DataManSystem system, String codeQualityData) {
        this.dispatch(ResultType.CODE_QUALITY_DATA, 0, codeQualityData);
    }

    /**
     * Timed task that expires old results.
     */
    private static class ExpiryTask extends TimerTask {

        /**
         * Held weakly so the timer thread alone does not keep the collector reachable.
         */
        private final WeakReference<ResultCollector> owner;

        public ExpiryTask(ResultCollector collector) {
            this.owner = new WeakReference<>(collector);
        }

        @Override
        public void run() {
            ResultCollector collector = this.owner.get();

            // If the recipient object is null, this no longer has an owner.
            if (collector == null) return;

            collector.expireOld();

            // Stop the timer once the queue is empty; under the lock, so no result is queued between
            // the check and the stop.
            synchronized (collector.lock) {
                if (collector.queue.isEmpty()) {
                    // onResult restarts the timer on the next queued result.
                    collector.stopExpiryTimer();
                }
            }
        }
    }
}
