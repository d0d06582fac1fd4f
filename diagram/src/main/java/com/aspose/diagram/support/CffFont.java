package com.aspose.diagram.support;

public class CffFont extends FontProgram
{
	private CffDataReader fontReader;

	private CffIndex charStrings;
	private CffTopDict topDict;

	/**
	 * Reads in stream order. First the header, then the name index, whose contents are discarded.
	 * The next index is then parsed as the top DICT.
	 */
	public CffFont(FontDataStream font) throws Exception
	{
		fontReader = new CffDataReader(font);

		readHeader();

		// Name index should always have 1 entry (meaning just one name).
		// Otherwise, absolutely nothing that comes afterwards can be read.
		fontReader.readIndex();

		charStrings = fontReader.readIndex();
		DictParser dictParser = new DictParser(charStrings.getData());
		topDict = new CffTopDict(dictParser.parse());
	}

	/**
	 * True when the parsed DICT holds key 1230.
	 */
	public boolean hasCharset()
	{
		return topDict.getCharset() != null;
	}

	/**
	 * The four header bytes are read only to advance the stream.
	 */
	private void readHeader() throws Exception
	{
		fontReader.readUint8();
		fontReader.readUint8();
		fontReader.readUint8();
		fontReader.readOffSize();
	}

	/**
	 * Always throws.
	 */
	@Override
	public void write(FontDataWriter writer)
	{
		throw new UnsupportedOperationException("Not supposed to write CFF yet because no subsetting for CFF is implemented.");
	}
}
