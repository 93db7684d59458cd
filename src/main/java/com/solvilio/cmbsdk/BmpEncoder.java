package com.solvilio.cmbsdk;

import android.graphics.Bitmap;

import java.math.BigInteger;

/**
 *  Class with functions to convert bitmaps to BMP images.
 */
class BmpEncoder {


    /**
     * Enum for endianness options.
     */
    enum Endianness {
        LITTLE_ENDIAN,
        BIG_ENDIAN
    }

    /**
     * Returns null for a null bitmap or for any config other than ARGB_8888. The output is always
     * a 24-bit uncompressed BMP; grayscale only changes how each pixel's value is picked.
     */
    public static byte[] encodeBitmap(Bitmap bmp, boolean grayscale) {

        if (bmp == null) {
            return null;
        }

        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            return null; // Unable to encode image for some bitmap configurations
        }

        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        byte[] bmpBytes;
        int colorPlaneCount, bitsPerPoint;

        if (grayscale) {
            colorPlaneCount = 1;
            bitsPerPoint = 8;
            // One int per pixel, row-major from the top row; buildBmp reads it at index
            // row*width+column.
            int[] srcArr = new int[bmpWidth * bmpHeight * colorPlaneCount];

            int ptrSrc = 0;
            int rowStartPtr = 0;

            for (int i = 0; i < bmpHeight; i++) {
                ptrSrc = rowStartPtr;
                for (int j = 0; j < bmpWidth; j++) {
                    int p = bmp.getPixel(j, i);
                    // Only the green channel is kept; red and blue are dropped rather than
                    // averaged.
                    int c = (p >> 8) & 0xFF; // green channel used as gray value
                    srcArr[ptrSrc] = c;
                    ptrSrc += 1;
                }
                rowStartPtr = ptrSrc;
            }

            bmpBytes = buildBmp(srcArr, 0, colorPlaneCount, bitsPerPoint, bmpWidth, bmpHeight, grayscale);

        } else {
            colorPlaneCount = 3;
            bitsPerPoint = 24;
            // Three ints per pixel in R, G, B order; buildBmp reverses them into the B, G, R byte
            // order that BMP stores.
            int[] srcArrRGB = new int[bmpWidth * bmpHeight * colorPlaneCount];

            int idx;
            int rowStartPtr = 0;
            for (int i = 0; i < bmpHeight; i++) {
                idx = rowStartPtr;
                for (int j = 0; j < bmpWidth; j++) {
                    int p = bmp.getPixel(j, i);
                    int r = (p >> 16) & 0xFF;
                    int g = (p >> 8) & 0xFF;
                    int b = (p) & 0xFF;
                    srcArrRGB[idx + 0] = r;
                    srcArrRGB[idx + 1] = g;
                    srcArrRGB[idx + 2] = b;
                    idx += colorPlaneCount;
                }
                rowStartPtr = idx;
            }

            bmpBytes = buildBmp(srcArrRGB, 0, colorPlaneCount, bitsPerPoint, bmpWidth, bmpHeight, grayscale);
        }

