/*
 * Encrypts and decrypts offline files with AES-GCM in a self-describing format: magic bytes, a
 * one-byte version, a 12-byte base nonce, then the payload. Version 2 is the only one written. It
 * stores a 4-byte big-endian chunk size, followed by chunks sealed separately with nonces derived
 * from the base nonce and a counter starting at 1. Version 1 is a single GCM stream over the whole
 * payload and is only ever read. The byte-array and file entry points all route through
 * encryptStream and decryptStream, and format or tag failures surface as OfflineFormatException.
 */
package cn.pribetra.app.view.download.dlzone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class OfflineCipher {

    public static final byte[] MAGIC_HEADER = "YHZJENC1".getBytes(Charset.forName("US-ASCII"));
    /**
     * Magic length plus one version byte plus the 12-byte nonce; readFormatVersion treats any file
     * shorter than this as unreadable.
     */
    private static final int HEADER_LENGTH = MAGIC_HEADER.length + 1 + 12;
    private static final int VERSION_SINGLE_CIPHER = 1;
    private static final int VERSION_CHUNKED = 2;
    /**
     * Plaintext bytes per chunk when encrypting (1,048,576). Each sealed chunk is 16 bytes longer
     * because of the 128-bit tag.
     */
    private static final int CHUNK_SIZE = 1048576;
    private static final int GCM_TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Builds a fresh Cipher for each chunk. Encrypting returns length + 16 bytes; decrypting
     * throws AEADBadTagException when the tag or key does not match.
     */
    private static byte[] cryptChunk(SecretKey key, byte[] baseNonce, long counter, byte[] data, int length,
                                     int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(GCM_TAG_BITS, chunkNonce(baseNonce, counter)));
        return cipher.doFinal(data, 0, length);
    }

    /**
     * Copies the base nonce and overwrites its last four bytes with the low 32 bits of the
     * counter, big-endian, keeping the first eight bytes. For example, counter 1 sets bytes 8 to
     * 11 to 00 00 00 01.
     */
    private static byte[] chunkNonce(byte[] baseNonce, long counter) {
        byte[] derived = baseNonce.clone();
        derived[8] = (byte) (counter >>> 24);
        derived[9] = (byte) (counter >>> 16);
        derived[10] = (byte) (counter >>> 8);
        derived[11] = (byte) counter;
        return derived;
    }

    /**
     * Checks the magic, reads the version byte and base nonce, then dispatches on version. Format
     * errors pass through unchanged, while bad tags and other I/O errors become the "corrupted or
     * wrong key" message. Any other exception is wrapped with its own message.
     */
    public static void decryptStream(InputStream in, OutputStream out, SecretKey key) throws IOException {
        if (key == null) {
            throw new OfflineFormatException("缺少解密密钥");
        }
        try {
            byte[] magic = new byte[MAGIC_HEADER.length];
            readFully(in, magic);
            if (!Arrays.equals(magic, MAGIC_HEADER)) {
                throw new OfflineFormatException("不是本应用的离线文件");
            }
            // A negative value means the stream ended right after the magic.
            int version = in.read();
            if (version < 0) {
                throw new OfflineFormatException("离线文件不完整：文件头被截断");
            }
            byte[] baseNonce = new byte[12];
            readFully(in, baseNonce);
            if (version == VERSION_CHUNKED) {
                decryptChunked(in, out, key, baseNonce);
            } else if (version == VERSION_SINGLE_CIPHER) {
                decryptSingleCipher(in, out, key, baseNonce);
            } else {
                throw new OfflineFormatException("离线文件版本不支持（" + version + "）");
            }
            out.flush();
        } catch (OfflineFormatException formatError) {
            throw formatError;
        } catch (AEADBadTagException badTag) {
            throw new OfflineFormatException("离线文件已损坏或密钥不匹配，请重新下载", badTag);
        } catch (IOException ioError) {
            throw new OfflineFormatException("离线文件已损坏或密钥不匹配，请重新下载", ioError);
        } catch (Exception error) {
            throw new OfflineFormatException("解密失败：" + error.getMessage(), error);
        }
    }

    /**
     * Null input is treated as empty, which then fails the magic read with the truncated-header
     * error.
     */
    public static byte[] decryptBytes(byte[] data, SecretKey key) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decryptStream(new ByteArrayInputStream(data == null ? new byte[0] : data), out, key);
        return out.toByteArray();
    }

    /**
     * The stored chunk size must lie between 1,024 and 4,194,304 bytes, and each sealed chunk is
     * read as that size plus 16. The counter starts at 1 and advances once per chunk, mirroring
     * encryptStream, so chunks must be opened in order.
     */
    private static void decryptChunked(InputStream in, OutputStream out, SecretKey key,
                                       byte[] baseNonce) throws IOException, GeneralSecurityException {
        int blockPlain = readBlockSize(in);
        if (blockPlain < 1024 || blockPlain > 4194304) {
            throw new OfflineFormatException("离线文件头不合法（分段大小 " + blockPlain + "）");
        }
        int cipherLength = blockPlain + 16;
        byte[] chunk = new byte[cipherLength];
        int read;
        long counter = 1L;
        while ((read = readChunk(in, chunk, cipherLength)) > 0) {
            // A trailing piece under 16 bytes cannot even hold a tag, so it is reported as
            // truncated rather than passed to the cipher.
            if (read < 16) {
                throw new OfflineFormatException("离线文件不完整：末段被截断");
            }
            try {
                out.write(cryptChunk(key, baseNonce, counter, chunk, read, Cipher.DECRYPT_MODE));
                counter++;
            } catch (AEADBadTagException badTag) {
                throw new OfflineFormatException("离线文件已损坏或密钥不匹配，请重新下载", badTag);
            }
        }
    }

    /**
     * Creates the parent folder, then refuses version-1 files over 8 MB before opening anything.
     * If decryption fails, the partly written plaintext is deleted so no half file remains.
     */
    public static void decryptFile(File encryptedFile, File plainFile, SecretKey key) throws IOException {
        File parent = plainFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("建目录失败：" + parent.getAbsolutePath());
        }
        if (isLegacyLargeFile(encryptedFile)) {
            throw new OfflineFormatException("这条是旧格式的大文件（" + encryptedFile.length() / (1024 * 1024) + "MB），需要重新下载一次换成新格式");
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(plainFile);
            decryptStream(new FileInputStream(encryptedFile), out, key);
        } catch (IOException error) {
            // Closing before deleting releases the handle. Setting out to null stops the finally
            // block from closing it a second time.
            closeQuietly(out);
            out = null;
            //noinspection ResultOfMethodCallIgnored
            plainFile.delete();
            throw error;
        } finally {
            closeQuietly(out);
        }
    }

    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int offset = 0;
        while (offset < buf.length) {
            int read = in.read(buf, offset, buf.length - offset);
            if (read < 0) {
                throw new OfflineFormatException("离线文件不完整：文件头被截断");
            }
            offset += read;
        }
    }

    /**
     * Decodes four big-endian bytes; for example 00 10 00 00 gives 1,048,576.
     */
    private static int readBlockSize(InputStream in) throws IOException {
        byte[] lenBuf = new byte[4];
        readFully(in, lenBuf);
        return ((lenBuf[0] & 0xff) << 24) | ((lenBuf[1] & 0xff) << 16)
                | ((lenBuf[2] & 0xff) << 8) | (lenBuf[3] & 0xff);
    }

    /**
     * Keeps reading until the buffer is full or the stream ends, so short reads never split a
     * chunk. It returns 0 only when the stream ends before any byte is read.
     */
    private static int readChunk(InputStream in, byte[] buf, int maxLen) throws IOException {
        int offset = 0;
        int read;
        while (offset < maxLen && (read = in.read(buf, offset, maxLen - offset)) >= 0) {
            offset += read;
        }
        return offset;
    }

    /**
     * Uses a new random base nonce on every call and always writes version 2 with CHUNK_SIZE.
     * Empty input produces a header-only output of 25 bytes (8 + 1 + 12 + 4), which decrypts to
     * nothing. The input stream is closed in every case.
     */
    public static void encryptStream(InputStream in, OutputStream out, SecretKey key) throws IOException {
        if (key == null) {
            throw new OfflineFormatException("缺少解密密钥");
        }
        byte[] baseNonce = new byte[12];
        RANDOM.nextBytes(baseNonce);
        try {
            out.write(MAGIC_HEADER);
            out.write(VERSION_CHUNKED);
            out.write(baseNonce);
            writeInt(out, CHUNK_SIZE);
            byte[] plain = new byte[CHUNK_SIZE];
            long counter = 1L;
            int read;
            // Every chunk except the last is exactly CHUNK_SIZE because readChunk fills the
            // buffer. Decryption depends on this when it splits the stream at the stored size plus
            // 16.
            while ((read = readChunk(in, plain, plain.length)) > 0) {
                out.write(cryptChunk(key, baseNonce, counter, plain, read, Cipher.ENCRYPT_MODE));
                counter++;
            }
            out.flush();
        } catch (OfflineFormatException formatError) {
            throw formatError;
        } catch (Exception error) {
            throw new IOException("加密失败：" + error.getMessage(), error);
        } finally {
            closeQuietly(in);
        }
    }

    public static byte[] encryptBytes(byte[] data, SecretKey key) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encryptStream(new ByteArrayInputStream(data == null ? new byte[0] : data), out, key);
        return out.toByteArray();
    }

    /**
     * Encrypts into a ".part" file beside the target and only then replaces the target, so an
     * existing target is left untouched when encryption throws.
     */
    public static void encryptFile(File plainFile, File encryptedFile, SecretKey key) throws IOException {
        File parent = encryptedFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("建目录失败：" + parent.getAbsolutePath());
        }
        File temp = new File(encryptedFile.getAbsolutePath() + ".part");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            encryptStream(new FileInputStream(plainFile), out, key);
        } finally {
            closeQuietly(out);
        }
        // The old file is deleted before the rename, because renameTo is not relied on to replace
        // an existing file.
        if (encryptedFile.exists() && !encryptedFile.delete()) {
            throw new IOException("旧文件删不掉：" + encryptedFile.getAbsolutePath());
        }
        if (!temp.renameTo(encryptedFile)) {
            throw new IOException("落盘失败：" + encryptedFile.getAbsolutePath());
        }
    }

    /**
     * Returns the raw version byte (0 to 255). It returns -1 for a null or missing file, one under
     * HEADER_LENGTH bytes, wrong magic, or an I/O error.
     */
    public static int readFormatVersion(File file) {
        if (file == null || !file.isFile() || file.length() < HEADER_LENGTH) {
            return -1;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] magic = new byte[MAGIC_HEADER.length];
            if (in.read(magic) != magic.length || !Arrays.equals(magic, MAGIC_HEADER)) {
                return -1;
            }
            return in.read();
        } catch (IOException ignore) {
            return -1;
        } finally {
            closeQuietly(in);
        }
    }

    /** 加密文件不在、不是本应用格式，或是需要重下的旧格式大文件时算损坏。 */
    public static boolean isCorrupted(File file) {
        int version = readFormatVersion(file);
        return (version != VERSION_SINGLE_CIPHER && version != VERSION_CHUNKED) || isLegacyLargeFile(file);
    }

    /**
     * True only for a version-1 file larger than 8 MB (8,388,608 bytes).
     */
    public static boolean isLegacyLargeFile(File file) {
        return file != null && file.isFile()
                && file.length() > 8 * 1024 * 1024L
                && readFormatVersion(file) == VERSION_SINGLE_CIPHER;
    }

    /**
     * Feeds the payload through update in 64 KB reads. update may return nothing, and the
     * remaining plaintext and the tag check come from doFinal.
     */
    private static void decryptSingleCipher(InputStream in, OutputStream out, SecretKey key,
                                            byte[] nonce)
            throws IOException, GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, nonce));
        byte[] buf = new byte[65536];
        int read;
        while ((read = in.read(buf)) > 0) {
            byte[] plain = cipher.update(buf, 0, read);
            if (plain != null && plain.length > 0) {
                out.write(plain);
            }
        }
        byte[] tail = cipher.doFinal();
        if (tail != null && tail.length > 0) {
            out.write(tail);
        }
    }

    /**
     * Big-endian counterpart of readBlockSize.
     */
    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write((value >>> 24) & 0xff);
        out.write((value >>> 16) & 0xff);
        out.write((value >>> 8) & 0xff);
        out.write(value & 0xff);
    }

    /**
     * Package-private so DlZonePictures can reuse it; close failures are ignored.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Extends IOException, so callers catching IOException also receive format and tag errors;
     * decryptStream rethrows it unchanged.
     */
    public static class OfflineFormatException extends IOException {
        public OfflineFormatException(String message) {
            super(message);
        }

        public OfflineFormatException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
