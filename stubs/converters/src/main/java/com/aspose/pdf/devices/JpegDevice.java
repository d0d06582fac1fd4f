package com.aspose.pdf.devices;

import com.aspose.pdf.Page;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in (stubs/converters) for the JPEG device of the commercial PDF library: renders a page
 * with PDFBox at its resolution and writes it as JPEG with its quality (0 to 100; more counts as
 * 100, the best).
 */
public class JpegDevice
{
	private final Resolution resolution;
	private final int quality;

	public JpegDevice( Resolution resolution, int quality )
	{
		if( quality < 0 )
			throw new IllegalArgumentException( "Negative JPEG quality " + quality );
		this.resolution = resolution;
		this.quality = Math.min( quality, 100 );
	}

	/**
	 * Writes the page to the stream, which stays open.
	 */
	public void process( Page page, OutputStream output ) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName( "jpeg" ).next();
		try( ImageOutputStream imageOutput = ImageIO.createImageOutputStream( output ) )
		{
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
			param.setCompressionQuality( quality / 100f );
			writer.setOutput( imageOutput );
			writer.write( null, new IIOImage( page.render( resolution.getDpi() ), null, null ), param );
		}
		finally
		{
			writer.dispose();
		}
	}
}
