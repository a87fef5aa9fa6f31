package com.bradatra.leltekultrasound.host;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * The device's part of an open USB connection: the system opens the device node and the
 * connection holds that open descriptor until it is closed (then it reports -1). Here the node is
 * a file in Robolectric's temp directory, opened read-write. Registered for all tests in
 * robolectric.properties; Robolectric's own USB connection behaviour is kept.
 */
@Implements(UsbDeviceConnection.class)
public class DeviceUsbConnection extends ShadowUsbDeviceConnection {
    private RandomAccessFile node;
    private int fd = -1;
    private boolean closed;

    @Implementation
    protected int getFileDescriptor() {
        if (closed) return -1;
        try {
            if (node == null) {
                File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb").toFile();
                Path path = new File(dir, UUID.randomUUID().toString()).toPath();
                node = new RandomAccessFile(path.toFile(), "rw");
                Path real = path.toRealPath();
                // the descriptor's number, as the process's descriptor table lists it
                try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                    for (Path entry : open) {
                        try {
                            if (Files.readSymbolicLink(entry).equals(real)) fd = Integer.parseInt(entry.getFileName().toString());
                        } catch (IOException gone) {
                        }
                    }
                }
            }
            return fd;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void close() {
        closed = true;
        if (node == null) return;
        try {
            node.close();
        } catch (IOException ignored) {
        }
        node = null;
        fd = -1;
    }
}
