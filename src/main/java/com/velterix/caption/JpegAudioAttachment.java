package com.velterix.caption;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.a.a.b.a.b_2;
import org.a.a.b.a.d_2;

/**
 * Keeps the caption in CAPTION_ABSTRACT records and audio in one metadata field. The audio is
 * recognised by a fixed preamble at the start of that field.
 */
public class JpegAudioAttachment {
    final String imagePath;
    final Date lastModified;
    final boolean audioSupported = false;
    private byte[] preamble;
    private String logTag = JpegAudioAttachment.class.getSimpleName();

    public JpegAudioAttachment(String path) {
        imagePath = path;
        File file = new File(imagePath);
        lastModified = new Date(file.lastModified());
        // The preamble is 15 ASCII bytes. Embedding, extraction and detection all compare against
        // it, so changing it hides audio embedded earlier.
        String head = "Ridgeline" + '\0' + ".wav" + '\0';
        preamble = head.getBytes();
        Log.d(logTag, "preamble length " + preamble.length);
    }

    /**
     * Keeps every record except CAPTION_ABSTRACT and appends the new caption only when it is
     * non-null. Passing null therefore removes the caption.
     */
    private boolean writeCaption(String caption) {
        File file = new File(imagePath);
        List<org.a.a.b.a.b.d> iptcRecords = null;
        List<org.a.a.b.a.b.a> aplicationRecords = new ArrayList<>();
        List<org.a.a.b.a.b.d> new_iptcRecords = new ArrayList<>();

        org.a.a.a.i imageInfo = null;
        try {
            // Any read failure leaves imageInfo null, and the method returns false before touching
            // the file.
            imageInfo = org.a.a.f.a(file);
        } catch (Exception e) {
        }
        if (imageInfo == null) {
            return false;
        }
        // This cast is outside the try, so a result that is not a b_2 throws ClassCastException to
        // the caller.
        d_2 iptcInfo = ((b_2) imageInfo).b();
        if (iptcInfo != null) {
            iptcRecords = iptcInfo.k.a();
        } else {
            iptcRecords = new ArrayList<>();
        }

        if (imageInfo != null) {
            if (iptcInfo != null) {
                aplicationRecords.addAll(iptcInfo.k.c());
            }
            new_iptcRecords = new ArrayList<>();
            for (int i = 0; i < iptcRecords.size(); i++) {
                org.a.a.b.a.b.d record = iptcRecords.get(i);
                if (record.a != org.a.a.b.a.b.g.CAPTION_ABSTRACT) {
                    new_iptcRecords.add(record);
                }
            }
        }

        if (caption != null)
            new_iptcRecords.add(new org.a.a.b.a.b.d(org.a.a.b.a.b.g.CAPTION_ABSTRACT, caption));

        org.a.a.b.a.b.i iptcMetadata =
            new org.a.a.b.a.b.i(new_iptcRecords, aplicationRecords);
        String tempfilename = file.getParent() + File.separator + file.getName() + ".iptc.insert.jpg";
        File tempfile = new File(tempfilename);
        // Removes a leftover temp file from an earlier run before writing the new one.
        tempfile.delete();
        OutputStream os;
        try {
            os = new FileOutputStream(tempfile);
            os = new BufferedOutputStream(os);
            org.a.a.a.a.c jpegMetadata = new org.a.a.a.a.c(file);
            new org.a.a.b.a.b.h()
                    .a(jpegMetadata, os, iptcMetadata);
            os.close();
        } catch (Exception e) {
            return false;
        }
        // The original is deleted before the rename. Unlike embedAudio, the last-modified time is
        // not restored here.
        file.delete();
        tempfile.renameTo(file);
        return true;
    }

    private String readCaption() {
        File file = new File(imagePath);
        String caption = null;
        org.a.a.a.i imageInfo = null;
        try {
            imageInfo = org.a.a.f.a(file);
        } catch (Exception e) {
        }
        if (imageInfo == null) return null;
        b_2 jpegImageInfo = (b_2) imageInfo;
        if (jpegImageInfo == null) return null;
        d_2 iptcInfo = jpegImageInfo.b();
        if (iptcInfo == null) return null;
        List<org.a.a.b.a.b.d> records = iptcInfo.k.a();
        // When several caption records exist, the last one wins. Bytes are decoded with the
        // platform charset.
        for (int i = 0; i < records.size(); i++) {
            org.a.a.b.a.b.d record = records.get(i);
            if (record.a.a() == org.a.a.b.a.b.g.CAPTION_ABSTRACT.a()) {
                caption = new String(record.b);
            }
        }
        return caption;
    }

