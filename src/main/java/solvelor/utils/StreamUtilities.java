package solvelor.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Stream helpers.</p>
 */
public final class StreamUtilities {

    private StreamUtilities() {
    }

    /**
     * Reads the whole stream.
     * @throws IOException when the stream is null or cannot be read
     */
    public static ByteArrayOutputStream getByteOutput(InputStream is, int bufferSize) throws IOException {
        if (is == null) {
            throw new IOException("No stream to read");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int count;
        while ((count = is.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output;
    }
}
