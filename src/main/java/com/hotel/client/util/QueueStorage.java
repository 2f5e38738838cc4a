/*
 * Persists a pending queue as pretty-printed JSON in one fixed file under the user's Documents
 * folder, then reads it back. Saving overwrites the file, loading turns it into a list, and
 * clearing deletes it. Failures are logged rather than thrown, and an unreadable file is renamed
 * aside.
 */
package com.hotel.client.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueStorage {
    private static final Logger LOGGER = Logger.getLogger(QueueStorage.class.getName());
    /**
     * The Documents folder must already exist, or the write fails and is only logged.
     */
    private static final File FILE = new File(System.getProperty("user.home") + "/Documents/pos_queue.json");
    private static final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule()).enable(SerializationFeature.INDENT_OUTPUT);

    public static void saveQueue(ConcurrentLinkedQueue<?> queue) {
        try {
            // Copies the concurrent queue into a list first, so Jackson writes a JSON array of the
            // elements seen during the copy.
            List<Object> queueList = new ArrayList<>(queue);
            mapper.writerWithDefaultPrettyPrinter().writeValue(FILE, queueList);
            LOGGER.info("✅ Queue saved to " + FILE.getAbsolutePath());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "❌ Failed to save queue", e);
        }
    }

    /**
     * clazz is an array type such as Item[].class, which lets Jackson read the array without
     * generic type information; the result is a modifiable list, empty when the file is absent or
     * unreadable.
     */
    public static <T> List<T> loadQueue(Class<T[]> clazz) {
        try {
            if (FILE.exists()) {
                T[] items = mapper.readValue(FILE, clazz);
                return new ArrayList<>(Arrays.asList(items));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "❌ Failed to load queue", e);
            // Kept aside, so the next save does not write over the carts that could not be read
            FILE.renameTo(new File(FILE.getPath() + ".unreadable-" + System.currentTimeMillis()));
        }
        return new ArrayList<>();
    }

    public static void clearQueue() {
        if (FILE.exists()) {
            // A failed delete is not logged, and the file stays in place.
            boolean deleted = FILE.delete();
            if (deleted) {
                LOGGER.info("🗑️ Queue file deleted");
            }
        }
    }

    public static boolean queueExists() {
        return FILE.exists();
    }

    public static String getQueueFilePath() {
        return FILE.getAbsolutePath();
    }

    public static long getQueueFileSize() {
        if (FILE.exists()) {
            return FILE.length();
        }
        // An absent file reports 0 bytes.
        return 0;
    }
}
