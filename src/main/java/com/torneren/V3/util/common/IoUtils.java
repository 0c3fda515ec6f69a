package com.torneren.V3.util.common;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing of streams in finally blocks.
 */
public class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes the stream if it is not null. A failure to close is never thrown; it is printed
     * unless quietly is true.
     */
    public static void close(Closeable closeable, boolean quietly) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            if (!quietly) {
                e.printStackTrace();
            }
        }
    }
}
