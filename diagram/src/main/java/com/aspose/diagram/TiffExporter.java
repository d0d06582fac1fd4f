/*
 * Writes one rendered page as a TIFF image into a memory stream through an ImageIO TIFF writer. A
 * static check records whether the com.sun TIFF plugin classes load, and compression settings from
 * the save options are applied only in that case. The page's resolution, and the photometric
 * interpretation if one is requested, are patched into the writer's default metadata through a
 * TIFF directory. The page image, or a monochrome conversion of it, is then written as a sequence.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.ExceptionHandler;
import com.aspose.diagram.support.Bitmap;
import com.aspose.diagram.support.MemoryStream;
import com.sun.media.imageio.plugins.tiff.BaselineTIFFTagSet;
import com.sun.media.imageio.plugins.tiff.TIFFDirectory;
import com.sun.media.imageio.plugins.tiff.TIFFField;
import com.sun.media.imageio.plugins.tiff.TIFFImageWriteParam;
import com.sun.media.imageio.plugins.tiff.TIFFTag;

import java.awt.image.RenderedImage;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.MemoryCacheImageOutputStream;

class TiffExporter {
	private static final boolean tiffSupported;
	
	static {
		boolean tmpTiffSupported;
		try
		{
			// Class.forName throws when the class is absent; the failure is passed to the handler
			// and tiffSupported stays false, which turns off the compression settings.
			Class.forName("com.sun.media.imageio.plugins.tiff.TIFFImageWriteParam");
			tmpTiffSupported = true;
		}
		catch(Exception ex)
		{
			tmpTiffSupported = false;
			ExceptionHandler.handle(ex);
		}
		tiffSupported = tmpTiffSupported;
	}
	
	public void writeTiff(MemoryStream output, ImageSaveOptions options, Bitmap page) throws Exception
	{		
		// next() throws NoSuchElementException when no TIFF writer is registered, and this method
		// does not catch it.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next(); 
		//create an Object which will be used to write the information 
		//provided by an IIOImage object in the output stream
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(output.getOutputStream());
		writer.setOutput(ios);
		// prepareWriteSequence must run before the writeToSequence calls below.
		writer.prepareWriteSequence(null);
		//now we are going to write the image with user defined image write param object
		ImageWriteParam user_param = null;
		if (tiffSupported) {
			try
			{
				user_param = TiffParamFactory.create();
				// compression settings are only applied when the TIFF plugin is available
				((TIFFImageWriteParam)user_param).setCompressionMode(TIFFImageWriteParam.MODE_EXPLICIT);
				// Codes 2 to 4 pick the CCITT schemes and force bilevel output, 5 picks LZW, and
				// any other code sets no compression type. Setting bilevel changes the caller's
				// options object, so it stays set for later calls that reuse it.
				switch (options.getTiffCompression()) {
				case 2:
					options.bilevel = true;
					user_param.setCompressionType("CCITT RLE");
					break;
				case 3:
					options.bilevel = true;
					user_param.setCompressionType("CCITT T.4");
					break;
				case 4:
					options.bilevel = true;
					user_param.setCompressionType("CCITT T.6");
					break;
				case 5:
					user_param.setCompressionType("LZW");
					break;
				default:
					break;
				}
			} 
			catch(Exception ex)
			{
				ExceptionHandler.handle(ex);
			}
		}
		try
		{
			IIOMetadata img_meta = setResolution(writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(page.getRenderedImage()), null), 
					page.getHorizontalResolution(), 
					page.getVerticalResolution());

			// A negative code keeps the default photometric interpretation.
			if (options.getTiffPhotometricInterpretation() > -1)
				img_meta = setPhotometricInterpretation(img_meta, options.getTiffPhotometricInterpretation());

			// bilevel may come from the caller or from the CCITT cases above; when set, the page
			// is converted to monochrome before it is written.
			if (options.bilevel) {
				RenderedImage monoImage = MonochromeConverter.convert(page);
				writer.writeToSequence(new IIOImage(monoImage, null, img_meta), user_param);			
			} else {
				writer.writeToSequence(new IIOImage(page.getRenderedImage(), null, img_meta), user_param);
			}
		} 
		catch(Exception ex)
		{
			// Write errors are handled rather than rethrown, so the stream is still flushed and
			// closed.
			ExceptionHandler.handle(ex);
		}
		ios.flush();
		ios.close();
	}
	
	private IIOMetadata setResolution(IIOMetadata data, float xr, float yr) throws IIOInvalidTreeException		
	{			
		TIFFDirectory dir =TIFFDirectory.createFromMetadata(data);
		BaselineTIFFTagSet base =BaselineTIFFTagSet.getInstance();

		TIFFTag XRes = base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION);
		TIFFTag YRes = base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION);

		// Resolution is stored as a rational with denominator 1, so any fraction is truncated:
		// 96.7 becomes 96/1.
		TIFFField deleteME = new TIFFField(XRes, TIFFTag.TIFF_RATIONAL, 1,
				new long[][] { {(long)(xr), 1} });

		TIFFField doCopy = new TIFFField(YRes, TIFFTag.TIFF_RATIONAL, 1,
				new long[][] { {(long)(yr), 1} });

		dir.addTIFFField(deleteME);
		dir.addTIFFField(doCopy);       

		return dir.getAsMetadata();        
	}	

	private IIOMetadata setPhotometricInterpretation(IIOMetadata data, int value) throws IIOInvalidTreeException		
	{			
		TIFFDirectory dir =TIFFDirectory.createFromMetadata(data);
		BaselineTIFFTagSet base =BaselineTIFFTagSet.getInstance();

		TIFFTag PI = base.getTag(BaselineTIFFTagSet.TAG_PHOTOMETRIC_INTERPRETATION);

		// The code is cast to char and stored as a single TIFF SHORT value.
		TIFFField deleteME = new TIFFField(PI, TIFFTag.TIFF_SHORT, 1,
				new char[] { (char)value });                  

		dir.addTIFFField(deleteME);       

		return dir.getAsMetadata();        
	}	
}
