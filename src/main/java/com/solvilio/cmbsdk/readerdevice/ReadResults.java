/*
 * Bundles the ReadResult list of one scan with its XML and lets it pass between Android components
 * as a Parcelable. parse hands a ComplexResult to ReadResultParser to build an instance.
 * writeToParcel and the Parcel constructor must keep the same field order: the result count, each
 * result as a Serializable, then the XML.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import results.ComplexResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReadResults implements Parcelable, Iterable<ReadResult> {

    private final ArrayList<ReadResult> results;

    private String xml;

    public ReadResults() {
        results = new ArrayList<>();
    }

    /**
     * Keeps the passed list itself, not a copy.
     */
    ReadResults(ArrayList<ReadResult> results, String xml) {
        this.results = results;
        this.xml = xml;
    }

    public static final Parcelable.Creator<ReadResults> CREATOR
            = new Parcelable.Creator<ReadResults>() {
        public ReadResults createFromParcel(Parcel in) {
            return new ReadResults(in);
        }
        public ReadResults[] newArray(int size) {
            return new ReadResults[size];
        }
    };

    ReadResults(Parcel in) {
        results = new ArrayList<>();

        // The count written first tells how many serialized results come before the XML.
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            results.add((ReadResult) in.readSerializable());
        }

        // Read through readSerializable to match writeSerializable, which also carries a null XML,
        // as held by an empty ReadResults.
        xml = (String) in.readSerializable();
    }

    public static ReadResults parse(ComplexResult result,
                                       ReaderDevice.ResultParser parser,
                                       ReadStringEncoding stringEncoding,
                                       DataManDeviceClass deviceClass) {
        return new ReadResultParser().assembleResults(result, parser, stringEncoding, deviceClass);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(results.size());
        for (ReadResult rr : results) {
            out.writeSerializable(rr);
        }
        out.writeSerializable(xml);
    }

    @Override
    public Iterator<ReadResult> iterator() {
        return results.iterator();
    }

    public ReadResult getResultAt(int index) {
        return results.get(index);
    }

    public int getCount() {
        return results.size();
    }

    public String getXml() {
        return xml;
    }

    public List<ReadResult> getSubResults() {
        // Treats the first result as the main one. With three results, this returns a view of the
        // last two, backed by the list. With zero or one result, it returns null rather than an
        // empty list.
        if (results != null && results.size() > 1) {
            return results.subList(1, results.size());
        }
        return null;
    }
}
