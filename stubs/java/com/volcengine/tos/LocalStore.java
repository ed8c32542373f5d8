/*
 * Part of the object storage stand-in: the local folder that plays the storage service for TOSClient and
 * TOSV2. The object bucket/key is the file root/bucket/key; beside it, ".NAME.meta" keeps its ACL and custom
 * metadata (a properties file) and ".NAME.upload" the bytes of an upload in progress. The etag is the MD5
 * of the object's bytes.
 */
package com.volcengine.tos;

import com.volcengine.tos.comm.event.DataTransferListener;
import com.volcengine.tos.comm.event.DataTransferStatus;
import com.volcengine.tos.comm.event.DataTransferType;
import com.volcengine.tos.model.object.CancelHook;
import com.volcengine.tos.model.object.ObjectMeta;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

final class LocalStore {
    /** Bytes copied between two progress events and two cancel checks. */
    static final int PART_SIZE = 64 * 1024;

    final File root;

    /**
     * @param endpoint a file: URI or a path
     */
    LocalStore(String endpoint) {
        if (endpoint == null || endpoint.isEmpty()) {
            throw new TosException(-1, "empty endpoint");
        }
        try {
            root = endpoint.startsWith("file:") ? new File(URI.create(endpoint)) : new File(endpoint);
        } catch (IllegalArgumentException e) {
            throw new TosException(-1, "bad endpoint " + endpoint, e);
        }
    }

    File file(String bucket, String key) {
        return new File(new File(root, bucket), key);
    }

    /**
     * @throws TosException 404 when the object is absent
     */
    File existing(String bucket, String key) {
        File object = file(bucket, key);
        if (!object.isFile()) {
            throw new TosException(404, "no such key " + bucket + "/" + key);
        }
        return object;
    }

    static File beside(File object, String suffix) {
        return new File(object.getParentFile(), "." + object.getName() + suffix);
    }

    /**
     * Stores the content as the object with its ACL and custom metadata (both may be null).
     * @return the etag
     */
    String put(String bucket, String key, InputStream content, String acl, Map<String, String> customMeta) {
        File object = file(bucket, key);
        object.getParentFile().mkdirs();
        File data = beside(object, ".put");
        try {
            Files.copy(content, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            data.delete();
            throw new TosException(500, "cannot write " + key, e);
        }
        return commit(data, object, acl, customMeta);
    }

    /**
     * Writes the metadata beside the object and moves the finished bytes into place.
     * @return the etag
     */
    String commit(File data, File object, String acl, Map<String, String> customMeta) {
        Properties meta = new Properties();
        if (acl != null) {
            meta.setProperty("acl", acl);
        }
        if (customMeta != null) {
            for (Map.Entry<String, String> entry : customMeta.entrySet()) {
                meta.setProperty("meta-" + entry.getKey(), entry.getValue());
            }
        }
        try (OutputStream out = new FileOutputStream(beside(object, ".meta"))) {
            meta.store(out, null);
            Files.move(data.toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new TosException(500, "cannot write " + object, e);
        }
        return etag(object);
    }

    ObjectMeta meta(File object) {
        Properties meta = new Properties();
        File metaFile = beside(object, ".meta");
        if (metaFile.isFile()) {
            try (InputStream in = new FileInputStream(metaFile)) {
                meta.load(in);
            } catch (IOException e) {
                throw new TosException(500, "cannot read " + metaFile, e);
            }
        }
        return new ObjectMeta(etag(object), object.length(), meta);
    }

    private static String etag(File object) {
        try (DigestInputStream in = new DigestInputStream(new FileInputStream(object),
                MessageDigest.getInstance("MD5"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return hex(in.getMessageDigest().digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new TosException(500, "cannot read " + object, e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Copies from into part, PART_SIZE bytes at a time; with resume it continues after the bytes part
     * already holds. The listener gets STARTED, RW after each part, then SUCCEED or FAILED. Before each part
     * the hook is asked: cancel(false) stops the copy and keeps part, cancel(true) stops it and deletes part.
     * A part that fails is handed to partFailed before the copy ends.
     * @throws TosException when the copy does not finish
     */
    static void copy(File from, File part, boolean resume, CancelHook hook, DataTransferListener listener,
                     Consumer<TosException> partFailed) {
        if (hook != null) {
            hook.begin();
        }
        long total = from.length();
        long done = 0;
        TosException failure = null;
        try (RandomAccessFile in = new RandomAccessFile(from, "r");
             RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            done = resume && out.length() <= total ? out.length() : 0;
            out.setLength(done);
            in.seek(done);
            out.seek(done);
            report(listener, DataTransferType.DATA_TRANSFER_STARTED, done, total);
            byte[] buffer = new byte[PART_SIZE];
            while (done < total) {
                if (hook != null && hook.isCanceled()) {
                    failure = new TosException(-1, "canceled after " + done + " bytes");
                    break;
                }
                try {
                    int n = in.read(buffer);
                    if (n < 0) {
                        throw new EOFException("source shorter than " + total);
                    }
                    out.write(buffer, 0, n);
                    done += n;
                } catch (IOException e) {
                    failure = new TosException(-1, "part at " + done + " failed", e);
                    partFailed.accept(failure);
                    break;
                }
                report(listener, DataTransferType.DATA_TRANSFER_RW, done, total);
            }
        } catch (IOException e) {
            throw new TosException(-1, "cannot open " + e.getMessage(), e);
        }
        if (failure == null) {
            report(listener, DataTransferType.DATA_TRANSFER_SUCCEED, done, total);
            return;
        }
        if (hook != null && hook.isAborted()) {
            part.delete();
        }
        report(listener, DataTransferType.DATA_TRANSFER_FAILED, done, total);
        throw failure;
    }

    private static void report(DataTransferListener listener, DataTransferType type, long done, long total) {
        if (listener != null) {
            listener.dataTransferStatusChange(new DataTransferStatus(type, done, total));
        }
    }
}
