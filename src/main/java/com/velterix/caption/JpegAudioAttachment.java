/*
 * Stores a text caption and a sound clip inside one JPEG file, using Apache Commons Imaging. The
 * caption is the IPTC Caption/Abstract record in the Photoshop APP13 segment. The sound is the raw
 * bytes of a file placed in the EXIF MakerNote tag behind a fixed preamble that marks it as audio
 * written here. Each write copies the image with new metadata to a temporary file beside it,
 * deletes the original and renames the copy into place, while each read parses the metadata afresh
 * from disk.
 */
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

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.bytesource.ByteSourceFile;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class JpegAudioAttachment {
    final String imagePath;
    /**
     * Taken from the file when the object is built; embedAudio() sets this time back on the
     * rewritten file.
     */
    final Date lastModified;
    final boolean audioSupported = false;
    private byte[] preamble;
    private String logTag = JpegAudioAttachment.class.getSimpleName();

    public JpegAudioAttachment(String path) {
        imagePath = path;
        File file = new File(imagePath);
        lastModified = new Date(file.lastModified());
        // Fifteen bytes under the platform's default charset: two null-terminated ASCII strings
        // that embedAudio() writes before the sound and that extractAudio() and hasEmbeddedAudio()
        // expect at the start of the MakerNote.
        String head = "Ridgeline" + '\0' + ".wav" + '\0';
        preamble = head.getBytes();
        Log.d(logTag, "preamble length " + preamble.length);
    }

    /**
     * A null caption removes every Caption/Abstract record and adds none, which is how
     * clearCaption() works. Returns false when the metadata cannot be read or the rewrite fails,
     * and in both cases the original file is left as it was.
     */
    private boolean writeCaption(String caption) {
        File file = new File(imagePath);
        List<IptcRecord> iptcRecords = null;
        List<IptcBlock> applicationRecords = new ArrayList<>();
        List<IptcRecord> newIptcRecords = new ArrayList<>();

        ImageMetadata imageInfo = null;
        try {
            imageInfo = Imaging.getMetadata(file);
        } catch (Exception e) {
        }
        if (imageInfo == null) {
            return false;
        }
        // This cast is outside the try, so a result that is not a JpegImageMetadata throws ClassCastException to
        // the caller.
        JpegPhotoshopMetadata iptcInfo = ((JpegImageMetadata) imageInfo).getPhotoshop();
        // A JPEG with no Photoshop segment starts from an empty record list, so the new caption
        // becomes its only IPTC record.
        if (iptcInfo != null) {
            iptcRecords = iptcInfo.photoshopApp13Data.getRecords();
        } else {
            iptcRecords = new ArrayList<>();
        }

        if (imageInfo != null) {
            if (iptcInfo != null) {
                // Non-IPTC Photoshop blocks are carried over unchanged; of the IPTC records only
                // Caption/Abstract ones are dropped.
                applicationRecords.addAll(iptcInfo.photoshopApp13Data.getNonIptcBlocks());
            }
            newIptcRecords = new ArrayList<>();
            for (int i = 0; i < iptcRecords.size(); i++) {
                IptcRecord record = iptcRecords.get(i);
                if (record.iptcType != IptcTypes.CAPTION_ABSTRACT) {
                    newIptcRecords.add(record);
                }
            }
        }

        if (caption != null)
            newIptcRecords.add(new IptcRecord(IptcTypes.CAPTION_ABSTRACT, caption));

        PhotoshopApp13Data iptcMetadata =
            new PhotoshopApp13Data(newIptcRecords, applicationRecords);
        // For photo.jpg the copy is photo.jpg.iptc.insert.jpg in the same folder; a leftover copy
        // from an earlier run is deleted first.
        String tempfilename = file.getParent() + File.separator + file.getName() + ".iptc.insert.jpg";
        File tempfile = new File(tempfilename);
        tempfile.delete();
        OutputStream os = null;
        try {
            os = new FileOutputStream(tempfile);
            os = new BufferedOutputStream(os);
            ByteSourceFile byteSource = new ByteSourceFile(file);
            new JpegIptcRewriter()
                    .writeIPTC(byteSource, os, iptcMetadata);
            os.close();
        } catch (Exception e) {
            closeQuietly(os);
            tempfile.delete();
            return false;
        }
        file.delete();
        tempfile.renameTo(file);
        return true;
    }

    /**
     * Returns null when the file has no readable metadata, no Photoshop segment or no caption; a
     * non-JPEG result makes the cast throw ClassCastException.
     */
    private String readCaption() {
        File file = new File(imagePath);
        String caption = null;
        ImageMetadata imageInfo = null;
        try {
            imageInfo = Imaging.getMetadata(file);
        } catch (Exception e) {
        }
        if (imageInfo == null) return null;
        JpegImageMetadata jpegImageInfo = (JpegImageMetadata) imageInfo;
        if (jpegImageInfo == null) return null;
        JpegPhotoshopMetadata iptcInfo = jpegImageInfo.getPhotoshop();
        if (iptcInfo == null) return null;
        List<IptcRecord> records = iptcInfo.photoshopApp13Data.getRecords();
        for (int i = 0; i < records.size(); i++) {
            IptcRecord record = records.get(i);
            // Records are matched by numeric type, and a later match overwrites an earlier one, so
            // the last caption record wins.
            if (record.iptcType.getType() == IptcTypes.CAPTION_ABSTRACT.getType()) {
                caption = record.getValue();
            }
        }
        return caption;
    }

    /**
     * Writes the MakerNote bytes after the preamble to a new, uniquely named .wav file in dir and
     * returns it. Returns null when there is no MakerNote, it does not start with the preamble, or
     * the file cannot be created or written; a partly written file is deleted.
     */
    public File extractAudio(File dir) {
        File file = new File(imagePath);
        ImageMetadata imageInfo = null;
        try {
            imageInfo = Imaging.getMetadata(file);
        } catch (Exception e) {
        }
        if (imageInfo == null) return null;
        JpegImageMetadata jpegImageInfo = (JpegImageMetadata) imageInfo;
        if (jpegImageInfo == null) return null;
        TiffField meta = jpegImageInfo.findEXIFValue(ExifTagConstants.EXIF_TAG_MAKER_NOTE);
        if (meta == null) return null;
        byte[] data;
        try {
            data = meta.getByteArrayValue();
        } catch (Exception e) {
            return null;
        }
        // Shorter data cannot hold the preamble, and this check keeps the loop below inside the
        // array.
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
            // prefix of at least three characters, so shorter names use "foo".
            String name = file.getName().split("\\.(?=[^\\.]+$)")[0];
            if (name.length() < 3) {
                name = "foo";
            }
            out = File.createTempFile(name, ".wav", dir);
        } catch (Exception e) {
            return null;
        }
        // createTempFile reserved the unique name by creating an empty file; it is deleted here
        // and recreated by the stream below.
        out.delete();
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            // Skips the 15 preamble bytes; a MakerNote holding only the preamble gives an empty
            // file.
            os.write(data, preamble.length, data.length - preamble.length);
            os.close();
        } catch (Exception e) {
            closeQuietly(os);
            out.delete();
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
        return writeCaption(null);
    }

    /**
     * Passing null removes the MakerNote, which is how removeAudio() works. The whole sound file
     * is read into memory behind the preamble, so its length must fit in an int: a 2000-byte file
     * gives a 2015-byte MakerNote. Returns false if reading the sound, parsing the image or the
     * rewrite fails.
     */
    public boolean embedAudio(File sounds) {
        File file = new File(imagePath);
        byte[] soundData = null;
        if (sounds != null) {
            DataInputStream in = null;
            try {
                soundData = new byte[(int) sounds.length() + preamble.length];
                in = new DataInputStream(new FileInputStream(sounds));
                System.arraycopy(preamble, 0, soundData, 0, preamble.length);
                in.readFully(soundData, preamble.length, (int) sounds.length());
                in.close();
            } catch (Exception e) {
                closeQuietly(in);
                return false;
            }
        }
        OutputStream os = null;
        try {
            // Parse errors here, including a non-JPEG result failing the cast, reach the catch
            // below and return false.
            JpegImageMetadata jpegImageInfo = (JpegImageMetadata) Imaging.getMetadata(file);
            TiffImageMetadata exifMetadata = null;
            if (jpegImageInfo != null) {
                exifMetadata = jpegImageInfo.getExif();
            }
            TiffOutputSet outputSet = null;
            if (exifMetadata != null) {
                outputSet = exifMetadata.getOutputSet();
            }
            // An image with no EXIF gets a new, empty output set, so the MakerNote can still be
            // added.
            if (outputSet == null) {
                outputSet = new TiffOutputSet();
            }
            TiffOutputField makerNoteField = null;
            TiffOutputDirectory exifDirectory = null;
            if (soundData != null) {
                // Uses the first data type the MakerNote tag allows, with one entry per byte of
                // soundData.
                makerNoteField =
                        new TiffOutputField(ExifTagConstants.EXIF_TAG_MAKER_NOTE,
                                ExifTagConstants.EXIF_TAG_MAKER_NOTE.dataTypes.get(0), soundData.length, soundData);
            }
            exifDirectory = outputSet.getOrCreateExifDirectory();
            // Any existing MakerNote is removed first, so new audio replaces it, a null file
            // leaves none, and a MakerNote written by other software is removed as well.
            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_MAKER_NOTE);
            if (soundData != null) {
                exifDirectory.add(makerNoteField);
            }
            String tempfilename = file.getParent() + File.separator + file.getName() + ".insertAudio.jpg";
            File tempfile = new File(tempfilename);
            tempfile.delete();
            os = new FileOutputStream(tempfilename);
            os = new BufferedOutputStream(os);
            // Rewrites only the EXIF segment; the compressed image data is copied as it is.
            new ExifRewriter().updateExifMetadataLossless(file, os, outputSet);
            os.close();
            file.delete();
            tempfile.renameTo(file);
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

    /**
     * True only when the MakerNote exists, has a count of at least 30 and begins with the
     * preamble. A metadata read error gives false, while a non-JPEG result makes the cast throw
     * ClassCastException.
     */
    public boolean hasEmbeddedAudio() {
        File file = new File(imagePath);
        ImageMetadata imageInfo = null;
        try {
            imageInfo = Imaging.getMetadata(file);
        } catch (Exception e) {
            return false;
        }
        if (imageInfo == null) return false;
        JpegImageMetadata jpegImageInfo = (JpegImageMetadata) imageInfo;
        if (jpegImageInfo == null) return false;
        TiffField meta = jpegImageInfo.findEXIFValue(ExifTagConstants.EXIF_TAG_MAKER_NOTE);
        if (meta == null) return false;
        if (meta.getCount() < 30) return false;
        byte[] data;
        try {
            data = meta.getByteArrayValue();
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

    /**
     * Used on error paths: a null stream or a failing close is ignored, so the original failure
     * decides the return value.
     */
    private static void closeQuietly(java.io.Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
        }
    }
}
