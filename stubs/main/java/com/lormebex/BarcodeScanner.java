/*
 * Stand-in for the native barcode decoder library (com.lormebex.BarcodeScanner), which cannot be
 * had here: a Java replacement with the same static API that hands decoding to ZXing. It loads
 * no native library and always refuses licence registration.
 */
package com.lormebex;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.google.zxing.BarcodeFormat.*;

/**
 * Barcode decoder. Codes are bits: 1 Data Matrix, 2 Code 39, 4 DataBar (subcodes 1 DataBar-14,
 * 4 Expanded), 8 Code 128, 16 UPC/EAN (subcodes 1 EAN-13, 2 EAN-8, 4 UPC-A, 8 UPC-E), 32 Aztec,
 * 64 PDF417 (subcode 1), 128 Interleaved 2 of 5, 256 QR (subcode 1 Model 2), 512 Codabar,
 * 1024 Code 93, 16384 MaxiCode; the other bits (2048 Code 25, 4096 Code 11, 8192 MSI, 32768
 * postal, 65536 DotCode, 131072 Telepen) are kept but never decoded. Flags: code 0 flag 256
 * returns several codes per image, code 2 flag 1 checks the Code 39 check character, code 16
 * flag 1 leaves out UPC/EAN supplements. All state is guarded by the class lock; decoding runs
 * outside it, so several threads may scan at once.
 */
public class BarcodeScanner {
    private static final BarcodeFormat[] FORMATS = {DATA_MATRIX, CODE_39, RSS_14, RSS_EXPANDED, CODE_128,
            EAN_13, EAN_8, UPC_A, UPC_E, AZTEC, PDF_417, ITF, QR_CODE, CODABAR, CODE_93, MAXICODE};
    /** Per FORMATS entry: {code, subcode or 0, result type id}. */
    private static final int[][] IDS = {{1, 0, 1}, {2, 0, 2}, {4, 1, 3}, {4, 4, 5}, {8, 0, 11}, {16, 1, 7},
            {16, 2, 8}, {16, 4, 9}, {16, 8, 10}, {32, 0, 14}, {64, 1, 12}, {128, 0, 15}, {256, 1, 13},
            {512, 0, 18}, {1024, 0, 17}, {16384, 0, 29}};

    private static int activeCodes = 0x3FFFF;
    private static final Map<Integer, Integer> subcodes = new HashMap<>(), flags = new HashMap<>(),
            minLengths = new HashMap<>();
    private static final Map<String, Integer> params = new HashMap<>();
    private static final Map<Integer, RectF> scanRects = new HashMap<>();
    private static RectF lastRect = new RectF(0, 0, 100, 100);
    private static RectF targetRect = new RectF();
    private static int level = 2, direction = 3, resultType = 2, duplicatesTimeout;
    private static final Map<String, Long> duplicates = new HashMap<>();
    private static String deviceId;

    static {
        subcodes.put(4, 5);
        subcodes.put(16, 15);
        subcodes.put(64, 1);
        subcodes.put(256, 1);
    }

    /** Location of a code: four corners in image pixels. */
    public static class MWLocation {
        public PointF p1, p2, p3, p4;
    }

    /** One decoded code. */
    public static class MWResult {
        public String text;
        public byte[] bytes;
        public int bytesLength;
        public int type;
        public String typeName;
        public String textEncoding;
        public boolean isGS1;
        public MWLocation locationPoints;
        public int imageWidth, imageHeight;
        /** 0 when unknown, which ZXing does not tell. */
        public float modulesCountX, moduleSizeX, moduleSizeY;
    }

    /** The results of one scan, parsed from the bytes MWBscanGrayscaleImage returned. */
    public static class MWResults {
        public int count;
        private final List<MWResult> results = new ArrayList<>();

