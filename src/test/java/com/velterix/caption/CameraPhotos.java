package com.velterix.caption;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Writes JPEG photos as a phone camera does: EXIF with make, model and time, IPTC records if given. */
public class CameraPhotos {
	public static File write(File folder, String name, long time, IptcRecord... records) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().setColor(Color.ORANGE);
		image.getGraphics().fillRect(8, 8, 32, 24);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", plain);
		TiffOutputSet exif = new TiffOutputSet();
		exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MAKE, "Velterix");
		exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MODEL, "Test Camera");
		exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2026:12:01 10:00:00");
		ByteArrayOutputStream withExif = new ByteArrayOutputStream();
		new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), withExif, exif);
		byte[] bytes = withExif.toByteArray();
		if (records.length > 0) {
			ByteArrayOutputStream withIptc = new ByteArrayOutputStream();
			List<IptcRecord> list = new ArrayList<>(List.of(records));
			new JpegIptcRewriter().writeIPTC(bytes, withIptc, new PhotoshopApp13Data(list, new ArrayList<IptcBlock>()));
			bytes = withIptc.toByteArray();
		}
		folder.mkdirs();
		File file = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		file.setLastModified(time);
		return file;
	}

	public static IptcRecord caption(String text) {
		return new IptcRecord(IptcTypes.CAPTION_ABSTRACT, text);
	}
}