        return bmpBytes;
    }

    // Converts the pixel values of a bitmap to a standard 24-bit BMP image that includes
    // the header and the pixel data.

    /**
     * @param srcArr      Pass the RGB pixel values in srcArr array in the following order:
     *                    srcArr[ptrSrc + 0] = R
     *                    srcArr[ptrSrc + 1] = G
     *                    srcArr[ptrSrc + 2] = B
     *                    ...
     *                    ...
     *                    <p>
     *                    For Grey scale pass the array in the following order
     *                    srcArr[ptrSrc ] = G
     * @param ptrSrc      pointer to the starting memory location of the pixel value in srcArr
     * @param bmpWidth    width of the image
     * @param bmpHeight   height of the image
     * @param col         number of color planes. 3 for RGB and 1 for grayscale
     * @param bmpDepth    bits per source pixel. Values : 24 , 8
     * @param isGrayScale true is the image is in grayscale
     * @return BMP image as byte array
     */
    private static byte[] buildBmp(int[] srcArr, int ptrSrc, int col, int bmpDepth, int bmpWidth, int bmpHeight, boolean isGrayScale) {

        // The input must match the mode: one plane at 8 bits or three planes at 24, starting at
        // offset 0, with at least width*height*planes entries. Otherwise the result is null.
        if (isGrayScale) {
            if (srcArr == null || (ptrSrc != 0) || (col != 1) ||
                    (bmpDepth != 8) || (srcArr.length < (bmpWidth * bmpHeight * col))) {
                return null;
            }
        } else {
            if (srcArr == null || (ptrSrc != 0) || (col != 3) ||
                    (bmpDepth != 24) || (srcArr.length < (bmpWidth * bmpHeight * col))) {
                return null;
            }
        }

        // 54 is a 14-byte file header plus a 40-byte info header; the pixel data begins right
        // after.
        int dstLen = 54;

        int fileSize, padCount;

        /* calc. pad count; every pixel is written as 3 bytes */
        padCount = (4 - (3 * bmpWidth) % 4) % 4;
        // Each row of 3*width bytes is padded to a multiple of 4. Width 5 gives 15 bytes and 1 pad
        // byte, so a 5x2 image is 54 + 2 + 30 = 86 bytes.
        fileSize = (dstLen + padCount * bmpHeight) + bmpWidth * bmpHeight * 3;

        int offBits = dstLen;
        byte[] dstArr = new byte[fileSize];

        int planeCount = 1;
        // ptrSrc was checked to be 0 above, so this writes compression 0, meaning uncompressed.
        int compression = ptrSrc;
        // 2835 pixels per metre is about 72 DPI.
        int xPPM = 2835;
        int yPPM = 2835;
        int bitAmnt = 24;
        int clrAmnt = 0;
        int clrImpo = 0;
        int imgSize = fileSize - offBits;
        // A multiplier of 1 keeps the stored height positive, which marks rows as stored
        // bottom-up; the pixel loops below depend on that.
        int fmt32 = 1;
        int headerSize = 40;

        byte[] tempArray;
        int idx = 0;

        // co-ordinates: bottom - left
        dstArr[idx++] = 0x42;  // B
        dstArr[idx++] = 0x4d;  // M

        // write fileSize to idx 2 to 5
        tempArray = intToBytes(fileSize, 4, Endianness.LITTLE_ENDIAN);

        // intToBytes returns null when a value needs more bytes than the field holds. The fixed
        // small header values cannot fail, so only the size and the dimensions are checked.
        if (tempArray == null) {
            return null;
        }

        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write 0 to idx 6 to 9
        dstArr[idx++] = 0;
        dstArr[idx++] = 0;
        dstArr[idx++] = 0;
        dstArr[idx++] = 0;

        // write offset bytes to idx 10 to 13
        tempArray = intToBytes(offBits, 4, Endianness.LITTLE_ENDIAN);
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write headerSize bytes to idx 14 to 17
        tempArray = intToBytes(headerSize, 4, Endianness.LITTLE_ENDIAN);
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write width bytes to idx 18 to 21
        tempArray = intToBytes(bmpWidth, 4, Endianness.LITTLE_ENDIAN);
        if (tempArray == null) {
            return null;
        }
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write height bytes to idx 22 to 25
        tempArray = intToBytes(bmpHeight * fmt32, 4, Endianness.LITTLE_ENDIAN);
        if (tempArray == null) {
            return null;
        }
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write planeCount bytes to idx 26 to 27
        tempArray = intToBytes(planeCount, 2, Endianness.LITTLE_ENDIAN);
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write bitAmnt bytes to idx 28 to 29
        tempArray = intToBytes(bitAmnt, 2, Endianness.LITTLE_ENDIAN);
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write compression bytes to idx 30 to 33
        tempArray = intToBytes(compression, 4, Endianness.LITTLE_ENDIAN);
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write imgSize bytes to idx 34 to 37
        tempArray = intToBytes(imgSize, 4, Endianness.LITTLE_ENDIAN);
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write xPPM bytes to idx 38 to 41
        tempArray = intToBytes(xPPM, 4, Endianness.LITTLE_ENDIAN);
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write yPPM bytes to idx 42 to 45
        tempArray = intToBytes(yPPM, 4, Endianness.LITTLE_ENDIAN);
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write clrAmnt bytes to idx 46 to 49
        tempArray = intToBytes(clrAmnt, 4, Endianness.LITTLE_ENDIAN);
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        // write clrImpo bytes to idx 50 to 53
        tempArray = intToBytes(clrImpo, 4, Endianness.LITTLE_ENDIAN);
        for (byte aTempArray : tempArray) {
            dstArr[idx] = aTempArray;
            idx++;
        }

        if (isGrayScale) {
            // Writes rows from last to first to match the bottom-up height. The gray value is
            // repeated into all three channel bytes.
            for (int i = bmpHeight - 1; i >= 0; i--) {
                int bsrc = i * bmpWidth;
                for (int j = 0; j < bmpWidth; j++) {
                    dstArr[idx++] = (byte) (srcArr[bsrc + j] & 0xFF);
                    dstArr[idx++] = (byte) (srcArr[bsrc + j] & 0xFF);
                    dstArr[idx++] = (byte) (srcArr[bsrc + j] & 0xFF);

                }
                for (int j = 0; j < padCount; j++) {
                    dstArr[idx++] = 0;
                }
            }
        } else {
            for (int i = bmpHeight - 1; i >= 0; i--) {
                int bsrc = i * bmpWidth * col;
                for (int j = 0; j < bmpWidth * col; j += col) {
                    // The source is R, G, B; BMP pixel bytes are B, G, R.
                    dstArr[idx++] = (byte) (srcArr[bsrc + j + 2] & 0xFF);
                    dstArr[idx++] = (byte) (srcArr[bsrc + j + 1] & 0xFF);
                    dstArr[idx++] = (byte) (srcArr[bsrc + j + 0] & 0xFF);
                }
                for (int j = 0; j < padCount; j++) {
                    dstArr[idx++] = 0;
                }
            }
        }
        return dstArr;
    }

    /**
     * Writes val into exactly size bytes, zero-filling the high end. Returns null if BigInteger's
     * minimal two's-complement form is longer than size, and that form includes a sign byte: 128
     * needs two bytes (0x00 0x80), so 32768 does not fit in size 2.
     */
    private static byte[] intToBytes(int val, int size, Endianness endianness) {
        byte[] dest = new byte[size];
        byte[] src = BigInteger.valueOf(val).toByteArray();

        int srcSize = src.length;
        if (srcSize > size) {
            // too large to fit in dest with chosen size.
            return null;
        }

        int idx = 0;
        if (endianness == Endianness.LITTLE_ENDIAN) {
            // Least significant byte (As BigInteger is Big Endian) as the first element,
            // zero bytes appended
            int sidx = srcSize - 1;
            // Walks src from its last byte, then runs past the start to emit zeros; 54 with size 4
            // gives 36 00 00 00 in hex.
            for (int i = sidx; i >= -(size - srcSize); i--) {
                dest[idx++] = i >= 0 ? src[i] : 0;
            }
        } else { // Big Endian

            // Most significant byte (As BigInteger is Big Endian) as the first element,
            // zero bytes prepended
            for (int i = -(size - srcSize); i < srcSize; i++) {
                dest[idx++] = i >= 0 ? src[i] : 0;
            }
        }

        return dest;
    }
}
