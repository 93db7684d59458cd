/*
 * Identifies a result by type and integer ID; equal keys have matching IDs and type values, so
 * keys work as HashMap and HashSet keys in the collector's indices.
 */
package results;

import com.solvilio.cmbsdk.enums.ResultType;

/**
 * Class which identifies a result by its type and ID.
 */
public class ResultKey {

    private ResultType type;
    private int id;
    private int hash;

    public ResultKey(ResultType type, Integer id) {
        this.type = type;
        this.id = id;
        // Computed once, since neither field changes after construction; a null id fails on
        // unboxing above.
        this.hash = type.hashCode() ^ id.hashCode();
    }

    public static boolean sameKey(ResultKey left, ResultKey right) {
        return left.id == right.id && left.type.getValue() == right.type.getValue();
    }

    public ResultType getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ResultKey) {
            return sameKey((ResultKey) o, this);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
