/*
 * Reduces a row-major 8-bit single-channel image, stored without row padding, to a quarter of its
 * pixel count.
 */
package app.decoding;

public class ImageDownsampler {
    // Halves both dimensions of an 8-bit grayscale image by averaging each 2x2 block.
    public static byte[] downsample(byte[] imageBuffer, int inputImageWidth, int inputImageHeight) {
        // Odd sizes truncate, so a 5-pixel width gives 2 and the last column is dropped.
        int outputImageWidth = inputImageWidth / 2;
        int outputImageHeight = inputImageHeight / 2;
        byte[] outputImageBuffer = new byte[outputImageWidth * outputImageHeight];
        for (int h = 0; h < outputImageHeight; h++) {
            // Each output row reads input rows 2h and 2h+1, and this index points at row 2h.
            int inputIndex = h * inputImageWidth * 2;
            int outputIndex = h * outputImageWidth;
            for (int w = 0; w < outputImageWidth; w++) {
                int sum = 0;
                // Masking reads the bytes as 0 to 255 rather than as signed values.
                sum += imageBuffer[inputIndex] & 0xff;
                sum += imageBuffer[inputIndex + 1] & 0xff;
                sum += imageBuffer[inputIndex + inputImageWidth] & 0xff;
                sum += imageBuffer[inputIndex + 1 + inputImageWidth] & 0xff;
                // Shifting divides by four and truncates, so 10+11+12+13=46 gives 11.
                sum >>= 2;
                outputImageBuffer[outputIndex++] = (byte)sum;
                inputIndex += 2;
            }
        }
        return outputImageBuffer;
    }
}