    /**
     * Returns null when the field is absent, shorter than the preamble, or does not start with it.
     * Otherwise writes the bytes after the preamble to a new .wav file in dir.
     */
    public File extractAudio(File dir) {
        File file = new File(imagePath);
        org.a.a.a.i imageInfo = null;
        try {
            imageInfo = org.a.a.f.a(file);
        } catch (Exception e) {
        }
        if (imageInfo == null) return null;
        b_2 jpegImageInfo = (b_2) imageInfo;
        if (jpegImageInfo == null) return null;
        org.a.a.b.b.e meta = jpegImageInfo.a(org.a.a.b.b.a.f.dk);
        if (meta == null) return null;
        byte[] data;
        try {
            data = meta.g();
        } catch (Exception e) {
            return null;
        }
        if (data.length < preamble.length) return null;
        boolean found = true;
        for (int i = 0; i < preamble.length; i++) {
            if (preamble[i] != data[i]) {
                found = false;
                break;
            }
        }
        if (!found) return null;
        File out = null;
        try {
            // Drops only the last extension: "a.b.jpg" gives "a.b". File.createTempFile needs a
            // prefix of at least three characters, so shorter names end in null.
            String name = file.getName().split("\\.(?=[^\\.]+$)")[0];
            if (name == null) {
                name = new String("foo");
            }
            out = File.createTempFile(name, ".wav", dir);
        } catch (Exception e) {
            return null;
        }
        // createTempFile creates an empty file; only its unique name is kept, and FileOutputStream
        // recreates it.
        out.delete();
        try {
            OutputStream os = new FileOutputStream(out);
            os.write(data, preamble.length, data.length - preamble.length);
            os.close();
        } catch (Exception e) {
            return null;
        }
        return out;
    }

    public String getCaption() {
        return readCaption();
    }

    public boolean setCaption(String caption) {
        return writeCaption(caption);
    }

    public boolean clearCaption() {
        return writeCaption((String) null);
    }

    /**
     * A null argument only removes the field. Otherwise the field holds the preamble followed by
     * the whole sound file, whose length is cast to int.
     */
    public boolean embedAudio(File sounds) {
        File file = new File(imagePath);
        byte[] soundData = null;
        if (sounds != null) {
            DataInputStream in;
            try {
                soundData = new byte[(int) sounds.length() + preamble.length];
                in = new DataInputStream(new FileInputStream(sounds));
                System.arraycopy(preamble, 0, soundData, 0, preamble.length);
                in.readFully(soundData, preamble.length, (int) sounds.length());
                in.close();
            } catch (Exception e) {
                return false;
            }
        }
        OutputStream os = null;
        try {
            b_2 jpegImageInfo = (b_2) org.a.a.f.a(file);
            org.a.a.b.b.g exifMetadata = null;
            if (jpegImageInfo != null) {
                exifMetadata = jpegImageInfo.a();
            }
            org.a.a.b.b.c.h jpegMetadata = null;
            if (exifMetadata != null) {
                jpegMetadata = exifMetadata.c();
            }
            if (jpegMetadata == null) {
                jpegMetadata = new org.a.a.b.b.c.h();
            }
            org.a.a.b.b.c.f newJpegField = null;
            org.a.a.b.b.c.e tagInfo = null;
            if (soundData != null) {
                newJpegField =
                        new org.a.a.b.b.c.f(org.a.a.b.b.a.f.dk,
                                org.a.a.b.b.a.b.dk.c[0], soundData.length, soundData);
            }
            tagInfo = jpegMetadata.d();
            // Any existing field is removed first, so at most one copy remains.
            tagInfo.a(org.a.a.b.b.a.f.dk);
            if (soundData != null) {
                tagInfo.a(newJpegField);
            }
            String tempfilename = file.getParent() + File.separator + file.getName() + ".insertAudio.jpg";
            File tempfile = new File(tempfilename);
            tempfile.delete();
            os = new FileOutputStream(tempfilename);
            os = new BufferedOutputStream(os);
            new org.a.a.b.a.a.a().a(file, os, jpegMetadata);
            os.close();
            file.delete();
            tempfile.renameTo(file);
            // Puts back the modification time captured in the constructor.
            file.setLastModified(lastModified.getTime());

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }
    }

    public boolean hasEmbeddedAudio() {
        File file = new File(imagePath);
        org.a.a.a.i imageInfo = null;
        try {
            imageInfo = org.a.a.f.a(file);
        } catch (Exception e) {
            return false;
        }
        if (imageInfo == null) return false;
        b_2 jpegImageInfo = (b_2) imageInfo;
        if (jpegImageInfo == null) return false;
        org.a.a.b.b.e meta = jpegImageInfo.a(org.a.a.b.b.a.f.dk);
        if (meta == null) return false;
        if (meta.f < 30) return false;
        byte[] data;
        try {
            data = meta.g();
        } catch (Exception e) {
            return false;
        }
        boolean found = true;
        for (int i = 0; i < preamble.length; i++)
            if (preamble[i] != data[i]) {
                found = false;
                break;
            }
        return found;
    }

    public boolean removeAudio() {
        return embedAudio(null);
    }
}
