// Stand-in for Google Play Services: its client library answers only through the Play Services
// app on the device, which the Robolectric device does not have. Here: one camera image (NV21 data, size, rotation) for the detector.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private final Metadata mMetadata = new Metadata();
    private ByteBuffer mData;

    private Frame() {
    }

    /**
     * The image data; its first width * height bytes are the luminance plane.
     */
    public ByteBuffer getGrayscaleImageData() {
        return mData;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public static class Metadata {
        private int mWidth;
        private int mHeight;
        private int mFormat;
        private int mRotation;

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getFormat() {
            return mFormat;
        }

        /**
         * Quarter turns, 0 to 3.
         */
        public int getRotation() {
            return mRotation;
        }
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        /**
         * format is an ImageFormat whose data starts with the luminance plane (NV21, YV12).
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            // The format is not checked, unlike Play Services, which rejects any but NV16, NV21
            // and YV12.
            if (data == null || width <= 0 || height <= 0 || data.capacity() < width * height) {
                throw new IllegalArgumentException("Invalid image data");
            }
            mFrame.mData = data;
            mFrame.mMetadata.mWidth = width;
            mFrame.mMetadata.mHeight = height;
            mFrame.mMetadata.mFormat = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            mFrame.mMetadata.mRotation = rotation;
            return this;
        }

        public Frame build() {
            if (mFrame.mData == null) {
                throw new IllegalStateException("Missing image data");
            }
            return mFrame;
        }
    }
}