        public MWResults(byte[] rawResults) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawResults));
            try {
                count = in.readInt();
                for (int i = 0; i < count; i++) {
                    MWResult r = new MWResult();
                    r.type = in.readInt();
                    r.typeName = in.readUTF();
                    r.textEncoding = in.readUTF();
                    r.bytes = new byte[in.readInt()];
                    in.readFully(r.bytes);
                    r.bytesLength = r.bytes.length;
                    r.text = new String(r.bytes, r.textEncoding);
                    r.isGS1 = in.readBoolean();
                    r.locationPoints = location(point(in), point(in), point(in), point(in));
                    r.imageWidth = in.readInt();
                    r.imageHeight = in.readInt();
                    results.add(r);
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("not a result of MWBscanGrayscaleImage", e);
            }
        }

        public MWResult getResult(int index) {
            return results.get(index);
        }

        private static PointF point(DataInputStream in) throws IOException {
            return new PointF(in.readFloat(), in.readFloat());
        }
    }

    /** Always refuses: the licence belongs to the native library. @return -1, invalid key */
    public static int MWBregisterSDK(String key, Context context) {
        return -1;
    }

    /** Always refuses, as MWBregisterSDK. @return -1, invalid key */
    public static int MWBregisterSDKCustom(String key, String customData, Context context) {
        return -1;
    }

    public static synchronized void MWBsetActiveCodes(int codes) {
        activeCodes = codes;
    }

    public static synchronized int MWBgetActiveCodes() {
        return activeCodes;
    }

    public static synchronized void MWBenableCode(int code) {
        activeCodes |= code;
    }

    public static synchronized void MWBdisableCode(int code) {
        activeCodes &= ~code;
    }

    public static synchronized void MWBsetActiveSubcodes(int code, int mask) {
        subcodes.put(code, mask);
    }

    public static synchronized int MWBgetActiveSubcodes(int code) {
        return get(subcodes, code);
    }

    public static synchronized void MWBenableSubcode(int code, int mask) {
        subcodes.put(code, get(subcodes, code) | mask);
    }

    public static synchronized void MWBdisableSubcode(int code, int mask) {
        subcodes.put(code, get(subcodes, code) & ~mask);
    }

    public static synchronized void MWBenableFlag(int code, int flag) {
        flags.put(code, get(flags, code) | flag);
    }

    public static synchronized void MWBdisableFlag(int code, int flag) {
        flags.put(code, get(flags, code) & ~flag);
    }

    public static synchronized int MWBgetFlags(int code) {
        return get(flags, code);
    }

    /** Results of the code shorter than length characters are dropped. */
    public static synchronized void MWBsetMinLength(int code, int length) {
        minLengths.put(code, length);
    }

    /** Stored and returned only: ZXing has no such tuning. */
    public static synchronized void MWBsetParam(int code, int param, int value) {
        params.put(code + ":" + param, value);
    }

    public static synchronized int MWBgetParam(int code, int param) {
        Integer value = params.get(code + ":" + param);
        return value != null ? value : 0;
    }

    /** Effort 1..5; from 3 on ZXing tries harder. */
    public static synchronized void MWBsetLevel(int effort) {
        level = effort;
    }

    /** Directions to scan: 1 horizontal, 2 vertical (the image turned by 90 degrees), 4 omni. */
    public static synchronized void MWBsetDirection(int dir) {
        direction = dir;
    }

    public static synchronized int MWBgetDirection() {
        return direction;
    }

    /** Percent of the image, x and y in left and top, width and height in right and bottom. */
    public static synchronized void MWBsetScanningRect(int code, Rect rect) {
        MWBsetScanningRect(code, rect.left, rect.top, rect.right, rect.bottom);
    }

    public static synchronized void MWBsetScanningRect(int code, float left, float top, float width, float height) {
        lastRect = new RectF(left, top, width, height);
        scanRects.put(code, lastRect);
    }

    /** The rect of the code, or the one set last for a code never set (such as 0). */
    public static synchronized RectF MWBgetScanningRect(int code) {
        RectF rect = scanRects.get(code);
        return new RectF(rect != null ? rect : lastRect);
    }

    /** Percent as in MWBsetScanningRect; when not all zero, only codes overlapping it are kept. */
    public static synchronized void MWBsetTargetRect(float left, float top, float width, float height) {
        targetRect = new RectF(left, top, width, height);
    }

    public static synchronized RectF MWBgetTargetRect() {
        return new RectF(targetRect);
    }

    public static synchronized void MWBsetResultType(int type) {
        resultType = type;
    }

    public static synchronized int MWBgetResultType() {
        return resultType;
    }

    /** Seconds for which a payload passed to MWBsetDuplicate is not reported again; 0 = off. */
    public static synchronized void MWBsetDuplicatesTimeout(int seconds) {
        duplicatesTimeout = seconds;
    }

    public static synchronized void MWBsetDuplicate(byte[] bytes, int length) {
        duplicates.put(new String(bytes, 0, length, StandardCharsets.ISO_8859_1), System.currentTimeMillis());
    }

    /** An ID made once per process (no hardware ID is at hand without a Context). */
    public static synchronized String MWBgetDeviceID() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }
        return deviceId;
    }

    /**
     * Decodes the 8-bit luma image (the first width * height bytes) with the enabled codes.
     *
     * @return null when nothing is found, else the results for MWResults
     */
    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        List<BarcodeFormat> formats = new ArrayList<>();
        int[] minLength = new int[FORMATS.length];
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        RectF area = null, target;
        boolean multi, supplements;
        int dir;
        synchronized (BarcodeScanner.class) {
            for (int i = 0; i < FORMATS.length; i++) {
                int code = IDS[i][0];
                if ((activeCodes & code) != 0 && (IDS[i][1] == 0 || (get(subcodes, code) & IDS[i][1]) != 0)) {
                    formats.add(FORMATS[i]);
                    minLength[i] = get(minLengths, code);
                    RectF r = scanRects.containsKey(code) ? scanRects.get(code) : lastRect;
                    RectF edges = new RectF(r.left, r.top, r.left + r.right, r.top + r.bottom);
                    if (area == null) {
                        area = edges;
                    } else {
                        area.union(edges);
                    }
                }
            }
            if ((get(flags, 2) & 1) != 0) {
                hints.put(DecodeHintType.ASSUME_CODE_39_CHECK_DIGIT, Boolean.TRUE);
            }
            if (level >= 3) {
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            }
            multi = (get(flags, 0) & 256) != 0;
            supplements = (get(flags, 16) & 1) == 0;
            target = new RectF(targetRect);
            dir = direction;
        }
        if (formats.isEmpty()) {
            return null;
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        int left = clamp(area.left * width / 100, width), top = clamp(area.top * height / 100, height);
        int cw = clamp(area.right * width / 100, width) - left, ch = clamp(area.bottom * height / 100, height) - top;
        if (cw <= 0 || ch <= 0) {
            return null;
        }

        boolean turned = false;
        Result[] found = new Result[0];
        if ((dir & 5) != 0 || dir == 0) {
            found = decode(new PlanarYUVLuminanceSource(gray, width, height, left, top, cw, ch, false), hints, multi);
        }
        if (found.length == 0 && (dir & 6) != 0) {
            // Vertical codes: scan the area turned clockwise, (x, y) -> (ch - 1 - y, x).
            byte[] turnedArea = new byte[cw * ch];
            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) {
                    turnedArea[x * ch + ch - 1 - y] = gray[(top + y) * width + left + x];
                }
            }
            found = decode(new PlanarYUVLuminanceSource(turnedArea, ch, cw, 0, 0, ch, cw, false), hints, multi);
            turned = true;
        }

        ArrayList<MWResult> results = new ArrayList<>();
        for (Result zx : found) {
            int i = Arrays.asList(FORMATS).indexOf(zx.getBarcodeFormat());
            if (i < 0 || !formats.contains(FORMATS[i])) {
                continue;
            }
            String text = zx.getText();
            Map<ResultMetadataType, Object> meta = zx.getResultMetadata();
            Object extension = meta != null ? meta.get(ResultMetadataType.UPC_EAN_EXTENSION) : null;
            if (extension != null && supplements) {
                text += extension;
            }
            MWResult r = new MWResult();
            r.textEncoding = "UTF-8";
            r.bytes = text.getBytes(StandardCharsets.UTF_8);
            r.bytesLength = r.bytes.length;
            if (text.length() < minLength[i] || isDuplicate(r.bytes)) {
                continue;
            }
            r.text = text;
            r.type = IDS[i][2];
            r.typeName = FORMATS[i].name().replace('_', '-');
            Object sid = meta != null ? meta.get(ResultMetadataType.SYMBOLOGY_IDENTIFIER) : null;
            r.isGS1 = sid != null && sid.toString().matches("\\](C1|d2|Q3|e0)");
            r.imageWidth = width;
            r.imageHeight = height;
            List<PointF> points = new ArrayList<>();
            for (ResultPoint p : zx.getResultPoints() != null ? zx.getResultPoints() : new ResultPoint[0]) {
                if (p != null) {
                    points.add(turned ? new PointF(left + p.getY(), top + ch - 1 - p.getX())
                            : new PointF(left + p.getX(), top + p.getY()));
                }
            }
            r.locationPoints = quad(points, IDS[i][2], left, top, cw, ch);
            if (target.right > 0 && target.bottom > 0 && !overlaps(r.locationPoints, target, width, height)) {
                continue;
            }
            results.add(r);
        }
        return results.isEmpty() ? null : toBytes(results);
    }

    private static Result[] decode(PlanarYUVLuminanceSource source, Map<DecodeHintType, Object> hints, boolean multi) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return multi ? new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)
                    : new Result[]{reader.decode(bitmap, hints)};
        } catch (NotFoundException e) {
            return new Result[0];
        }
    }

    /**
     * Four corners from ZXing's points: for 1D codes (a scan line) a band around the line, for QR
     * (three finder patterns) the parallelogram they span, four corners (Data Matrix, Aztec) as
     * they are, else the bounding box (of the scanned area when there are no points).
     */
    private static MWLocation quad(List<PointF> pts, int type, int left, int top, int cw, int ch) {
        boolean oneD = type != 1 && type != 12 && type != 13 && type != 14 && type != 29;
        if (oneD && pts.size() >= 2) {
            PointF a = pts.get(0), b = pts.get(pts.size() - 1);
            // The bar height is unknown: take a band a fifth of the code's length high.
            float nx = (a.y - b.y) / 10, ny = (b.x - a.x) / 10;
            return location(new PointF(a.x + nx, a.y + ny), new PointF(b.x + nx, b.y + ny),
                    new PointF(b.x - nx, b.y - ny), new PointF(a.x - nx, a.y - ny));
        } else if (type == 13 && pts.size() >= 3) {
            PointF bl = pts.get(0), tl = pts.get(1), tr = pts.get(2);
            return location(tl, tr, new PointF(tr.x + bl.x - tl.x, tr.y + bl.y - tl.y), bl);
        } else if (pts.size() == 4) {
            return location(pts.get(0), pts.get(1), pts.get(2), pts.get(3));
        }
        RectF box = new RectF(left, top, left + cw, top + ch);
        if (!pts.isEmpty()) {
            box.set(pts.get(0).x, pts.get(0).y, pts.get(0).x, pts.get(0).y);
        }
        for (PointF p : pts) {
            box.union(p.x, p.y);
        }
        return location(new PointF(box.left, box.top), new PointF(box.right, box.top),
                new PointF(box.right, box.bottom), new PointF(box.left, box.bottom));
    }

    private static MWLocation location(PointF p1, PointF p2, PointF p3, PointF p4) {
        MWLocation location = new MWLocation();
        location.p1 = p1;
        location.p2 = p2;
        location.p3 = p3;
        location.p4 = p4;
        return location;
    }

    private static boolean overlaps(MWLocation l, RectF target, int width, int height) {
        float x0 = target.left * width / 100, y0 = target.top * height / 100;
        float x1 = x0 + target.right * width / 100, y1 = y0 + target.bottom * height / 100;
        float minX = Math.min(Math.min(l.p1.x, l.p2.x), Math.min(l.p3.x, l.p4.x));
        float maxX = Math.max(Math.max(l.p1.x, l.p2.x), Math.max(l.p3.x, l.p4.x));
        float minY = Math.min(Math.min(l.p1.y, l.p2.y), Math.min(l.p3.y, l.p4.y));
        float maxY = Math.max(Math.max(l.p1.y, l.p2.y), Math.max(l.p3.y, l.p4.y));
        return minX <= x1 && x0 <= maxX && minY <= y1 && y0 <= maxY;
    }

    private static synchronized boolean isDuplicate(byte[] bytes) {
        Long seen = duplicates.get(new String(bytes, StandardCharsets.ISO_8859_1));
        return seen != null && System.currentTimeMillis() - seen < duplicatesTimeout * 1000L;
    }

    private static byte[] toBytes(List<MWResult> results) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(results.size());
            for (MWResult r : results) {
                out.writeInt(r.type);
                out.writeUTF(r.typeName);
                out.writeUTF(r.textEncoding);
                out.writeInt(r.bytesLength);
                out.write(r.bytes, 0, r.bytesLength);
                out.writeBoolean(r.isGS1);
                for (PointF p : new PointF[]{r.locationPoints.p1, r.locationPoints.p2, r.locationPoints.p3, r.locationPoints.p4}) {
                    out.writeFloat(p.x);
                    out.writeFloat(p.y);
                }
                out.writeInt(r.imageWidth);
                out.writeInt(r.imageHeight);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream does not fail
        }
        return bytes.toByteArray();
    }

    private static int clamp(float value, int max) {
        return Math.max(0, Math.min(max, Math.round(value)));
    }

    private static int get(Map<Integer, Integer> map, int code) {
        Integer value = map.get(code);
        return value != null ? value : 0;
    }
}
