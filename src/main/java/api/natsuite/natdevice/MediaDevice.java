package api.natsuite.natdevice;

/**
 * Media device
 */
public interface MediaDevice {

    /**
     * Unique identifier for this media device
     */
    String uniqueID ();

    /**
     * Is this media device running?
     */
    boolean running ();

    /**
     * Stop running this media device
     */
    void stopRunning ();

    /**
     * Receiver of frames, implemented by the host and handed in
     */
    interface FrameDelegate {

        /**
         * A frame as RGBA8888 pixels, rows top to bottom, with no padding
         */
        void onFrame (byte[] pixelBuffer, int width, int height, long timestamp);
    }
}
