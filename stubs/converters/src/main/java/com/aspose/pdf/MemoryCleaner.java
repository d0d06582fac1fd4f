package com.aspose.pdf;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Stand-in (stubs/converters) for the cache cleaner of the commercial PDF library. The pages of a
 * document share one PDFBox renderer, which keeps the images and fonts it has decoded; this class
 * holds those renderers, and clearing drops them with everything they cached.
 */
public class MemoryCleaner
{
	private static final Map<PDDocument, PDFRenderer> RENDERERS = new WeakHashMap<>();

	public static synchronized void clearStaticInstances()
	{
		RENDERERS.clear();
	}

	static synchronized PDFRenderer renderer( PDDocument pdf )
	{
		return RENDERERS.computeIfAbsent( pdf, PDFRenderer::new );
	}

	static synchronized void forget( PDDocument pdf )
	{
		RENDERERS.remove( pdf );
	}
}
